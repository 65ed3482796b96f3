/*
 * One LinkedIn position: title, start date and company.
 */
package com.jaldarix.models.v2;

/**
 * Gson fills this from one entry of the positions values in the LinkedIn profile JSON; the nested
 * classes mirror that JSON's startDate and company objects.
 */
public class LiValue {

    private String title;
    private StartDate startDate;
    private Company company;

    /**
     * The fields are boxed Integers, so a start date sent without a month gives null here, not 0.
     */
    public static class StartDate {
        private Integer year;
        private Integer month;

        public Integer getYear() {
            return year;
        }

        public Integer getMonth() {
            return month;
        }
    }

    public static class Company {
        private String name;

        public String getName() {
            return name;
        }
    }

    public String getTitle() {
        return title;
    }

    public StartDate getStartDate() {
        return startDate;
    }

    public Company getCompany() {
        return company;
    }
}
