/*
 * Runs ShopApi in a full Spring MVC context through MockMvc, with Heimdall wired the way an app
 * wires it. That means a memory-store authentication manager, an authorization manager over the
 * Redis store and ShopAuthorities, a path interceptor, an annotation interceptor, and resolvers
 * for the current token and user. Errors maps the two Heimdall exceptions to 401 and 403 so the
 * tests can assert on status. Each test logs users in through the public endpoint and sends the
 * returned token in the HeToken header.
 */
package com.lorveno.heimdall.boot.web;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.lorveno.heimdall.ShopApi;
import com.lorveno.heimdall.TestSupport;
import com.lorveno.heimdall.boot.web.context.ServletWebContextHolder;
import com.lorveno.heimdall.boot.web.interceptor.HeimdallAuthorizeAnnotationInterceptor;
import com.lorveno.heimdall.boot.web.interceptor.HeimdallAuthorizeInterceptor;
import com.lorveno.heimdall.boot.web.resolver.CurrentTokenRequestArgumentResolver;
import com.lorveno.heimdall.boot.web.resolver.CurrentUserDetailsRequestArgumentResolver;
import com.lorveno.heimdall.core.config.HeimdallProperties;
import com.lorveno.heimdall.core.exception.HeimdallUnauthenticatedException;
import com.lorveno.heimdall.core.exception.HeimdallUnauthorizedException;
import com.lorveno.heimdall.core.manager.AuthorizationManager;
import com.lorveno.heimdall.core.manager.HeimdallAuthenticationManager;
import com.lorveno.heimdall.core.manager.HeimdallAuthorizationManager;
import com.lorveno.heimdall.core.token.store.MemoryCachedTokenStore;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.http.HttpStatus;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@SpringBootTest(classes = HeimdallMvcTest.App.class)
@AutoConfigureMockMvc
class HeimdallMvcTest {

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @Import({ShopApi.class, Errors.class})
    static class App implements WebMvcConfigurer {

        @Bean
        HeimdallAuthenticationManager authenticationManager() {
            return new HeimdallAuthenticationManager(new MemoryCachedTokenStore(), new ServletWebContextHolder());
        }

        @Bean
        HeimdallAuthorizationManager authorizationManager() {
            // Bean methods of a @SpringBootConfiguration class are proxied, so these repeated
            // calls to authenticationManager() and authorizationManager() all return the same
            // singleton instances.
            return new HeimdallAuthorizationManager(TestSupport.authorizationStore(), authenticationManager());
        }

        @Bean
        HeimdallAuthorizeInterceptor pathInterceptor() {
            return new HeimdallAuthorizeInterceptor(authorizationManager());
        }

        @Override
        public void addInterceptors(InterceptorRegistry registry) {
            // Interceptors run in registration order, so the path check runs before the annotation
            // check on each request.
            registry.addInterceptor(pathInterceptor());
            // The annotation interceptor is built inline rather than as a bean, so the tests can
            // reach only the path interceptor.
            registry.addInterceptor(new HeimdallAuthorizeAnnotationInterceptor(authorizationManager()));
        }

        @Override
        public void addArgumentResolvers(List<HandlerMethodArgumentResolver> resolvers) {
            resolvers.add(new CurrentTokenRequestArgumentResolver(authenticationManager()));
            resolvers.add(new CurrentUserDetailsRequestArgumentResolver(authenticationManager()));
        }
    }

    @RestControllerAdvice
    static class Errors {
        @ExceptionHandler(HeimdallUnauthenticatedException.class)
        @ResponseStatus(HttpStatus.UNAUTHORIZED)
        String unauthenticated() {
            // The body is just the status text; the status itself comes from @ResponseStatus.
            return "401";
        }

        @ExceptionHandler(HeimdallUnauthorizedException.class)
        @ResponseStatus(HttpStatus.FORBIDDEN)
        String unauthorized() {
            return "403";
        }
    }

    @Autowired
    MockMvc mvc;
    @Autowired
    HeimdallAuthorizeInterceptor pathInterceptor;
    @Autowired
    AuthorizationManager authorizationManager;

    private HeimdallProperties config;

    @BeforeEach
    void setUp() {
        config = TestSupport.resetConfig();
        config.getToken().setMaximumTokens(5);
        config.getAuthority().setExcludes(List.of("/public/**", "/error"));
        // Empties Redis so that each test starts with nothing stored by an earlier one.
        TestSupport.flushRedis();
        // The interceptor bean is shared by every test in the context, so callbacks set by one
        // test are cleared here; with none set, denials reach Errors as exceptions, which gives
        // the 401 and 403 the first test expects.
        pathInterceptor.onSuccess(null).onError(null);
    }

