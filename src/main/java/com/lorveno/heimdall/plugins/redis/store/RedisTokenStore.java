/*
 * Stores authentication tokens in Redis as one value per token, keyed by the configured cache
 * prefix plus the token id, and lets Redis TTLs handle expiry. Saving first applies the
 * per-principal token limit, then writes the token only if its key is absent, using the configured
 * timeout. Reads, updates and single deletes fire the inherited event callbacks. Renewal rewrites
 * a token with a fresh TTL once its remaining lifetime drops below a clamped share of the timeout.
 * Listing, counting and bulk deletes fetch every key matching the prefix pattern and filter in
 * memory.
 */
package com.lorveno.heimdall.plugins.redis.store;

import com.lorveno.heimdall.core.authorization.store.AuthorizationStore;
import com.lorveno.heimdall.core.config.ConfigManager;
import com.lorveno.heimdall.core.config.HeimdallProperties;
import com.lorveno.heimdall.core.details.UserDetails;
import com.lorveno.heimdall.core.exception.HeimdallCacheException;
import com.lorveno.heimdall.core.exception.HeimdallExceededTokenException;
import com.lorveno.heimdall.core.exception.HeimdallTokenException;
import com.lorveno.heimdall.core.listener.AbstractTokenStoreEvent;
import com.lorveno.heimdall.core.token.PageModel;
import com.lorveno.heimdall.core.token.SimpleToken;
import com.lorveno.heimdall.core.token.store.TokenStore;
import com.lorveno.heimdall.core.utils.StrUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * Lombok generates fluent accessors, so the fields are read and replaced as tokenCache() and
 * tokenCache(template) rather than through get/set names. Equality and hashing also include the
 * superclass state.
 */
@Getter
@Setter
@Accessors(fluent = true)
@ToString
@EqualsAndHashCode(callSuper = true)
public class RedisTokenStore extends AbstractTokenStoreEvent implements TokenStore {

  /**
   * redis Key 不存在
   */
  private final static int REDIS_KEY_TTL_NOT_EXIST = -2;
  /**
   * redis Key 永久存在
   */
  private final static int REDIS_KEY_TTL_NO_EXPIRE = -1;

  private static final Logger log = LoggerFactory.getLogger(RedisTokenStore.class);

  /**
   * tokens 缓存读写实例
   */
  private RedisTemplate<String, SimpleToken> tokenCache;

  /**
   * 如果开启 授权存储 需要配置 AuthorizationStore
   */
  private AuthorizationStore authorizationStore;

  /**
   * With no AuthorizationStore, every step that clears cached user authorities is skipped.
   */
  public RedisTokenStore(RedisTemplate<String, SimpleToken> tokenCache) {
    this.tokenCache = tokenCache;
  }


  /**
   * Supplying an AuthorizationStore makes single deletes clear the user's cached authorities.
   * Saves also clear them when more than one token per user is allowed.
   */
  public RedisTokenStore(RedisTemplate<String, SimpleToken> tokenCache,
      AuthorizationStore authorizationStore) {
    this(tokenCache);
    this.tokenCache = tokenCache;
    this.authorizationStore = authorizationStore;
  }

  @Override
  public boolean isSelfExpired() {
    // Expiry is left to Redis TTLs, which is why clearExpiredTokens has nothing to do.
    return true;
  }

  /**
   * 保存 Token，先按最大数量限制处理该用户已有的 Tokens
   */
  @Override
  public SimpleToken saveToken(SimpleToken token) {

    // The limit runs before the write, so a rejected or disabled login throws before anything is
    // stored. When the limit is exceeded without blocking login, the user's older tokens are
    // removed before the new one is added.
    resolveMaxTokens(token.getDetails());

    HeimdallProperties config = ConfigManager.getConfig();

    long timeout = config.getToken().getTimeout();

    int maximumTokens = config.getToken().getMaximumTokens();
    log.debug("[cacheToken]::token = [{}]", token);

    // The write succeeds only if no key exists for this id, so a repeated id gives false instead
    // of overwriting the stored token. The TTL is the configured timeout in seconds.
    Boolean cached = tokenCache.opsForValue()
        .setIfAbsent(generateCacheKey(token.getId()), token, timeout, TimeUnit.SECONDS);

    log.info(
        "[cacheToken]::token = [{}], tokenCacheTimeOut = [{}]",
        token, timeout);

    // A null result and a false result both end in HeimdallCacheException, so the caller never
    // gets back a token that was not stored.
    if (null != cached && cached) {

      // 指定了允许用户 多点登录 且配置了 UserAuthorities 缓存 需要在创建 token 时 让
      // UserAuthorities 失效
      if (maximumTokens > 1 && null != authorizationStore) {
        authorizationStore.removeUserAuthorities(token.getDetails());
      }

      // 回调接口
      onCreated(token);
    } else {

      throw new HeimdallCacheException("Failed to cache token:" + cached);
    }

    return token;
  }

