/*
 * A signed-in user as the API returns it: its id and profile.
 */
package com.jaldarix.models.v2;

public class User {

    private Integer id;
    private UserInfos userInfos;

    public Integer getId() {
        return id;
    }

    public UserInfos getUserInfos() {
        return userInfos;
    }
}
