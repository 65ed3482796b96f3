/*
 * App-wide flags, and the base URLs of the servers the app talks to. The URLs are settings: each
 * is read from a system property and defaults to this machine.
 */
package com.jaldarix.sphere.vars;

public class GlobalVars {

    public static final boolean DISPLAY_SPLASHSCREEN_POWERED_BY_SPHERE = true;
    public static final boolean QR_CODE_ENABLED = false;
    public static final boolean REGISTER_FOCUS_FACEBOOK_CONNECT = false;

    // REST API of the backend
    public static String API_BASE_URL = System.getProperty("sphere.api.url", "http://localhost:8089/api");
    // Websocket of the backend (chat and notification events)
    public static String WS_BASE_URL = System.getProperty("sphere.ws.url", "ws://localhost:8090");
    // LinkedIn OAuth and profile API
    public static String LINKEDIN_BASE_URL = System.getProperty("linkedin.api.url", "http://localhost:8089/linkedin");
}
