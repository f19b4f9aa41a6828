// Stand-in for AOSP Messaging's background action base class (the app is not on these machines).
package com.android.messaging.datamodel.action;

public abstract class Action {
    protected abstract Object executeAction();
}
