/*
 * The positions block of a LinkedIn profile.
 */
package com.jaldarix.models.v2;

import java.util.List;

public class LiPositions {

    private List<LiValue> values;

    public List<LiValue> getValues() {
        return values;
    }
}
