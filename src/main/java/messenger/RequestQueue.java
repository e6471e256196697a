/*
 * Runs a state machine guarded by the object's monitor, going from NEW through BINDING and
 * CONNECTED to SHUT_DOWN. add records a request as pending and unsent, schedules its 30-second
 * time-out, and then starts the bind or sends. Requests wait in unsent until onServiceConnected
 * supplies a Messenger, then go out as Messages whose arg1 is the request ID. Replies arrive on
 * the reply looper and are matched back by that ID. Replies, time-outs and failures all remove
 * requests from pending, and each path ends in shutDownWhenIdle.
 */
package messenger;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.SparseArray;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

// Binds to Play services' messaging service, sends it the requests and hands each reply to its request.
// Once nothing is pending it unbinds and refuses new requests: the client then starts a fresh queue.
final class RequestQueue implements ServiceConnection {
    /**
     * States only move forward, and SHUT_DOWN is final: after it, add returns false.
     */
    private static final int NEW = 0, BINDING = 1, CONNECTED = 2, SHUT_DOWN = 3;
    private static final long TIMEOUT_SECONDS = 30;

    private final MessengerIpcClient client;
    private final Messenger replyMessenger;
    /**
     * unsent keeps arrival order for requests not yet sent, while pending keys every unanswered
     * request by ID, sent or not, so anything in unsent is also in pending.
     */
    private final Queue<Request<?>> unsent = new ArrayDeque<>();
    private final SparseArray<Request<?>> pending = new SparseArray<>();
    /**
     * Set only on connection, so it is non-null whenever state is CONNECTED, which sendUnsent
     * relies on.
     */
    private Messenger service;
    private int state = NEW;

    // Replies are handled on the given looper, the main looper when it is null
    RequestQueue(MessengerIpcClient client, Looper replyLooper) {
        this.client = client;
        // onReply runs on this handler's looper, and returning true from it marks every message
        // handled.
        replyMessenger = new Messenger(new Handler(replyLooper != null ? replyLooper : Looper.getMainLooper(), this::onReply));
    }

    synchronized boolean add(Request<?> request) {
        if (state == SHUT_DOWN) {
            return false;
        }
        // A duplicate ID replaces the earlier entry, so a reply with that ID goes to the newer
        // request and the earlier one no longer times out.
        pending.put(request.id, request);
        unsent.add(request);
        // The time-out is scheduled before any bind, so even a request that is never sent fails
        // after 30 seconds; timeOut takes the lock when it runs.
        MessengerIpcClient.getScheduler(client).schedule(() -> timeOut(request), TIMEOUT_SECONDS, TimeUnit.SECONDS);
        if (state == NEW) {
            state = BINDING;
            // The intent is made explicit by naming the Play services package; the service is
            // bound here, not started.
            Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER").setPackage("com.google.android.gms");
            // If the bind fails, failAll fails the request just added and the empty pending list
            // ends the queue. add still returns true because the request was taken and its Task
            // carries the error.
            if (!MessengerIpcClient.getAppContext(client).bindService(intent, this, Context.BIND_AUTO_CREATE)) {
                failAll("Unable to bind to the messaging service");
            }
        } else if (state == CONNECTED) {
            // In CONNECTED the new request goes out at once; in BINDING it waits for
            // onServiceConnected.
            sendUnsent();
        }
        return true;
    }

    @Override
    public synchronized void onServiceConnected(ComponentName name, IBinder binder) {
        // A connection that arrives after shut-down, or a repeated callback, is ignored, so only
        // the first connection made while binding is used.
        if (state != BINDING) {
            return;
        }
        if (binder == null) {
            failAll("No messaging service");
            return;
        }
        service = new Messenger(binder);
        state = CONNECTED;
        sendUnsent();
    }

    @Override
    public synchronized void onServiceDisconnected(ComponentName name) {
        // Fails every pending request, which empties pending and so unbinds and shuts down; later
        // requests need a new queue.
        failAll("Connection to the messaging service lost");
    }

    /**
     * Runs with the lock held and only in CONNECTED. Sent requests leave unsent but stay in
     * pending until they are answered or time out.
     */
    private void sendUnsent() {
        while (!unsent.isEmpty()) {
            Request<?> request = unsent.poll();
            // what selects the service operation and arg1 carries the request ID, which the reply
            // echoes so onReply can find the request.
            Message message = Message.obtain(null, request.what, request.id, 0);
            message.setData(request.data);
            message.replyTo = replyMessenger;
            try {
                service.send(message);
            } catch (RemoteException e) {
                // A failed send fails every request, including those already sent, and clears the
                // rest of unsent.
                failAll("Messaging service is gone");
                return;
            }
        }
    }

    private synchronized boolean onReply(Message message) {
        // A reply with an unknown ID, e.g. one that already timed out, is dropped.
        Request<?> request = pending.get(message.arg1);
        if (request != null) {
            pending.remove(message.arg1);
            request.onReply(message.getData());
            // The answered request may have been the last one, in which case the queue unbinds.
            shutDownWhenIdle();
        }
        return true;
    }

    private synchronized void timeOut(Request<?> request) {
        // The identity check makes the time-out do nothing once the request has been answered or
        // failed.
        if (pending.get(request.id) == request) {
            pending.remove(request.id);
            // Also dropped from unsent in case it was never sent, so it cannot go out after
            // failing.
            unsent.remove(request);
            request.fail(new IOException("Timed out"));
            shutDownWhenIdle();
        }
    }

    /**
     * Every path that gives up on the connection calls this with the lock held; each Task fails
     * with an IOException carrying the reason.
     */
    private void failAll(String reason) {
        for (int i = 0; i < pending.size(); i++) {
            pending.valueAt(i).fail(new IOException(reason));
        }
        pending.clear();
        unsent.clear();
        shutDownWhenIdle();
    }

    private void shutDownWhenIdle() {
        // Nothing happens while requests remain pending or once the queue is shut down, so unbind
        // runs at most once.
        if (pending.size() > 0 || state == SHUT_DOWN) {
            return;
        }
        // A queue that never left NEW never called bindService, so it has nothing to unbind.
        if (state != NEW) {
            MessengerIpcClient.getAppContext(client).unbindService(this);
        }
        state = SHUT_DOWN;
    }
}
