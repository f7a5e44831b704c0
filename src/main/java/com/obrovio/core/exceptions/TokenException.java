package com.obrovio.core.exceptions;

/**
 * The session token could not be obtained or renewed (e.g. the stored credentials are rejected or
 * the SSO provider returns no token); the user has to log in again.
 */
public class TokenException extends Exception {

    /**
     * Only the message tells the cases apart; there is no error code.
     */
    public TokenException(String message) {
        super(message);
    }
}
