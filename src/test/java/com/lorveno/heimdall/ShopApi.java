/*
 * Serves the endpoints the MVC and WebFlux tests call. A public login creates a token through the
 * injected AuthenticationManager. Plain resources are left to the path rules, and two endpoints
 * read the caller through the static token holder or through resolved arguments. The rest are
 * guarded by role, permission and user annotations.
 */
package com.lorveno.heimdall;

import com.lorveno.heimdall.boot.web.context.CurrentTokenContextHolder;
import com.lorveno.heimdall.core.annotation.CurrentToken;
import com.lorveno.heimdall.core.annotation.CurrentUserDetails;
import com.lorveno.heimdall.core.annotation.RequiresPermission;
import com.lorveno.heimdall.core.annotation.RequiresPermissions;
import com.lorveno.heimdall.core.annotation.RequiresRole;
import com.lorveno.heimdall.core.annotation.RequiresRoles;
import com.lorveno.heimdall.core.annotation.RequiresUser;
import com.lorveno.heimdall.core.details.UserDetails;
import com.lorveno.heimdall.core.manager.AuthenticationManager;
import com.lorveno.heimdall.core.token.SimpleToken;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The controller of the Spring MVC and WebFlux tests.
 */
@RestController
public class ShopApi {

    private final AuthenticationManager authenticationManager;

    public ShopApi(AuthenticationManager authenticationManager) {
        this.authenticationManager = authenticationManager;
    }

    @PostMapping("/public/login")
    String login(@RequestParam String user) {
        // Logs the user in under app "shop" and returns the manager's string as the body; the
        // tests send that string back as the token.
        return authenticationManager.login(new UserDetails("shop", user));
    }

    @GetMapping({"/orders/1", "/admin/panel"})
    String resource() {
        return "ok";
    }

    @GetMapping("/orders/holder")
    String holder() {
        // Reads the current token through a static holder instead of a method argument, so it
        // depends on the token having been bound for this request.
        return CurrentTokenContextHolder.getCurrentToken().getDetails().getUserId();
    }

    @GetMapping("/orders/token")
    String token(@CurrentToken SimpleToken token, @CurrentUserDetails UserDetails user) {
        // The body joins the token id and the user id, for example "<token>/carol", which lets a
        // test compare it with the login result.
        return token.getId() + "/" + user.getUserId();
    }

    @RequiresUser
    @GetMapping("/me")
    String me(@CurrentUserDetails UserDetails user) {
        return user.getUserId();
    }

    @RequiresRole("ADMIN")
    @GetMapping("/reports")
    String reports() {
        return "reports";
    }

    @RequiresRoles({"ADMIN", "USER"})
    @GetMapping("/reports/all")
    String allReports() {
        return "all";
    }

    @RequiresPermission("AUDIT")
    @GetMapping("/audit")
    String audit() {
        return "audit";
    }

    @RequiresPermissions({"USER"})
    @GetMapping("/perm")
    String perm() {
        return "perm";
    }
}
