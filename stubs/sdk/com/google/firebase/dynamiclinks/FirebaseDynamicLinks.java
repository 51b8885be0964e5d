package com.google.firebase.dynamiclinks;

/**
 * Stand-in for Firebase Dynamic Links' FirebaseDynamicLinks, written from this app's calls: hands
 * out link builders; the links are composed locally, with no request to a link service.
 */
public class FirebaseDynamicLinks {

    private static final FirebaseDynamicLinks instance = new FirebaseDynamicLinks();

    public static FirebaseDynamicLinks getInstance() {
        return instance;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder();
    }
}
