// Stand-in for Firebase's RemoteMessage (no push server here): the data payload and the optional
// notification block (title, body) of one push.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> mData;
    private final Notification mNotification;

    // title and body both null means a data-only message without a notification block.
    public RemoteMessage(Map<String, String> data, String title, String body) {
        mData = data;
        mNotification = (title == null && body == null) ? null : new Notification(title, body);
    }

    public Map<String, String> getData() {
        return mData;
    }

    public Notification getNotification() {
        return mNotification;
    }

    public static class Notification {

        private final String mTitle;
        private final String mBody;

        Notification(String title, String body) {
            mTitle = title;
            mBody = body;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getBody() {
            return mBody;
        }
    }
}
