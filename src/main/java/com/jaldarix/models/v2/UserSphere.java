/*
 * A user's membership of a sphere, with the label the user chose.
 */
package com.jaldarix.models.v2;

public class UserSphere {

    private Integer sphereId;
    private Integer labelId;

    public Integer getLabelId() {
        return labelId;
    }
}
