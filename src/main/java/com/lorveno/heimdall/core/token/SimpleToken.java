package com.lorveno.heimdall.core.token;

import com.lorveno.heimdall.core.config.ConfigManager;
import com.lorveno.heimdall.core.details.UserDetails;
import com.lorveno.heimdall.core.exception.HeimdallException;

import java.io.Serializable;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.Objects;

/**
 * Simple token objects
 **/
public class SimpleToken implements Serializable {

    /**
     * Changing this value makes tokens serialized under the old value unreadable.
     */
    private static final long serialVersionUID = -3552778562536120490L;

    /**
     * Using ID as the cached key
     */
    private String id;
    /**
     * Session creator
     */
    private String iss= ConfigManager.getConfig().getToken().getIss();
    /**
     * Created time
     */
    private long iat;
    /**
     * expire date
     */
    private long exp;

    private String ria="";
    /**
     * Session Details
     */
    private UserDetails details;

    /**
     * 构建token对象
     * @param id token id
     * @param duration 有效时长，单位秒
     * @param userDetails 用户信息
     * @return SimpleToken
     */
    public static SimpleToken build(String id, long duration, UserDetails userDetails) {
        // Rejected up front because the token store reads the principal and appId from the details
        // of every token.
        if (null == userDetails) {
            throw new HeimdallException("The UserDetails can not be null");
        }
        SimpleToken token = new SimpleToken();
        token.setId(id).setDetails(userDetails);
        // The new token is passed as both receiver and argument, so iat and exp are set on it.
        return token.initDuration(token,duration);
    }

    /**
     * 构建token对象
     * @param id token id
     * @param iss 签发者
     * @param duration 有效时长，单位秒
     * @param userDetails 用户信息
     * @return SimpleToken
     */
    public static SimpleToken build(String id, String iss, long duration, UserDetails userDetails) {
        return build(id, duration, userDetails).setIss(iss);
    }

    /**
     * 初始化有效时长
     * @param token token
     * @param duration 时长
     * @return SimpleToken
     */

    public  SimpleToken initDuration(SimpleToken token, long duration){
        // Works on the token argument, not on this. iat and exp are epoch milliseconds while
        // duration is seconds: now 1_000_000 ms with duration 1800 gives exp 2_800_000 ms.
        Date now = new Date();
        // 将 Date 转换为 ZonedDateTime
        ZonedDateTime dateTime = ZonedDateTime.ofInstant(now.toInstant(), ZoneId.systemDefault());
// 在 ZonedDateTime 上添加有效时长，按时间线计算，不受夏令时切换影响
        ZonedDateTime newDateTime = dateTime.plusSeconds(duration);
// 将 ZonedDateTime 转换为 Date
         Date exp = Date.from(newDateTime.toInstant());
        token.setIat(now.getTime()).setExp(exp.getTime());
        return token;
    }

    /**
     * 续期token
     * @param token token
     * @param duration 要续期的有效时长，单位秒
     * @return SimpleToken
     */
    public SimpleToken renewalToken(SimpleToken token, long duration) {
        // Only exp moves forward to now plus duration seconds. iat keeps the original creation
        // time, so newest-first ordering in the store reflects creation, not renewal.
        Date now = new Date();
        // 将 Date 转换为 ZonedDateTime
        ZonedDateTime dateTime = ZonedDateTime.ofInstant(now.toInstant(), ZoneId.systemDefault());
// 在 ZonedDateTime 上添加有效时长
        ZonedDateTime newDateTime = dateTime.plusSeconds(duration);
// 将 ZonedDateTime 转换为 Date
        Date exp = Date.from(newDateTime.toInstant());
        token.setExp(exp.getTime());
        return token;
    }

    /**
     * 会话是否过期
     *
     * @return true：已过期 false：未过期
     */
    public boolean hasExpired() {
        // Strict comparison: a token whose exp equals the current millisecond still counts as
        // live.
        return exp < System.currentTimeMillis();
    }

    public String getIss() {
        return iss;
    }

    public SimpleToken setIss(String iss) {
        this.iss = iss;
        return this;
    }

    public String getId() {
        return id;
    }

    public SimpleToken setId(String id) {
        this.id = id;
        return this;
    }

    public long getIat() {
        return iat;
    }

    public SimpleToken setIat(long iat) {
        this.iat = iat;
        return this;
    }


    public long getExp() {
        return exp;
    }

    public SimpleToken setExp(long exp) {
        this.exp = exp;
        return this;

    }

    public UserDetails getDetails() {
        return details;
    }

    public SimpleToken setDetails(UserDetails details) {
        this.details = details;
        return this;
    }

    public String getRia() {
        return ria;
    }

    public SimpleToken setRia(String ria) {
        this.ria = ria;
        return this;
    }

    /**
     * Equality and hash use only id, so tokens with the same id but different expiry or details
     * are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SimpleToken token = (SimpleToken) o;
        return id.equals(token.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    @Override
    public String toString() {
        return "SimpleToken{" +
                "id='" + id + '\'' +
                ", iss='" + iss + '\'' +
                ", iat=" + iat +
                ", exp=" + exp +
                ", ria='" + ria + '\'' +
                ", details=" + details +
                '}';
    }
}
