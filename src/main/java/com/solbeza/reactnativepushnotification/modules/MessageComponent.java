/*
 * Holds one message's text and activity id, with deleted and edited flags that start as false.
 */
package com.solbeza.reactnativepushnotification.modules;

class MessageComponent {
    public String activityId;
    public String message;
    public boolean isDeleted;
    public boolean isEdited;

    public MessageComponent(String activityId, String message) {
        this.activityId = activityId;
        this.message = message;
        this.isDeleted = false;
        this.isEdited = false;
    }
}
