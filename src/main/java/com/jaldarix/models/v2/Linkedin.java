/*
 * A LinkedIn profile, in the JSON form of LinkedIn's people API; the web sign-in adds its access token.
 */
package com.jaldarix.models.v2;

import java.util.List;

/**
 * Gson fills each field from the key of the same name in the profile JSON, so renaming a field
 * stops it from being read. accessToken is not part of LinkedIn's answer; it is the key
 * LinkedinConnectWebActivity adds before handing the JSON on.
 */
public class Linkedin {

    private String id;
    private String accessToken;
    private String emailAddress;
    private String firstName;
    private String lastName;
    private String headline;
    private String summary;
    private String publicProfileUrl;
    private String pictureUrl;
    /**
     * Holds the list form of the picture under "values", next to the single pictureUrl; either one
     * stays null when its key is absent.
     */
    private PictureUrls pictureUrls;
    private LiPositions positions;

    public static class PictureUrls {
        private List<String> values;

        public List<String> getValues() {
            return values;
        }
    }

    public String getId() {
        return id;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getHeadline() {
        return headline;
    }

    public String getSummary() {
        return summary;
    }

    public String getPublicProfileUrl() {
        return publicProfileUrl;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public PictureUrls getPictureUrls() {
        return pictureUrls;
    }

    public LiPositions getPositions() {
        return positions;
    }
}
