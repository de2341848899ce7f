/*
 * Exposes the example endpoints. Login issues a token for a user of app "example", and the others
 * show three ways to limit access: a path rule, a role annotation and requiring a user, plus
 * injecting the current user. Heimdall exceptions raised for requests mapped here become 401 or
 * 403 responses that carry the exception message.
 */
package com.lorveno.heimdall.example;

import com.lorveno.heimdall.core.annotation.CurrentUserDetails;
import com.lorveno.heimdall.core.annotation.RequiresRole;
import com.lorveno.heimdall.core.annotation.RequiresUser;
import com.lorveno.heimdall.core.details.UserDetails;
import com.lorveno.heimdall.core.exception.HeimdallUnauthenticatedException;
import com.lorveno.heimdall.core.exception.HeimdallUnauthorizedException;
import com.lorveno.heimdall.core.manager.AuthenticationManager;

import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Login and logout, a path-protected, a role-protected and a current-user endpoint.
 */
@RestController
public class ExampleController {

    private final AuthenticationManager authenticationManager;

    public ExampleController(AuthenticationManager authenticationManager) {
        this.authenticationManager = authenticationManager;
    }

    @PostMapping("/login")
    public String login(@RequestParam String userId) {
        // For userId bob this builds principal "example:bob" and returns whatever string login
        // produces for it.
        return authenticationManager.login(new UserDetails("example", userId));
    }

    @RequiresUser
    @PostMapping("/logout")
    public String logout() {
        // @RequiresUser makes the annotation check demand a current user before logout runs.
        return authenticationManager.logout().getId();
    }

    @GetMapping("/orders")
    public List<String> orders() {
        return List.of("order-1", "order-2");
    }

    @RequiresRole("ADMIN")
    @GetMapping("/admin/stats")
    public String stats() {
        // Trace: alice holds ADMIN and reaches this line. Bob holds only USER, so the check throws
        // HeimdallUnauthorizedException and the client gets 403.
        return "stats for admins";
    }

    @GetMapping("/me")
    public UserDetails me(@CurrentUserDetails UserDetails user) {
        // This parameter is filled by an argument resolver registered in ExampleWebConfig.
        return user;
    }

    @ExceptionHandler(HeimdallUnauthenticatedException.class)
    @ResponseStatus(HttpStatus.UNAUTHORIZED)
    public String unauthenticated(HeimdallUnauthenticatedException e) {
        return e.getMessage();
    }

    @ExceptionHandler(HeimdallUnauthorizedException.class)
    @ResponseStatus(HttpStatus.FORBIDDEN)
    public String unauthorized(HeimdallUnauthorizedException e) {
        return e.getMessage();
    }
}
