package com.google.firebase.inappmessaging;

import com.google.firebase.inappmessaging.model.Action;
import com.google.firebase.inappmessaging.model.InAppMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Firebase In-App Messaging, Google's service, which can't be had here. It keeps the
 * click listeners; the message display (the host) reports a click through messageClicked.
 */
public class FirebaseInAppMessaging {
    private static final FirebaseInAppMessaging INSTANCE = new FirebaseInAppMessaging();
    private final List<FirebaseInAppMessagingClickListener> clickListeners = new ArrayList<>();
    private boolean messagesSuppressed;

    public static FirebaseInAppMessaging getInstance() {
        return INSTANCE;
    }

    public void setMessagesSuppressed(Boolean suppressed) {
        messagesSuppressed = suppressed;
    }

    public void addClickListener(FirebaseInAppMessagingClickListener listener) {
        clickListeners.add(listener);
    }

    /** Called by the message display when the user taps an action of a shown message. */
    public void messageClicked(InAppMessage message, Action action) {
        if (messagesSuppressed) {
            return;
        }
        for (FirebaseInAppMessagingClickListener listener : new ArrayList<>(clickListeners)) {
            listener.messageClicked(message, action);
        }
    }
}