  @Override
  public SimpleToken getToken(String tokenId) {

    log.debug("[getToken]::tokenId = [{}]", tokenId);
    // A blank id returns null without firing onRead. Otherwise onRead fires even when the key is
    // missing and the value is null.
    if (StrUtils.isBlank(tokenId)) {
      return null;
    }
    SimpleToken simpleToken = tokenCache.opsForValue().get(generateCacheKey(tokenId));

    log.debug(
        "[getToken]::tokenId = [{}],token = [{}]", tokenId,
        simpleToken);

    // 回调接口
    onRead(simpleToken);

    return simpleToken;
  }

  @Override
  public SimpleToken update(SimpleToken token) {
    log.debug("[update]::token = [{}]", token);
    // Update only renews, so the TTL changes only when renewToken's ratio test passes. onUpdated
    // receives whatever renewToken returns, including null for a null token.
    SimpleToken newToken = renewToken(token);
    log.debug("[update]::token = [{}],newToken = [{}]", token,
        newToken);
    // 回调接口
    onUpdated(newToken);
    return newToken;
  }

  @Override
  public SimpleToken renewToken(SimpleToken token) {

    HeimdallProperties config = ConfigManager.getConfig();

    boolean renewal = config.getToken().isRenewal();

    double ratio = config.getToken().getRatio();

    long timeout = config.getToken().getTimeout();

    log.debug("[renewToken]::token = [{}]", token);

    // Configuration is read before this check, but a null token returns null without touching
    // Redis.
    if (null == token) {
      return null;
    }
    String cacheKey = generateCacheKey(token.getId());
    // 2.判断token 在刷新时是否要进行续命操作
    if (renewal) {
      // 是否对本次获取的 token 进行判断 续命操作
      Long expire = tokenCache.getExpire(cacheKey, TimeUnit.SECONDS);
      // 获取 token 剩余生命周期 -2 token 已经过期 -1 token 没有设置过期时间
      if (null != expire) {

        // 已过期 基本不存在这种情况 程序相对异常 本来就是 getToken 而来 key 没有存在的理由
        if (REDIS_KEY_TTL_NOT_EXIST == expire.intValue()) {
          // The token was deleted or has expired since it was read: it is not written back.
          log.error(
              "[renewToken]::Failed to update token data. Key: {} does not exist in redis. Please check whether the data is correct? ",
              cacheKey);
          return token;
        }

        // key为-1 表示永远不过期 此时会重置为全局过期时间
        if (REDIS_KEY_TTL_NO_EXPIRE == expire) {
          log.warn(
              "[renewToken]:: When renewing token, TTL of session: {} = - 1, which means it will never expire. Reset TTL to: {}",
              cacheKey, timeout);
        }

        log.debug("[renewToken]::Renewal token, set renewal ratio: {}", ratio);
        // The ratio is clamped to between 0.01 and 0.99. For example, a configured 0 becomes 0.01
        // and 1.5 becomes 0.99.
        double actualRatio = Math.max(ratio, 0.01);
        actualRatio = Math.min(actualRatio, 0.99);

        log.debug("[renewToken]::Renewal session, actual renewal ratio: {}", actualRatio);
        // A worked case: timeout 3600 and 1000 seconds left give 0.28, so with a ratio of 0.5 the
        // token is renewed. A TTL of -1 gives a negative ratio, so it is always below the clamped
        // ratio.
        double remainingRatio = expire.doubleValue() / timeout;

        // 3.判断 剩余时间占比生命周期剩余比例 是否低于期望值 是则续命生命周期
        if (remainingRatio < actualRatio || REDIS_KEY_TTL_NO_EXPIRE == expire) {

          log.info(
              "[renewToken]::Token key = [{}], current remaining time = [{}] seconds, global expiration time = [{}] seconds, ratio = [{}], lower than the set value = [{}], renew to global time = [{}] seconds . ",
              cacheKey, expire.doubleValue(), timeout, remainingRatio, actualRatio, timeout);

          // 续命后的 token 写回 redis 并返回
          SimpleToken newToken = token.renewalToken(token, timeout);

          // The renewed token overwrites the old value, and its TTL is reset to the full timeout.
          tokenCache.opsForValue().set(cacheKey, newToken, timeout, TimeUnit.SECONDS);

          return newToken;
        } else {
          // 当前比率 如果大于设定的续命比率 本次请求 token 将不进行续命操作 下次继续判断
          log.debug(
              "[renewToken]::Token  key = [{}], current remaining time = [{}] seconds, global expiration time = [{}] seconds, ratio = [{}], higher than the set value = [{}], Abort."
              , cacheKey, expire.doubleValue(), timeout, remainingRatio, actualRatio);
        }
      }
    } else {
      log.debug("[renewToken]:: token renew is disabled. token = [{}]", token);
    }
    // The token comes back unchanged when renewal is off, when Redis gives no TTL, or when the
    // remaining share is at or above the threshold.
    return token;
  }

