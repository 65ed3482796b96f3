/*
 * A sphere with its members, the labels a member chooses among, and the user's own choice.
 */
package com.jaldarix.models.v2;

import java.util.ArrayList;
import java.util.List;

public class Sphere {

    private Integer id;
    private String name;
    private String type;
    /**
     * Starts empty, so a sphere that Gson parses without a members key still gives a size of 0 to
     * the screens that count members.
     */
    private List<UserProfile> members = new ArrayList<>();
    private List<SphereLabel> sphereLabels = new ArrayList<>();
    /**
     * Stays null until the server sends it or setUserSphere stores one.
     */
    private UserSphere userSphere;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public List<UserProfile> getMembers() {
        return members;
    }

    public List<SphereLabel> getSphereLabels() {
        return sphereLabels;
    }

    public UserSphere getUserSphere() {
        return userSphere;
    }

    public void setUserSphere(UserSphere userSphere) {
        this.userSphere = userSphere;
    }
}
