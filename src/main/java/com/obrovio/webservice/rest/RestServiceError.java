package com.obrovio.webservice.rest;

/**
 * Error body of the REST services: {"code": int, "message": string}.
 */
public class RestServiceError {

    int code;

    String message;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return code + " " + message;
    }

    /**
     * Codes of the error body. The token codes are those the SOAP faults use for the same errors.
     */
    public enum RestServiceErrorCode {
        TokenError(100101),                 // General key authorization error
        TokenExpired(100102),               // Expired key authorization
        TokenNotIndicated(100103),          // Security token not indicated
        UserPaswordBadFormat(30008),        // New password does not meet the format rules
        UserPasswordUsedPassword(30009),    // New password was used before
        UserPasswordForbiddenWord(30010);   // New password contains a forbidden word

        public int value;

        RestServiceErrorCode(int value) {
            this.value = value;
        }
    }
}