  @Override
  public Collection<SimpleToken> getPrincipalTokens(String principal) {

    log.debug("[getPrincipalTokens]::principal = [{}]", principal);
    if (StrUtils.isBlank(principal)) {
      return new ArrayList<>();
    }
    List<SimpleToken> principalTokens = new ArrayList<>();
    // Passing "*" as the id yields the pattern prefix:*, so this lists every stored token key, not
    // only this principal's.
    Set<String> keys = tokenCache.keys(generateCacheKey("*"));

    if (null != keys && !keys.isEmpty()) {
      // multiGet returns values in key order. Values can be null for keys that vanished after
      // listing, which the loop skips.
      List<SimpleToken> simpleTokens = tokenCache.opsForValue().multiGet(keys);
      if (null != simpleTokens && !simpleTokens.isEmpty()) {
        for (SimpleToken simpleToken : simpleTokens) {
          // A key that expired after it was listed gives a null entry
          if (null == simpleToken) {
            continue;
          }
          UserDetails myDetails = simpleToken.getDetails();
          // Matching is an exact equals on the principal stored in each token's details.
          if (myDetails.getPrincipal().equals(principal)) {
            principalTokens.add(simpleToken);
          }
        }
      }
    }
    return principalTokens;
  }

  @Override
  public Collection<SimpleToken> getActiveTokens() {

    log.debug("[getActiveTokens]::");
    Set<String> keys = tokenCache.keys(generateCacheKey("*"));

    if (null != keys && !keys.isEmpty()) {
      List<SimpleToken> simpleTokens = tokenCache.opsForValue().multiGet(keys);
      if (null != simpleTokens && !simpleTokens.isEmpty()) {
        // Null values are dropped, and tokens are ordered newest first by issue time.
        return simpleTokens.stream()
            .filter(Objects::nonNull)
            .sorted(Comparator.comparing(SimpleToken::getIat).reversed())
            .collect(Collectors.toList());
      }
    }
    // No matching keys gives null, not an empty list, so callers check for null.
    return null;
  }

  @Override
  public Collection<SimpleToken> getActiveTokens(String appId) {
    log.debug("[getActiveTokens]::appId = [{}]", appId);
    // A blank appId returns an empty list before any Redis access.
    if (StrUtils.isBlank(appId)) {
      return new ArrayList<>();
    }
    Collection<SimpleToken> activeTokens = this.getActiveTokens();
    List<SimpleToken> tokens = new ArrayList<>();

    if (null != activeTokens && !activeTokens.isEmpty()) {
      for (SimpleToken activeToken : activeTokens) {

        UserDetails myDetails = activeToken.getDetails();

        if (myDetails.getAppId().equals(appId)) {
          tokens.add(activeToken);
        }
      }
    }

    // The result keeps the newest-first order by issue time.
    return tokens.stream()
        .sorted(Comparator.comparing(SimpleToken::getIat).reversed())
        .collect(Collectors.toList());
  }

