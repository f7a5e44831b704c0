/*
 * Checked exception for failed REST calls that carries an HTTP status code, a parsed error body,
 * or both.
 */
package com.obrovio.webservice.rest;

public class RestException extends Exception {

    /**
     * Stays 0 when only the error response is given.
     */
    int mHttpCode;

    RestServiceError mErrorResponse;

    public RestException(int code){
        mHttpCode = code;
    }

    public RestException(RestServiceError errorResponse){
        mErrorResponse = errorResponse;
    }

    public RestException(int code , RestServiceError errorResponse){
        mHttpCode = code;
        mErrorResponse = errorResponse;
    }

    public RestServiceError getErrorResponse() {
        return mErrorResponse;
    }

    public void setErrorResponse(RestServiceError errorResponse) {
        mErrorResponse = errorResponse;
    }

    public int getHttpCode() {
        return mHttpCode;
    }

    /**
     * Example: new RestException(404) prints "Code: 404 Response: " with nothing after it, because
     * a null error response prints as empty.
     */
    @Override
    public String toString() {

        StringBuilder builder = new StringBuilder();
        builder.append("Code: ").append(mHttpCode);
        builder.append(" Response: ").append(mErrorResponse!=null? mErrorResponse.toString() : "");

        return builder.toString();
    }
}
