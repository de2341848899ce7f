/*
 * Runs a JFinal application inside an embedded Tomcat, with JFinalFilter mapped to every path, and
 * drives it with real HTTP requests. Static authentication and authorization managers share an
 * in-memory token store, because JFinal builds its controllers from the registered classes. A
 * login action returns a token in its body and sets a HeToken cookie; later requests send that
 * token in a HeToken header. A global path interceptor is registered ahead of an annotation
 * interceptor. The server lives for the whole class, while properties and path-interceptor
 * callbacks are reset before every test.
 */
package com.lorveno.heimdall.starter.jfinal;

import static org.assertj.core.api.Assertions.assertThat;

import com.jfinal.config.Constants;
import com.jfinal.config.Handlers;
import com.jfinal.config.Interceptors;
import com.jfinal.config.JFinalConfig;
import com.jfinal.config.Plugins;
import com.jfinal.config.Routes;
import com.jfinal.core.Controller;
import com.jfinal.core.JFinalFilter;
import com.jfinal.template.Engine;
import com.lorveno.heimdall.TestSupport;
import com.lorveno.heimdall.core.annotation.RequiresRole;
import com.lorveno.heimdall.core.annotation.RequiresUser;
import com.lorveno.heimdall.core.config.HeimdallProperties;
import com.lorveno.heimdall.core.details.UserDetails;
import com.lorveno.heimdall.core.manager.HeimdallAuthenticationManager;
import com.lorveno.heimdall.core.manager.HeimdallAuthorizationManager;
import com.lorveno.heimdall.core.token.store.MemoryCachedTokenStore;
import com.lorveno.heimdall.starter.jfinal.context.JFinalWebContextHolder;
import com.lorveno.heimdall.starter.jfinal.handler.JFinalServletRequestContextHandler;
import com.lorveno.heimdall.starter.jfinal.interceptor.HeimdallJFinalAnnotationInterceptor;
import com.lorveno.heimdall.starter.jfinal.interceptor.HeimdallJFinalAuthorizeInterceptor;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.boot.web.server.WebServer;

class HeimdallJFinalTest {

    static final HeimdallAuthenticationManager AUTHENTICATION =
            new HeimdallAuthenticationManager(new MemoryCachedTokenStore(), new JFinalWebContextHolder());
    static final HeimdallAuthorizationManager AUTHORIZATION =
            new HeimdallAuthorizationManager(TestSupport.authorizationStore(), AUTHENTICATION);
    /**
     * Held in a static field so setUp can clear its callbacks and one test can install its own.
     */
    static final HeimdallJFinalAuthorizeInterceptor PATH_INTERCEPTOR = new HeimdallJFinalAuthorizeInterceptor(AUTHORIZATION);

    public static class App extends JFinalConfig {
        @Override
        public void configConstant(Constants me) {
        }

        @Override
        public void configRoute(Routes me) {
            me.add("/public", PublicController.class);
            me.add("/orders", OrdersController.class);
            // /admin reuses the orders controller, so bob's 403 there comes from path rules, not
            // from anything in the controller.
            me.add("/admin", OrdersController.class);
            // /reports is excluded from path checks in setUp, so only its method annotations guard
            // it.
            me.add("/reports", ReportsController.class);
        }

        @Override
        public void configEngine(Engine me) {
        }

        @Override
        public void configPlugin(Plugins me) {
        }

        @Override
        public void configInterceptor(Interceptors me) {
            // The path interceptor is added first, ahead of the annotation interceptor.
            me.add(PATH_INTERCEPTOR);
            me.add(new HeimdallJFinalAnnotationInterceptor(AUTHORIZATION));
        }

        @Override
        public void configHandler(Handlers me) {
            me.add(new JFinalServletRequestContextHandler());
        }
    }

    public static class PublicController extends Controller {
        public void login() {
            // The app is fixed to "shop" and the user id comes from the query string. The token
            // returned by login becomes the response body that tests read back.
            renderText(AUTHENTICATION.login(new UserDetails("shop", get("user"))));
        }
    }

    public static class OrdersController extends Controller {
        public void index() {
            renderText("ok");
        }

        public void boom() {
            // The test expects this to surface as a 500 text/plain response whose body is the
            // exception message.
            throw new IllegalStateException("boom");
        }
    }