  @Override
  public PageModel<SimpleToken> getActiveTokensPage(int pageNumber, int pageSize) {

    Collection<SimpleToken> activeTokens = getActiveTokens();

    if (null != activeTokens && !activeTokens.isEmpty()) {
      // The page is cut from the full sorted list fetched above. No tokens gives an empty
      // PageModel.
      return new PageModel<>(activeTokens, pageNumber, pageSize);
    }
    return new PageModel<>();
  }

  @Override
  public PageModel<SimpleToken> getActiveTokensPage(String appId, int pageNumber,
      int pageSize) {

    Collection<SimpleToken> activeTokens = getActiveTokens(appId);

    if (null != activeTokens && !activeTokens.isEmpty()) {
      return new PageModel<>(activeTokens, pageNumber, pageSize);
    }
    return new PageModel<>();
  }

  /**
   * 删除 token
   */
  @Override
  public SimpleToken deleteToken(String tokenId) {

    // A blank tokenId throws HeimdallCacheException from generateCacheKey rather than returning
    // null.
    SimpleToken simpleToken = tokenCache.opsForValue().get(generateCacheKey(tokenId));

    if (null != simpleToken) {
      tokenCache.delete(generateCacheKey(simpleToken.getId()));
      // 回调接口
      onDeleted(simpleToken);
      if (null != authorizationStore) {
        log.debug(
            "[deleteToken]:: clear the UserAuthorities at the same time after remove token, tokenId = [{}]",
            tokenId);
        authorizationStore.removeUserAuthorities(simpleToken.getDetails());
      }
      return simpleToken;
    }
    return null;
  }

  @Override
  public int deletePrincipalTokens(String principal) {
    List<String> principalTokenKeys = new ArrayList<>();
    // Uses the same full-key scan as getPrincipalTokens. Tokens removed here fire no onDeleted
    // callback, and their cached authorities are not cleared.
    Set<String> keys = tokenCache.keys(generateCacheKey("*"));

    if (null != keys && !keys.isEmpty()) {
      List<SimpleToken> simpleTokens = tokenCache.opsForValue().multiGet(keys);
      if (null != simpleTokens && !simpleTokens.isEmpty()) {
        for (SimpleToken simpleToken : simpleTokens) {
          // A key that expired after it was listed gives a null entry
          if (null == simpleToken) {
            continue;
          }
          UserDetails myDetails = simpleToken.getDetails();
          if (myDetails.getPrincipal().equals(principal)) {
            principalTokenKeys.add(generateCacheKey(simpleToken.getId()));
          }
        }
      }
    }
    if (!principalTokenKeys.isEmpty()) {
      tokenCache.delete(principalTokenKeys);
      // The count is the number of matching keys sent to delete.
      return principalTokenKeys.size();
    }
    return 0;
  }

  @Override
  public int deleteAppTokens(String appId) {
    log.debug("[deleteAppTokens]::appId = [{}]", appId);

    // The list comes already restricted to this appId and sorted newest first.
    Collection<SimpleToken> activeTokens = this.getActiveTokens(appId);

    List<String> deletedKeys = new ArrayList<>();

    if (null != activeTokens && !activeTokens.isEmpty()) {
      for (SimpleToken activeToken : activeTokens) {
        UserDetails myDetails = activeToken.getDetails();
        if (myDetails.getAppId().equals(appId)) {
          deletedKeys.add(generateCacheKey(activeToken.getId()));
        }
      }
    }

    if (!deletedKeys.isEmpty()) {
      // A bulk delete like this fires no onDeleted callbacks.
      tokenCache.delete(deletedKeys);
      log.info("[deleteAppTokens]::appId = [{}],deleted count = [{}]", appId, deletedKeys.size());
      return deletedKeys.size();
    }
    log.debug("[deleteAppTokens]::appId = [{}],deleted count =0", appId);
    return 0;
  }

  @Override
  public int clearExpiredTokens() {
    // This is not applicable to RedisTokenStore
    return 0;
  }

