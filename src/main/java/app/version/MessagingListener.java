/*
 * The target's role depends on the constructor: the no-argument form makes an empty HashSet that
 * LibraryVersionInfo reads as its registry, while the FirebaseMessaging form backs onSuccess.
 */
package app.version;

import callbacks.SuccessCallback;

import com.google.firebase.messaging.FirebaseMessaging;

import messaging.EventMetadataCallback;

import java.util.HashSet;

public final class MessagingListener implements SuccessCallback {
    public static volatile MessagingListener instance;
    public final Object target;

    public MessagingListener() {
        this.target = new HashSet();
    }

    @Override
    public final void onSuccess(Object obj) {
        FirebaseMessaging firebaseMessaging = (FirebaseMessaging) this.target;
        EventMetadataCallback subscriber = (EventMetadataCallback) obj;
        // A sync starts only when auto-init is on and the store has a next operation;
        // syncScheduled is read under the subscriber's lock so an already scheduled sync is not
        // scheduled again.
        if (firebaseMessaging.isAutoInitEnabled() && subscriber.store.nextOperation() != null) {
            boolean syncing;
            synchronized (subscriber) {
                syncing = subscriber.syncScheduled;
            }
            if (!syncing) {
                subscriber.scheduleSync(0L);
            }
        }
    }

    public MessagingListener(FirebaseMessaging firebaseMessaging) {
        this.target = firebaseMessaging;
    }
}
