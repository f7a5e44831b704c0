package com.obrovio.webservice.rest;

/**
 * Error body of the REST services: {"code": int, "message": string, "messageKey": string}.
 */
public class RestServiceError {

    /**
     * The field names match the keys of the JSON error body.
     */
    int code;

    String message;

    /** Key of the error's text in the language files, for services that give one. */
    String messageKey;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getMessageKey() {
        return messageKey;
    }

    @Override
    public String toString() {
        // For example, "100102 Token expired"; a missing message prints as "null".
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

        /**
         * The number as it appears in the body's code field, for example 100102 for TokenExpired.
         */
        public int value;

        RestServiceErrorCode(int value) {
            this.value = value;
        }
    }
}