    public static class ReportsController extends Controller {
        @RequiresRole("ADMIN")
        public void index() {
            renderText("reports");
        }

        @RequiresUser
        public void me() {
            renderText(AUTHENTICATION.getCurrentUser(true).getUserId());
        }
    }

    private static WebServer server;
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private HeimdallProperties config;

    @BeforeAll
    static void start() {
        // Port 0 lets Tomcat pick a free port; requests read the real one back from
        // server.getPort().
        TomcatServletWebServerFactory factory = new TomcatServletWebServerFactory(0);
        factory.setRegisterDefaultServlet(true);
        server = factory.getWebServer(context ->
                context.addFilter("jfinal", new JFinalFilter(new App())).addMappingForUrlPatterns(null, false, "/*"));
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @BeforeEach
    void setUp() {
        config = TestSupport.resetConfig();
        // A limit of 5 lets bob log in more than once within a test without his earlier token
        // being evicted.
        config.getToken().setMaximumTokens(5);
        // /public stays open so login needs no token.
        config.getAuthority().setExcludes(List.of("/public/**", "/reports/**"));
        TestSupport.flushRedis();
        // Nulls clear the callbacks that a previous test may have left on the shared static
        // interceptor.
        PATH_INTERCEPTOR.onSuccess(null).onError(null);
    }

    private static HttpResponse<String> get(String token, String path) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + server.getPort() + path));
        if (null != token) {
            request.header("HeToken", token);
        }
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String login(String user) throws Exception {
        HttpResponse<String> response = get(null, "/public/login?user=" + user);
        // Login must also set the cookie, but tests use the body token as a header from then on.
        assertThat(response.headers().firstValue("Set-Cookie")).hasValueSatisfying(cookie -> assertThat(cookie).startsWith("HeToken="));
        return response.body();
    }

    @Test
    void pathInterceptorAnswers401403And500() throws Exception {
        String bob = login("bob");
        assertThat(get(bob, "/orders").body()).isEqualTo("ok");
        assertThat(get(null, "/orders").statusCode()).isEqualTo(401);
        // A missing token gives 401, while bob's valid token without rights to /admin gives 403.
        assertThat(get(bob, "/admin").statusCode()).isEqualTo(403);
        HttpResponse<String> boom = get(bob, "/orders/boom");
        assertThat(boom.statusCode()).isEqualTo(500);
        assertThat(boom.body()).isEqualTo("boom");
        assertThat(boom.headers().firstValue("Content-Type")).hasValueSatisfying(type -> assertThat(type).startsWith("text/plain"));

        // Switching authority off takes effect on the next request, so /admin answers 200 even
        // without a token.
        config.getAuthority().setEnabled(false);
        assertThat(get(null, "/admin").statusCode()).isEqualTo(200);
    }

    @Test
    void pathInterceptorCallsItsCallbacks() throws Exception {
        List<String> heard = new CopyOnWriteArrayList<>();
        // The error callback renders its own text, so the refused request returns "handled"
        // instead of the default error response. The refusal reaches it as
        // HeimdallUnauthorizedException.
        PATH_INTERCEPTOR.onSuccess((invocation, token) -> heard.add("success:" + token.getDetails().getUserId()))
                .onError((invocation, error) -> {
                    heard.add("error:" + error.getClass().getSimpleName());
                    invocation.getController().renderText("handled");
                });
        String bob = login("bob");

        assertThat(get(bob, "/orders").body()).isEqualTo("ok");
        assertThat(get(bob, "/admin").body()).isEqualTo("handled");
        assertThat(heard).containsExactly("success:bob", "error:HeimdallUnauthorizedException");
    }

    @Test
    void annotationInterceptorChecksRolesAndUser() throws Exception {
        // Alice holds ADMIN and bob does not, while /reports/me needs only a logged-in user.
        assertThat(get(login("alice"), "/reports").body()).isEqualTo("reports");
        String bob = login("bob");
        assertThat(get(bob, "/reports").statusCode()).isEqualTo(403);
        assertThat(get(bob, "/reports/me").body()).isEqualTo("bob");
        assertThat(get(null, "/reports/me").statusCode()).isEqualTo(401);
    }
}
