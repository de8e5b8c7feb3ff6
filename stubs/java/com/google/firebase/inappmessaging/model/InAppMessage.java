package com.google.firebase.inappmessaging.model;

/** Stand-in for Firebase In-App Messaging's message model: a shown message. */
public class InAppMessage {
}
