/*
 * Creates and checks HS256-signed JWTs whose payload is a JSON-serialized SimpleToken.
 * generate(UserDetails) builds the SimpleToken from a fresh id plus the configured issuer and
 * timeout, turns it into JSON and passes it to generate(String), which signs it;
 * generate(SimpleToken) takes the same last step. verify reverses this: it parses the token,
 * checks the signature, deserializes the payload, then rejects expired tokens. Signing and
 * verifying both derive the HMAC key from the configured secret through Md5Util on every call, so
 * they agree only while that secret stays the same between issuing and checking.
 */
package com.lorveno.heimdall.plugins.jwt.processor;

import com.lorveno.heimdall.core.config.ConfigManager;
import com.lorveno.heimdall.core.config.HeimdallProperties;
import com.lorveno.heimdall.core.details.UserDetails;
import com.lorveno.heimdall.core.jwt.JwtProcessor;
import com.lorveno.heimdall.core.token.SimpleToken;
import com.lorveno.heimdall.core.token.id.IdGenerator;
import com.lorveno.heimdall.core.token.id.UUIDIdGenerator;
import com.lorveno.heimdall.core.utils.StrUtils;
import com.lorveno.heimdall.core.utils.crypto.Md5Util;
import com.lorveno.heimdall.plugins.jwt.exception.HeimdallExpiredJwtException;
import com.lorveno.heimdall.plugins.jwt.exception.HeimdallInvalidJwtException;
import com.lorveno.heimdall.plugins.jwt.exception.HeimdallJwtException;
import com.lorveno.heimdall.plugins.jwt.util.JacksonUtil;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jose.crypto.MACVerifier;

import java.text.ParseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NimbusHMACJwtProcessor implements JwtProcessor {

    private static final Logger log = LoggerFactory.getLogger(NimbusHMACJwtProcessor.class);

    private IdGenerator idGenerator;

    public NimbusHMACJwtProcessor(){
        this.idGenerator = new UUIDIdGenerator();
    }

    public NimbusHMACJwtProcessor(IdGenerator idGenerator){
        this.idGenerator = idGenerator;
    }

    public String generate(UserDetails userDetails) {
        HeimdallProperties config = ConfigManager.getConfig();
        // Config is read on each call, so a change to issuer or timeout applies to the next token
        // generated.
        SimpleToken token = SimpleToken.build(idGenerator.generate(),config.getToken().getIss(),config.getToken().getTimeout(),userDetails);
        log.debug("[generate]::userDetails = [{}],token = [{}]",userDetails,token);
        return generate(JacksonUtil.toJson(token));
    }

    public SimpleToken verify(String token) {

        // Blank input is rejected before parsing with the base exception, not the invalid one.
        if(StrUtils.isBlank(token)){
            throw new HeimdallJwtException("token can not be null");
        }

        HeimdallProperties config = ConfigManager.getConfig();
        try {
            log.debug("[verify]::token = [{}]",token);
            JWSObject jwsObject = JWSObject.parse(token);
            JWSVerifier jwsVerifier = new MACVerifier(Md5Util.encrypt(config.getJwt().getSecret()));

            // The signature is checked before the payload is deserialized, so tampered content is
            // never turned into a SimpleToken.
            if(!jwsObject.verify(jwsVerifier)){
                // Thrown inside the try but not matched by the catch, so it propagates unchanged.
                throw new HeimdallInvalidJwtException();
            }
            String payload = jwsObject.getPayload().toString();
            SimpleToken payloadDto = JacksonUtil.toObject(payload,SimpleToken.class);
            if (payloadDto.hasExpired()) {
                throw new HeimdallExpiredJwtException();
            }
            log.debug("[verify]::token = [{}],payload = [{}]",token,payload);
            return payloadDto;
        } catch (ParseException | JOSEException e) {
            throw new HeimdallInvalidJwtException();
        }

    }

    public String generate(String payloadStr) {

        try {
            log.debug("[generate]::payloadStr = [{}]",payloadStr);
            // The header fixes HS256 and typ JWT; the payload string is signed as given, without
            // validation.
            JWSHeader jwsHeader = new JWSHeader.Builder(JWSAlgorithm.HS256).type(JOSEObjectType.JWT).build();
            Payload payload = new Payload(payloadStr);
            JWSObject jwsObject = new JWSObject(jwsHeader,payload);

            HeimdallProperties config = ConfigManager.getConfig();
            JWSSigner jwsSigner = new MACSigner(Md5Util.encrypt(config.getJwt().getSecret()));
            jwsObject.sign(jwsSigner);
            log.debug("[generate]::payloadStr = [{}],jwtString = [{}]",payloadStr,jwsObject.serialize());
            return jwsObject.serialize();
        } catch (JOSEException e) {
            throw new HeimdallJwtException("Token generate failed",e);
        }
    }

    /**
     * Skips id generation: the caller's token, including its id and expiry, is signed as it is.
     */
    public String generate(SimpleToken token) {
        return generate(JacksonUtil.toJson(token));
    }

    public IdGenerator getIdGenerator() {
        return idGenerator;
    }
    @Override
    public NimbusHMACJwtProcessor setIdGenerator(IdGenerator idGenerator) {
        this.idGenerator = idGenerator;
        return this;
    }
}
