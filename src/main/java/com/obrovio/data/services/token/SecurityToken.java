package com.obrovio.data.services.token;

/**
 * The session token given by the server at login; sent as it is in the SOAP SecurityToken header
 * and in the REST Authorization header, and replaced when a response carries a renewed one.
 */
public class SecurityToken {

    String mToken;

    public SecurityToken(String token) {
        this.mToken = token;
    }

    public String getToken() {
        return mToken;
    }

    /**
     * Replaces the value in place, so every holder of this object sees the renewed token.
     */
    public void setToken(String token) {
        this.mToken = token;
    }
}
