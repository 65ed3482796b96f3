/*
 * STAND-IN for the LinkedIn mobile SDK: a LinkedIn access token.
 */
package com.linkedin.platform;

public class AccessToken {

    private final String value;

    AccessToken(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
