/*
 * Base type for requests that RequestQueue sends. Each carries the message code, the ID replies
 * are matched on, the payload, and a TaskCompletionSource that subclasses complete from onReply.
 */
package messenger;

import android.os.Bundle;

import com.google.android.gms.tasks.TaskCompletionSource;

// One request to the messaging service; its Task completes with the reply or fails
abstract class Request<T> {
    final int id;
    final int what;
    final Bundle data;
    final TaskCompletionSource<T> completionSource = new TaskCompletionSource<>();

    Request(int id, int what, Bundle data) {
        this.id = id;
        this.what = what;
        this.data = data;
    }

    abstract void onReply(Bundle reply);

    /**
     * trySetResult and trySetException ignore every call after the first, so a late reply after a
     * time-out, or a time-out after a reply, cannot complete the Task twice.
     */
    final void finish(T result) {
        completionSource.trySetResult(result);
    }

    final void fail(Exception e) {
        completionSource.trySetException(e);
    }

    @Override
    public String toString() {
        return "Request { what=" + what + " id=" + id + " }";
    }
}
