/*
 * Hands each outgoing request a fresh sequential id and puts it on a RequestQueue, returning the
 * request's Task so callers can wait on the reply. One instance per process is created lazily with
 * the application context and a one-thread scheduler. The static accessors give package code that
 * context and scheduler. The queue object is swapped for a new one whenever it refuses a request.
 */
package messenger;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.util.concurrent.NamedThreadFactory;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public final class MessengerIpcClient {
    private static MessengerIpcClient instance;

    private final Context appContext;
    private final ScheduledExecutorService scheduler;
    private RequestQueue requestQueue = new RequestQueue(this, null);
    /**
     * Ids start at 1 and grow by one per request; past Integer.MAX_VALUE the int wraps to negative
     * values.
     */
    private int nextMessageId = 1;
    
    MessengerIpcClient(Context context, ScheduledExecutorService sch) {
        scheduler = sch;
        // Only the application context is kept, so the singleton does not hold on to the caller's
        // activity.
        appContext = context.getApplicationContext();
    }

    static Context getAppContext(MessengerIpcClient client) {
        return client.appContext;
    }

    static ScheduledExecutorService getScheduler(MessengerIpcClient client) {
        return client.scheduler;
    }

    public final Task<Void> sendVoid(int type, Bundle bundle) {
        return send(new VoidRequest(nextMessageId(), 2, bundle));
    }

    public final Task<Bundle> sendForBundle(int type, Bundle bundle) {
        return this.send(new BundleRequest(nextMessageId(), 1, bundle));
    }

    public static synchronized MessengerIpcClient getInstance(Context context) {
        if (instance == null) {
            // One named worker thread; the unconfigurable wrapper stops callers from casting the
            // executor back and resizing the pool.
            instance = new MessengerIpcClient(context, Executors.unconfigurableScheduledExecutorService(Executors.newScheduledThreadPool(1, new NamedThreadFactory("MessengerIpcClient"))));
        }
        return instance;
    }

    private final synchronized int nextMessageId() {
        return this.nextMessageId++;
    }

    /**
     * Synchronized on the same client as nextMessageId, so replacing the queue and adding to it
     * can't interleave with another send.
     */
    private final synchronized <T> Task<T> send(Request<T> request) {
        if (Log.isLoggable("MessengerIpcClient", Log.DEBUG)) {
            Log.d("MessengerIpcClient", "Queueing " + request);
        }
        // The current queue refuses new requests once it is shutting down; start a fresh one.
        if (!this.requestQueue.add(request)) {
            this.requestQueue = new RequestQueue(this, null);
            this.requestQueue.add(request);
        }
        return request.completionSource.getTask();
    }

}
