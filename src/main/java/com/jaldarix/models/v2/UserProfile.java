/*
 * A sphere member as lists show it.
 */
package com.jaldarix.models.v2;

public class UserProfile {

    private Integer id;
    private String firstname;
    private String lastname;
    private String job;
    private String jobSociety;

    /**
     * Built the same way as UserInfos.getFullname; SwipeSearchAdapter both shows this text and
     * searches it.
     */
    public String getFullname() {
        return firstname + " " + lastname;
    }

    public String getJob() {
        return job;
    }

    public String getJobSociety() {
        return jobSociety;
    }
}
