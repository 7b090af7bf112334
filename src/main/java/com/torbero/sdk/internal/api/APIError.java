package com.torbero.sdk.internal.api;

/**
 * A failed server call as the SDK reports it: the kind of failure, the HTTP status when the server
 * answered, and a message (the server's own when its error body could be read).
 */
public class APIError {

    public enum Error {
        NO_CONNECTION,
        HTTP_ERROR
    }

    private Error error;
    /**
     * Stays 0 until set; 0 is no HTTP status.
     */
    private int httpStatus;
    private String message;

    public Error getError() {
        return error;
    }

    public void setError(Error error) {
        this.error = error;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    public void setHttpStatus(int httpStatus) {
        this.httpStatus = httpStatus;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        // For example, "APIError HTTP_ERROR 404: Not found"; unset parts print as null or 0.
        return "APIError " + error + " " + httpStatus + ": " + message;
    }
}
