/*
 * Checks JWT login through the authentication manager with the HMAC processor, and tests the RSA
 * processor on its own. The JWT type and an HMAC secret are set on the shared configuration before
 * each test. Without the white list a JWT is accepted from its signature and claims alone and
 * nothing is stored. With the white list tokens are stored, so logout and kicks can revoke them.
 * Refusals come as invalid for a bad signature or wrong secret, and as expired for a past exp.
 */
package com.lorveno.heimdall.plugins.jwt.processor;

import static com.lorveno.heimdall.TestSupport.ALICE;
import static com.lorveno.heimdall.TestSupport.BOB;
import static com.lorveno.heimdall.TestSupport.bind;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.lorveno.heimdall.TestSupport;
import com.lorveno.heimdall.core.config.HeimdallProperties;
import com.lorveno.heimdall.core.config.options.TokenTypeOptions;
import com.lorveno.heimdall.core.exception.HeimdallUnauthenticatedException;
import com.lorveno.heimdall.core.manager.HeimdallAuthenticationManager;
import com.lorveno.heimdall.core.token.SimpleToken;
import com.lorveno.heimdall.plugins.jwt.exception.HeimdallExpiredJwtException;
import com.lorveno.heimdall.plugins.jwt.exception.HeimdallInvalidJwtException;
import com.nimbusds.jose.jwk.RSAKey;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.context.request.RequestContextHolder;

class JwtProcessorTest {

    private HeimdallProperties config;
    private HeimdallAuthenticationManager manager;

    @BeforeEach
    void setUp() {
        config = TestSupport.resetConfig();
        config.getToken().setType(TokenTypeOptions.JWT);
        config.getJwt().setSecret("a secret of the test");
        // jwtProcessor returns the manager, so the processor is attached and the manager kept in
        // one expression.
        manager = TestSupport.sessionManager().jwtProcessor(new NimbusHMACJwtProcessor());
    }

    @AfterEach
    void tearDown() {
        RequestContextHolder.resetRequestAttributes();
    }

    @Test
    void hmacLoginReturnsAJwtThatTheNextRequestIsRecognisedBy() {
        MockHttpServletResponse response = bind(null);
        String jwt = manager.login(ALICE);
        // A compact JWS has three dot-separated parts: header, payload and signature.
        assertThat(jwt.split("\\.")).hasSize(3);
        // No cookie is written in JWT mode; the caller gets the token from the return value.
        assertThat(response.getHeader("Set-Cookie")).isNull();

        bind(jwt);
        SimpleToken token = manager.getCurrentToken(true);
        assertThat(token.getDetails()).isEqualTo(ALICE);
        assertThat(token.getIss()).isEqualTo("heimdall");
        // The token was recognised without being stored, since the white list is not switched on
        // here.
        assertThat(manager.getTokenStore().getActiveTokens()).isEmpty();
    }

    @Test
    void tamperedOrExpiredOrForeignJwtIsRefused() {
        bind(null);
        String jwt = manager.login(ALICE);
        String[] parts = jwt.split("\\.");
        // The principal is rewritten in the decoded payload and re-encoded without padding, while
        // the old signature is kept, so the signature no longer matches.
        String payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)
                .replace("alice", "admin");
        String tampered = parts[0] + "." + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + "." + parts[2];
        bind(tampered);
        assertThatThrownBy(() -> manager.getCurrentToken(true)).isInstanceOf(HeimdallInvalidJwtException.class);

        // A negative lifetime gives a properly signed JWT whose exp is already past, so it fails
        // as expired rather than invalid.
        bind(manager.login(ALICE, Duration.ofSeconds(-5)));
        assertThatThrownBy(() -> manager.getCurrentToken(true)).isInstanceOf(HeimdallExpiredJwtException.class);

        // The untampered JWT now fails because it was signed with the previous secret.
        config.getJwt().setSecret("another secret");
        bind(jwt);
        assertThatThrownBy(() -> manager.getCurrentToken(true)).isInstanceOf(HeimdallInvalidJwtException.class);

        // With no secret set after either reset, a token generated by one processor is expected to
        // be refused by a fresh one.
        TestSupport.resetConfig();
        String unsetSecret = new NimbusHMACJwtProcessor().generate(ALICE);
        TestSupport.resetConfig();
        assertThatThrownBy(() -> new NimbusHMACJwtProcessor().verify(unsetSecret)).isInstanceOf(HeimdallInvalidJwtException.class);
    }

    @Test
    void whiteListKeepsTokensSoLogoutAndKicksWork() {
        // The white list keeps generated tokens in the store, so they can be listed and revoked.
        config.getJwt().setWhiteList(true);
        config.getToken().setMaximumTokens(5);
        bind(null);
        String first = manager.login(ALICE);
        String second = manager.login(ALICE);
        String bobs = manager.login(BOB);
        assertThat(manager.getActiveTokens()).hasSize(3);

        bind(first);
        assertThat(manager.getCurrentUser(true)).isEqualTo(ALICE);
        assertThat(manager.logout()).isNotNull();
        // After logout the JWT is still correctly signed, but it is refused because it is no
        // longer stored.
        assertThatThrownBy(() -> manager.getCurrentToken(true)).isInstanceOf(HeimdallUnauthenticatedException.class);

        bind(bobs);
        manager.kickToken(manager.getCurrentToken(true).getId());
        assertThat(manager.getCurrentToken(false)).isNull();

        // First was logged out, so only second is left to kick for alice.
        assertThat(manager.kickPrincipalTokens(ALICE)).isEqualTo(1);
        bind(second);
        assertThat(manager.isAuthenticated(false)).isFalse();
    }

    @Test
    void rsaSignsAndVerifiesWithOneKeyAndPublishesOnlyItsPublicPart() {
        NimbusRSAJwtProcessor processor = new NimbusRSAJwtProcessor();
        String jwt = processor.generate(BOB);
        // A separate processor instance verifies this token, so both instances are expected to
        // share one key pair.
        SimpleToken token = new NimbusRSAJwtProcessor().verify(jwt);
        assertThat(token.getDetails()).isEqualTo(BOB);
        assertThat(token.hasExpired()).isFalse();

        // The published key holds only the public half, which can verify signatures but not create
        // them.
        RSAKey publicKey = (RSAKey) processor.generatePublicKey();
        assertThat(publicKey.isPrivate()).isFalse();

        // Replacing the last four characters corrupts the signature.
        assertThatThrownBy(() -> processor.verify(jwt.substring(0, jwt.length() - 4) + "AAAA"))
                .isInstanceOf(HeimdallInvalidJwtException.class);
        // A token built with -5 seconds is already expired when signed.
        String expired = processor.generate(SimpleToken.build("id", -5, BOB));
        assertThatThrownBy(() -> processor.verify(expired)).isInstanceOf(HeimdallExpiredJwtException.class);
    }
}
