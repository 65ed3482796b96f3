/*
 * A position as the API takes it at LinkedIn registration (start as a Unix timestamp).
 */
package com.jaldarix.models.v2;

public class UserPositionAPI {

    private String title;
    private Long dateStart;
    private String company;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDateStart(Long dateStart) {
        this.dateStart = dateStart;
    }

    public void setCompany(String company) {
        this.company = company;
    }
}
