/*
 * Guards each JFinal action with a path-based token check driven by the current configuration. For
 * a URI that authority checking covers, it gets the current token, asks the AuthorizationManager
 * whether the token details may use the HTTP method and URI, then optionally calls the success
 * callback before running the action. Any Throwable from these steps or from the action itself
 * goes to the error callback if one was set; otherwise it is rendered as plain text with a status
 * chosen from the exception type. Callbacks are set by chaining onSuccess and onError after
 * construction.
 */
package com.lorveno.heimdall.starter.jfinal.interceptor;

import com.jfinal.aop.Interceptor;
import com.jfinal.aop.Invocation;
import com.jfinal.core.Controller;
import com.jfinal.render.TextRender;
import com.lorveno.heimdall.core.config.ConfigManager;
import com.lorveno.heimdall.core.config.HeimdallProperties;
import com.lorveno.heimdall.core.exception.HeimdallUnauthenticatedException;
import com.lorveno.heimdall.core.exception.HeimdallUnauthorizedException;
import com.lorveno.heimdall.core.fuction.AbVoidFunction;
import com.lorveno.heimdall.core.manager.AuthorizationManager;
import com.lorveno.heimdall.core.token.SimpleToken;
import com.lorveno.heimdall.core.utils.PathUtil;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description: 默认的拦截器,承担必要的异常捕获
 **/
public class HeimdallJFinalAuthorizeInterceptor implements Interceptor {
    private static final Logger log = LoggerFactory.getLogger(HeimdallJFinalAuthorizeInterceptor.class);
    private static final PathUtil PATH_UTIL = new PathUtil();
    private final AuthorizationManager authorizationManager;
    /**
     * Optional hook run after a successful check; null means no hook is called.
     */
    private AbVoidFunction<Invocation, SimpleToken> success;
    /**
     * Optional replacement for the default error handling; when set, it alone decides the response
     * for any failure.
     */
    private AbVoidFunction<Invocation, Throwable> error;

    public HeimdallJFinalAuthorizeInterceptor(AuthorizationManager authorizationManager) {
        this.authorizationManager = authorizationManager;
    }

    @Override
    public void intercept(Invocation invocation) {
        HttpServletRequest request = invocation.getController().getRequest();
        String method = request.getMethod();
        String uri = request.getRequestURI();
        // 获取用户配置
        HeimdallProperties config = ConfigManager.getConfig();
        // Settings are fetched from ConfigManager on every request, not stored in the interceptor.
        boolean enabled = config.getAuthority().isEnabled();
        List<String> includePatterns = config.getAuthority().getIncludes();
        List<String> excludePatterns = config.getAuthority().getExcludes();
        // Excludes win over includes: a URI that matches both pattern lists skips the token check.
        // When enabled is false, every URI skips it and goes straight to invoke.
        try {
            // 判断是否进行token校验
            if (enabled && PATH_UTIL.isMatch(includePatterns, uri) && !PATH_UTIL.isMatch(excludePatterns, uri)) {
                // 可能是未登录的UNAUTHENTICATED
                SimpleToken currentToken = authorizationManager.getAuthenticationManager().getCurrentToken(true);
                // 可能是未授权的UNAUTHORIZED
                authorizationManager.isAuthorized(currentToken.getDetails(), method, uri, true);
                // 如果外部传入onSuccess,则回调
                if (null != success) {
                    success.accept(invocation, currentToken);
                }
            }
            // This call runs inside the try, so exceptions thrown by the action itself are also
            // handled by the catch below, not only authorization failures.
            invocation.invoke();
        } catch (Throwable throwable) {
            // 如果外部传入onError,则回调
            if (null != error) {
                // With a custom handler, the default logging and error rendering are skipped
                // entirely.
                error.accept(invocation, throwable);
            } else {
                throwable.printStackTrace();
                log.error(throwable.getMessage());
                Controller controller = invocation.getController();
                // The status defaults to 500. An unauthenticated exception maps to 401 and an
                // unauthorized one to 403, so a missing login gives 401, while a valid token that
                // lacks permission for the method and URI gives 403.
                int status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
                if (throwable instanceof HeimdallUnauthenticatedException) {
                    status = HttpServletResponse.SC_UNAUTHORIZED;
                }
                if (throwable instanceof HeimdallUnauthorizedException) {
                    status = HttpServletResponse.SC_FORBIDDEN;
                }
                //这里可以考虑定制页面以提升体验
                controller.renderError(status, new TextRender(throwable.getMessage()));
            }
        }
    }

    /**
     * 成功时jfinal回调
     */
    public HeimdallJFinalAuthorizeInterceptor onSuccess(AbVoidFunction<Invocation, SimpleToken> success) {
        this.success = success;
        // Returning this lets setup chain calls, such as new
        // HeimdallJFinalAuthorizeInterceptor(manager).onSuccess(...).onError(...).
        return this;
    }

    /**
     * 失败时jfinal回调
     */
    public HeimdallJFinalAuthorizeInterceptor onError(AbVoidFunction<Invocation, Throwable> error) {
        this.error = error;
        return this;
    }

}
