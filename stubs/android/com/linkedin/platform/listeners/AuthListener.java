/*
 * STAND-IN for the LinkedIn mobile SDK: told how a sign-in through the LinkedIn app ended.
 */
package com.linkedin.platform.listeners;

import com.linkedin.platform.errors.LIAuthError;

public interface AuthListener {
    void onAuthSuccess();

    void onAuthError(LIAuthError error);
}
