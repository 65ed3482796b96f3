/*
 * A notification of the signed-in user: its type code, its status and its text.
 */
package com.jaldarix.models.v2;

public class Notification {

    private Integer id;
    private String message;
    /**
     * Kept as the server's text; the adapter shows it as is, with no date parsing.
     */
    private String createdAt;
    /**
     * Wraps an object of the JSON, of which only the code string is read.
     */
    private NotificationType notificationType;
    /**
     * ListNotificationsAdapter bolds a row when this status's name is "STATUS_NEW", so each
     * notification needs a status with a name.
     */
    private Status status;

    public static class NotificationType {
        private String code;

        public String getCode() {
            return code;
        }
    }

    public static class Status {
        private String name;

        public String getName() {
            return name;
        }
    }

    public String getMessage() {
        return message;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public NotificationType getNotificationType() {
        return notificationType;
    }

    public Status getStatus() {
        return status;
    }
}
