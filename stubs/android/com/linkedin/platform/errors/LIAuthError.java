/*
 * STAND-IN for the LinkedIn mobile SDK: why a LinkedIn call failed.
 */
package com.linkedin.platform.errors;

public class LIAuthError extends Exception {

    public LIAuthError(String message) {
        super(message);
    }
}
