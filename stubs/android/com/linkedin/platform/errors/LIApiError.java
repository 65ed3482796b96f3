/*
 * STAND-IN for the LinkedIn mobile SDK: why a LinkedIn call failed.
 */
package com.linkedin.platform.errors;

public class LIApiError extends Exception {

    public LIApiError(String message) {
        super(message);
    }
}
