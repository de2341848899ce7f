package com.lorveno.heimdall.core.details;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The authenticated user: the app it belongs to and its id in that app.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class UserDetails implements Serializable {

    private static final long serialVersionUID = 4726340615983421457L;

    /**
     * The app the user belongs to
     */
    private String appId;

    /**
     * The user's id in the app
     */
    private String userId;

    /**
     * The principal keys a user's tokens and authorities: appId and userId joined by ':'.
     *
     * @return the principal
     */
    public String getPrincipal() {
        // A null field becomes the text "null": appId "a" with userId null gives "a:null".
        return appId + ":" + userId;
    }
}
