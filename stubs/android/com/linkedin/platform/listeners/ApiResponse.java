/*
 * STAND-IN for the LinkedIn mobile SDK: the body of an API answer.
 */
package com.linkedin.platform.listeners;

public class ApiResponse {

    private final String data;

    public ApiResponse(String data) {
        this.data = data;
    }

    public String getResponseDataAsString() {
        return data;
    }
}
