/*
 * Creates and checks RS256-signed JWTs carrying a JSON-serialized SimpleToken, following the same
 * generate and verify flow as the HMAC variant. Keys come from RSAKeyUtil.generateRSAKey on each
 * use: signing takes its private part, while verification and generatePublicKey take its public
 * JWK. A token therefore verifies only when those separate calls yield the same key pair. Library
 * failures are wrapped in the base exception together with their message.
 */
package com.lorveno.heimdall.plugins.jwt.processor;

import com.lorveno.heimdall.core.config.ConfigManager;
import com.lorveno.heimdall.core.config.HeimdallProperties;
import com.lorveno.heimdall.core.details.UserDetails;
import com.lorveno.heimdall.core.jwt.JwtProcessor;
import com.lorveno.heimdall.core.token.SimpleToken;
import com.lorveno.heimdall.core.token.id.IdGenerator;
import com.lorveno.heimdall.core.token.id.UUIDIdGenerator;
import com.lorveno.heimdall.plugins.jwt.exception.HeimdallExpiredJwtException;
import com.lorveno.heimdall.plugins.jwt.exception.HeimdallInvalidJwtException;
import com.lorveno.heimdall.plugins.jwt.exception.HeimdallJwtException;
import com.lorveno.heimdall.plugins.jwt.util.JacksonUtil;
import com.lorveno.heimdall.plugins.jwt.util.RSAKeyUtil;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.RSASSAVerifier;

import java.text.ParseException;

public class NimbusRSAJwtProcessor implements JwtProcessor {

    private IdGenerator idGenerator;

    public NimbusRSAJwtProcessor() {
        this.idGenerator = new UUIDIdGenerator();
    }

    public NimbusRSAJwtProcessor(IdGenerator idGenerator){
        // Runs the no-arg constructor first, then replaces its default UUID generator with the
        // given one.
        this();
        this.idGenerator = idGenerator;
    }

    public String generate(UserDetails userDetails) {
        HeimdallProperties config = ConfigManager.getConfig();
        // Same assembly as the HMAC path: a generated id, the configured issuer and timeout, then
        // JSON.
        SimpleToken token = SimpleToken.build(idGenerator.generate(),config.getToken().getIss(),config.getToken().getTimeout(),userDetails);
        return generate(JacksonUtil.toJson(token));
    }

    public String generate(String payloadStr) {
        try {
            // The header fixes RS256 and typ JWT; the payload string is signed unchanged.
            JWSHeader jwsHeader = new JWSHeader.Builder(JWSAlgorithm.RS256).type(JOSEObjectType.JWT).build();
            Payload payload = new Payload(payloadStr);
            JWSObject jwsObject = new JWSObject(jwsHeader,payload);
            JWSSigner jwsSigner = new RSASSASigner(RSAKeyUtil.generateRSAKey());
            jwsObject.sign(jwsSigner);
            return jwsObject.serialize();
        } catch (JOSEException e) {
            throw new HeimdallJwtException(e.getMessage(),e);
        }
    }

    public String generate(SimpleToken token) {
        return generate(JacksonUtil.toJson(token));
    }

    public SimpleToken verify(String tokenStr) {
        try {
            // Unlike the HMAC verify, there is no blank check here; a parse failure surfaces as
            // the base exception through the catch.
            JWSObject jwsObject = JWSObject.parse(tokenStr);
            JWSVerifier jwsVerifier = new RSASSAVerifier(RSAKeyUtil.generateRSAKey().toPublicJWK());
            if(!jwsObject.verify(jwsVerifier)){
                throw new HeimdallInvalidJwtException();
            }
            String payload = jwsObject.getPayload().toString();
            SimpleToken payloadDto = JacksonUtil.toObject(payload,SimpleToken.class);
            // Expiry is compared with System.currentTimeMillis, so exp is read as epoch
            // milliseconds; a token whose exp equals the current instant still passes.
            if (payloadDto.getExp() < System.currentTimeMillis()) {
                throw new HeimdallExpiredJwtException();
            }
            return payloadDto;
        } catch (JOSEException | ParseException e) {
            throw new HeimdallJwtException(e.getMessage(),e);
        }
    }

    /**
     * Returns the public JWK of the key pair from RSAKeyUtil, typed as Object.
     */
    public Object generatePublicKey(){
        return RSAKeyUtil.generateRSAKey().toPublicJWK();
    }

    public IdGenerator getIdGenerator() {
        return idGenerator;
    }

    @Override
    public NimbusRSAJwtProcessor setIdGenerator(IdGenerator idGenerator) {
        this.idGenerator = idGenerator;
        return this;
    }
}
