/*
 * One label of a sphere (a category a member belongs to).
 */
package com.jaldarix.models.v2;

public class SphereLabel {

    private Integer id;
    private String label;

    public Integer getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }
}
