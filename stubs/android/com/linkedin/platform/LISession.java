/*
 * STAND-IN for the LinkedIn mobile SDK: the current LinkedIn session.
 */
package com.linkedin.platform;

public class LISession {

    private AccessToken accessToken;

    public AccessToken getAccessToken() {
        return accessToken;
    }

    void setAccessToken(AccessToken accessToken) {
        this.accessToken = accessToken;
    }
}
