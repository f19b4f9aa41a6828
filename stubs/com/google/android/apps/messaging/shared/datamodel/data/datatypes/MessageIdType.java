// Stand-in for Google Messages' message id type (the app is not on these machines).
package com.google.android.apps.messaging.shared.datamodel.data.datatypes;

public class MessageIdType {
    private final String id;

    public MessageIdType(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
