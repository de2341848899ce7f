package com.lorveno.heimdall.core.jwt;

import com.lorveno.heimdall.core.details.UserDetails;
import com.lorveno.heimdall.core.token.SimpleToken;
import com.lorveno.heimdall.core.token.id.IdGenerator;

/**
 * JSON Web Token processor, mainly used to generate and analyze JWT
 *
 */
public interface JwtProcessor {

    /**
     * generate JWT
     *
     * @param userDetails userDetails to generate a jwt
     * @return jwt
     */
    String generate(UserDetails userDetails);

    /**
     * generate JWT
     *
     * @param username username to generate a jwt
     * @return jwt
     */
    String generate(String username);

    /**
     * generate JWT
     *
     * @param token Token object to generate a jwt
     * @return jwt
     */
    String generate(SimpleToken token);

    /**
     * verify JWT
     *
     * @param jwt jwt String
     * @return token object
     */
    SimpleToken verify(String jwt);

    /**
     * generate public key, not supported by default
     *
     * @return public key
     */
    default Object generatePublicKey() {
        // Implementations that have no public key inherit this. Callers must be ready for
        // UnsupportedOperationException unless the implementation in use overrides it.
        throw new UnsupportedOperationException("Not implemented yet");
    }

    /**
     * get current id generator
     *
     * @return JwtId generator instance
     */
    IdGenerator getIdGenerator();

    /**
     * set id generator
     *
     * @param idGenerator to set instance
     * @return JwtProcessor instance chain
     */
    JwtProcessor setIdGenerator(IdGenerator idGenerator);
}
