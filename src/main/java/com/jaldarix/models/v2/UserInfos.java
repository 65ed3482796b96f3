/*
 * A user's profile fields.
 */
package com.jaldarix.models.v2;

public class UserInfos {

    private String firstname;
    private String lastname;
    private String email;
    private String job;
    private String jobSociety;
    private String resume;
    private String profilPicture;

    public String getFirstname() {
        return firstname;
    }

    /**
     * Joins the two parts with one space and no trimming: "Ada" and "Lovelace" give "Ada
     * Lovelace", and an empty part leaves a lone space at one end.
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

    public String getResume() {
        return resume;
    }

    public String getProfilPicture() {
        return profilPicture;
    }
}
