/*
 * An API failure as the callbacks see it: the server's error text, or the transport's message.
 */
package com.jaldarix.API;

public class RestError {

    private String error;

    public RestError(String error) {
        this.error = error;
    }

    public String getMessage() {
        return error;
    }
}
