/*
 * The answer to a sign-in: the user, whether this sign-in created the account, and its token.
 */
package com.jaldarix.models.v2;

public class Connect {

    private User user;
    private Boolean register;
    private String token;

    public User getUser() {
        return user;
    }

    public Boolean getRegister() {
        return register;
    }

    public String getToken() {
        return token;
    }
}
