/*
 * STAND-IN for the LinkedIn mobile SDK (not served by any registry here): the permissions a
 * sign-in asks for.
 */
package com.linkedin.platform.utils;

public class Scope {

    public static class LIPermission {
        private final String name;

        LIPermission(String name) {
            this.name = name;
        }
    }

    public static final LIPermission R_BASICPROFILE = new LIPermission("r_basicprofile");
    public static final LIPermission R_EMAILADDRESS = new LIPermission("r_emailaddress");

    private final String scope;

    private Scope(String scope) {
        this.scope = scope;
    }

    public static Scope build(LIPermission... permissions) {
        StringBuilder sb = new StringBuilder();
        for (LIPermission p : permissions) {
            sb.append(sb.length() == 0 ? "" : " ").append(p.name);
        }
        return new Scope(sb.toString());
    }

    @Override
    public String toString() {
        return scope;
    }
}
