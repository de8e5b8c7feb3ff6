package com.google.firebase.inappmessaging.model;

/** Stand-in for Firebase In-App Messaging's action model: the link behind a message's button. */
public class Action {
    private final String actionUrl;

    public Action(String actionUrl) {
        this.actionUrl = actionUrl;
    }

    public String getActionUrl() {
        return actionUrl;
    }
}
