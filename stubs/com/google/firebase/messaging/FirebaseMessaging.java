// Stand-in for Firebase Cloud Messaging's client: FCM's server is not on these machines.
// The registration token is made here, at random, and kept for the process.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    private final String token = UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<String> getToken() {
        // Complete at once here; Firebase's Task completes after it hears from FCM.
        return Tasks.forResult(token);
    }
}