    private String login(String user) throws Exception {
        // The login must also set a cookie whose text starts with "HeToken="; the body it returns
        // is the token that as() sends.
        return mvc.perform(post("/public/login").param("user", user))
                .andExpect(status().isOk())
                .andExpect(header().string("Set-Cookie", org.hamcrest.Matchers.startsWith("HeToken=")))
                .andReturn().getResponse().getContentAsString();
    }

    private MockHttpServletRequestBuilder as(String token, String path) {
        // HeToken is the default token name, used here for the header.
        return get(path).header("HeToken", token);
    }

    @Test
    void pathInterceptorChecksIncludedPathsAndKeepsTheToken() throws Exception {
        String alice = login("alice");
        String bob = login("bob");

        mvc.perform(get("/orders/1")).andExpect(status().isUnauthorized());
        mvc.perform(as(bob, "/orders/1")).andExpect(status().isOk());
        mvc.perform(as(bob, "/admin/panel")).andExpect(status().isForbidden());
        mvc.perform(as(alice, "/admin/panel")).andExpect(status().isOk());
        // The handler reads "bob" through the static holder, which shows that the token found
        // during the check is kept for the handler.
        mvc.perform(as(bob, "/orders/holder")).andExpect(content().string("bob"));

        config.getAuthority().setIncludes(List.of("/orders/**"));
        mvc.perform(get("/admin/panel")).andExpect(status().isOk());

        config.getAuthority().setIncludes(List.of("/**"));
        // Turning checks off lets the request through even though includes cover every path.
        config.getAuthority().setEnabled(false);
        mvc.perform(get("/admin/panel")).andExpect(status().isOk());
    }

    @Test
    void callbacksHearTheOutcomeAndADenialNeverReachesTheHandler() throws Exception {
        String bob = login("bob");
        List<String> heard = new CopyOnWriteArrayList<>();
        // onSuccess returns the interceptor, so the error callback can be chained onto it.
        pathInterceptor.onSuccess((request, response, token) -> heard.add("success:" + token.getDetails().getUserId()))
                .onError((request, response, error) -> {
                    heard.add("error:" + error.getClass().getSimpleName());
                    // The error callback sets the status itself, so even the request with no token
                    // gets 403 rather than 401, and the empty bodies show that neither the handler
                    // nor Errors wrote anything.
                    response.setStatus(HttpStatus.FORBIDDEN.value());
                });

        mvc.perform(as(bob, "/orders/1")).andExpect(status().isOk()).andExpect(content().string("ok"));
        mvc.perform(as(bob, "/admin/panel")).andExpect(status().isForbidden()).andExpect(content().string(""));
        mvc.perform(get("/orders/1")).andExpect(status().isForbidden()).andExpect(content().string(""));

        // Callbacks fire in request order: one success for the allowed call, then one error for
        // each denial, each named by its exception's simple class name.
        assertThat(heard).containsExactly("success:bob", "error:HeimdallUnauthorizedException",
                "error:HeimdallUnauthenticatedException");
    }

    @Test
    void argumentResolversGiveTheCurrentTokenAndUser() throws Exception {
        String carol = login("carol");
        // carol passes on her GET grant alone, and the body "<token>/carol" shows that both
        // resolvers gave the logged-in token and user.
        mvc.perform(as(carol, "/orders/token")).andExpect(content().string(carol + "/carol"));
    }

    @Test
    void annotationsAreCheckedInsteadOfThePathRules() throws Exception {
        String alice = login("alice");
        String bob = login("bob");

        // Traced against ShopAuthorities: without a token every guarded endpoint gives 401.
        // /reports needs ADMIN, so alice passes and bob gets 403, and /reports/all needs both
        // roles, which only alice holds. Neither user holds AUDIT, so alice gets 403 on /audit.
        // The USER authority satisfies @RequiresPermissions for bob, while dave, with no
        // authorities, gets 403.
        mvc.perform(get("/me")).andExpect(status().isUnauthorized());
        mvc.perform(as(bob, "/me")).andExpect(content().string("bob"));
        mvc.perform(get("/reports")).andExpect(status().isUnauthorized());
        mvc.perform(as(alice, "/reports")).andExpect(status().isOk());
        mvc.perform(as(bob, "/reports")).andExpect(status().isForbidden());
        mvc.perform(as(alice, "/reports/all")).andExpect(status().isOk());
        mvc.perform(as(bob, "/reports/all")).andExpect(status().isForbidden());
        mvc.perform(as(alice, "/audit")).andExpect(status().isForbidden());
        mvc.perform(as(bob, "/perm")).andExpect(status().isOk());
        mvc.perform(as(login("dave"), "/perm")).andExpect(status().isForbidden());
    }
}
