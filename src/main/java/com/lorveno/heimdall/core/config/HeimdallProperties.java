package com.lorveno.heimdall.core.config;

import com.lorveno.heimdall.core.config.options.ResolveTokenOptions;
import com.lorveno.heimdall.core.config.options.SameSiteOptions;
import com.lorveno.heimdall.core.config.options.TokenTypeOptions;
import lombok.Data;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * <p>Heimdall参数</p>
 */
@Data
public class HeimdallProperties {

    /**
     * token相关配置参数
     */
    private TokenProperty token = new TokenProperty();

    /**
     * 操作cookie的配置参数
     */
    private CookieProperty cookie = new CookieProperty();

    /**
     * 资源权限验证的配置参数
     */
    private AuthorityProperty authority = new AuthorityProperty();

    /**
     * jwt格式的token配置参数
     */
    private JwtProperty jwt = new JwtProperty();

    /**
     * 登录失败限制的配置参数
     */
    private LimiterProperty limiter = new LimiterProperty();

    /**
     * 定时任务相关的配置参数
     */
    private SchedulerProperty scheduler = new SchedulerProperty();

    /**
     * token相关配置参数
     */
    @Data
    public static class TokenProperty {

        /**
         * 返回token的格式类型  默认 session模式
         */
        private TokenTypeOptions type = TokenTypeOptions.SESSION;

        /**
         * token的名称
         */
        private String name = "HeToken";

        /**
         * token的签发者
         */
        private String iss = "heimdall";

        /**
         * token的来源 默认支持cookie和header两种
         */
        private ResolveTokenOptions tokenFrom = ResolveTokenOptions.ALL;

        /**
         * token的前缀 该前缀存在时，后续的token截取都根据此前缀进行 如'token xxxxx'，在使用此配置时必须保证token本身的值不存在该前缀
         */
        private String tokenPrefix = "";

        /**
         * 缓存前缀
         * <p>使用缓存时 保存token的前缀</p>
         */
        private String cachePrefix = "heimdall:tokens:";

        /**
         * token的超时时间（以秒为单位计数）
         */
        private long timeout = Duration.ofHours(1).getSeconds();

        /**
         * 允许最大登陆的数量
         */
        private int maximumTokens = 1;

        /**
         * 达到最多登陆数量时 是否阻止登录 默认，顶掉以前的登录
         */
        private boolean maxTokensPreventLogin = false;

        /**
         * 自动续签的比例 默认token时间的一半
         */
        private double ratio = 0.5;

        /**
         * 是否开启自动续签
         */
        private boolean renewal = false;
    }

    /**
     * 操作Cookie的配置参数
     */
    @Data
    public static class CookieProperty {

        /**
         * 是否启用操作cookie
         */
        private boolean enabled = true;

        /**
         * 该参数用于设置作用域
         */
        private String domain = "";

        /**
         * 该参数用于设置有效期，单位为 s 当 maxAge < 0 则只在当前页面生效， 关闭页面就消失 当 maxAge = 0 则删除该 Cookie 当 maxAge > 0 则删除时长为设置时长的 Cookie
         */
        private Integer maxAge = 3600;

        /**
         * 该参数用于设置作用路径， 默认情况下，路径被设置为当前页面所在的路径
         */
        private String path = "/";

        /**
         * 该参数用于设置是否只能通过 https 来传递此条 Cookie
         */
        private Boolean secure = false;

        /**
         * 该参数用于设置是否允许通过 js脚本访问Cookie
         */
        private Boolean httpOnly = true;

        /**
         * SameSite：用于配置相同的站点。可以将SameSite设置为Strict，Lax或None。
         * <p>
         * 在Strict中，浏览器仅在使用cookie域发出请求时才发送cookie。在Lax下，当用户从外部站点以GET方式导航到源站时，仍然会随请求一起发送cookie。默认值为None，这意味着浏览器将在同站点和跨站点请求中发送cookie。在None中，你还必须使用Secure（请参阅下文）
         */
        private SameSiteOptions sameSite = SameSiteOptions.LAX;

    }

    /**
     * 资源权限验证相关配置参数
     */
    @Data
    public static class AuthorityProperty {

        /**
         * 是否开启验证 true验证 false不验证
         */
        private boolean enabled = true;

        /**
         * 需要拦截资源权限验证的路径 [/**] 表示所有路径都会被拦截
         */
        private List<String> includes = Collections.singletonList("/**");

        /**
         * 不需要拦截资源权限验证的路径  默认包含静态资源地址
         */
        private List<String> excludes = Arrays.asList("/static/**", "/images/**", "/css/**", "/js/**", "/favicon*", "/error");

        /**
         * 应用资源权限（各个资源可以被访问的角色) 缓存键前缀
         */
        private String appCacheKeyPrefix = "heimdall:appperms";
        /**
         * 应用资源权限（各个资源可以被访问的角色) 缓存时间（单位：秒）
         */
        private long appCacheExpire = Duration.ofDays(1).getSeconds();

        /**
         * 用户拥有的资源信息（角色->资源） 缓存键的前缀
         */
        private String userCacheKeyPrefix = "heimdall:userperms";
        /**
         * 用户拥有的资源信息（角色->资源） 缓存时间（单位：秒）
         */
        private long userCacheExpire = Duration.ofHours(12).getSeconds();

    }

    /**
     * 登录失败的计数配置类
     */
    @Data
    public static class LimiterProperty {

        /**
         * 是否启用限制
         */
        private boolean enabled = true;

        /**
         * 登录最大失败次数
         */
        private int attempts = 3;

        /**
         * 缓存键的前缀
         */
        private String cachePrefix = "heimdall:limiter:";

        /**
         * 用户登录失败被锁定后，未解锁的情况下，存在的最大期限（小时）
         */
        private long lockedDuration = 2;


    }

    /**
     * jwt配置项
     */
    @Data
    public static class JwtProperty {

        /**
         * 是否启用jwt白名单
         */
        private boolean whiteList = false;

        /**
         * jwt加解密秘钥，未配置时每次启动随机生成
         */
        private String secret = UUID.randomUUID().toString();
    }

    /**
     * 定时任务相关配置
     */
    @Data
    public static class SchedulerProperty {
        /**
         * Token定时任务，是否开启
         */
        private boolean tokenEnabled = false;

        /**
         * 资源定时任务，是否开启
         */
        private boolean authorityEnabled = false;

        /**
         * 任务启动的初始延时(单位/秒)
         */
        private long initialDelay = 600;

        /**
         * token重新校验的周期时间(单位/秒)
         */
        private long tokenPeriod = Duration.ofHours(1).getSeconds();

        /**
         * 资源重新读取的周期时间(单位/秒)
         */
        private long authorityPeriod = Duration.ofDays(1).getSeconds();

    }

}