  @Override
  public long getActiveTokensCount() {
    Set<String> keys = tokenCache.keys(generateCacheKey("*"));
    // Counts the listed keys without reading their values.
    return null != keys ? keys.size() : 0;
  }

  /**
   * 根据 config 默认的 prefix 和 tokenId 生成指定 Cache Key
   */
  private String generateCacheKey(String tokenId) {
    log.debug("[generateCacheKey]::tokenId = [{}]", tokenId);
    // The prefix is read from ConfigManager on every call, so a changed prefix applies to the next
    // key built.
    return generateCacheKey(ConfigManager.getConfig().getToken().getCachePrefix(),
        tokenId);
  }

  /**
   * 根据指定的 prefix 和 tokenId 生成 Cache Key
   */
  private String generateCacheKey(String orgPrefix, String tokenId) {
    // Both blank checks throw HeimdallCacheException, which reaches callers such as deleteToken
    // and saveToken.
    if (StrUtils.isBlank(tokenId)) {
      throw new HeimdallCacheException("TokenId can not be null");
    }
    if (StrUtils.isBlank(orgPrefix)) {
      throw new HeimdallCacheException("TokenId can not be null");
    }
    log.debug("[generateCacheKey]::orgPrefix = [{}], tokenId = [{}]", orgPrefix,
        tokenId);
    // Normalizes the prefix to end in exactly one colon. For example, " :heimdall " trims to
    // ":heimdall", loses its first colon, gains a trailing one, and yields "heimdall:abc" for id
    // "abc". Only one leading colon is removed, so "::x" becomes ":x:".
    String prefix = orgPrefix.trim();
    prefix = prefix.startsWith(":") ? prefix.replaceFirst(":", "") : prefix;
    prefix = prefix.endsWith(":") ? prefix : prefix + ":";
    return prefix + tokenId;
  }


  /**
   * 根据用户和 config 配置 处理 maximumTokens 如果是大于0 且同一个用户超出限制 则 删除这个用户的其他 tokens
   * 如果小于 0 则直接返回  不对签发的 token 做限制 如果等于 0 则不允许签发 token （一般不使用）
   */
  private void resolveMaxTokens(UserDetails userDetails) {
    int maximumTokens = ConfigManager.getConfig().getToken().getMaximumTokens();

    log.debug("[resolveMaxTokens]::userDetails = [{}]", userDetails);
    // A negative value only logs a warning. Neither branch below runs, so no limit is applied.
    if (maximumTokens < 0) {
      log.warn(
          "[resolveMaxTokens]::Bad parameter settings .maximum tokens is set to {}, The concurrent authentication restriction function will disabled。",
          maximumTokens);
    }
    // Zero blocks every login, because saveToken calls this before writing.
    if (0 == maximumTokens) {
      log.warn("[resolveMaxTokens]::maximum tokens is set to {}, The  authentication  function will disabled。", maximumTokens);
      throw new HeimdallTokenException("authentication has been disabled");
    }
    if (maximumTokens > 0) {
      // 主逻辑
      Collection<SimpleToken> principalTokens = getPrincipalTokens(userDetails.getPrincipal());
      // The check is at-or-above. With a limit of 2 and 2 existing tokens, a third login is either
      // rejected or causes both old tokens to be removed.
      if (null != principalTokens && principalTokens.size() >= maximumTokens) {
        if (ConfigManager.getConfig().getToken().isMaxTokensPreventLogin()) {
          log.warn(
              "[resolveMaxTokens]::userDetails:[{}],   exceeded the maximum Tokens limit of [{}] times . request rejected",
              userDetails, maximumTokens);
          throw new HeimdallExceededTokenException();
        } else {
          // 移除当前用户 所有 tokens
          List<String> deleteKeys = new ArrayList<>();
          for (SimpleToken principalToken : principalTokens) {
            deleteKeys.add(generateCacheKey(principalToken.getId()));
          }
          // This removes all of the user's previous tokens, not only the oldest, and fires no
          // onDeleted callbacks.
          tokenCache.delete(deleteKeys);

          log.warn(
              "[resolveMaxTokens]:: Remove all previously authenticated tokens of the User:  userDetails = [{}],count= [{}]",
              userDetails, deleteKeys.size());
        }
      }
    }
  }

}
