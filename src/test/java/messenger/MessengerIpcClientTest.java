/*
 * Tests MessengerIpcClient under Robolectric against a fake Play services messaging service.
 * serveMessaging registers a Messenger that the shadow application returns when something binds to
 * the REGISTER intent aimed at the gms package, and that Messenger answers each request with a
 * copy of its bundle plus its what. Each test gets the client from getInstance, sends, then idles
 * the main looper so the bind, the delivery and the reply all run before the Task is read. Without
 * serveMessaging, binding finds no service, which the last test uses to check failure and a later
 * successful bind.
 */
package messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.gms.tasks.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessengerIpcClientTest {

    // Play services' part: answers each request with its own data and the request's what
    private static void serveMessaging() {
        Messenger service = new Messenger(new Handler(Looper.getMainLooper(), message -> {
            // what and arg1 go back unchanged, so whatever the client put there returns to it.
            Message reply = Message.obtain(null, message.what, message.arg1, 0);
            // The reply gets its own Bundle copy, then has "what" added, which sendsAndGetsReplies
            // checks against the request's what.
            reply.setData(new Bundle(message.getData()));
            reply.getData().putInt("what", message.what);
            try {
                // The client must set replyTo on every request; the answer goes only to that
                // Messenger.
                message.replyTo.send(reply);
            } catch (RemoteException e) {
                // A failed reply becomes an AssertionError so that it fails the test instead of
                // being lost.
                throw new AssertionError(e);
            }
            return true;
        }));
        Intent register = new Intent("com.google.android.c2dm.intent.REGISTER").setPackage("com.google.android.gms");
        // Only a bind to this intent gets the fake component and binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                register, new ComponentName("com.google.android.gms", "Messaging"), service.getBinder());
    }

    private static Bundle bundle(String value) {
        Bundle bundle = new Bundle();
        bundle.putString("value", value);
        return bundle;
    }

    private static void idle() {
        // Runs what is queued on the main looper, including the fake service's handler; without it
        // the Tasks stay incomplete and getResult throws.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sendsAndGetsReplies() {
        serveMessaging();
        MessengerIpcClient client = MessengerIpcClient.getInstance(RuntimeEnvironment.getApplication());
        Task<Bundle> forBundle = client.sendForBundle(1, bundle("a"));
        idle();
        assertEquals("a", forBundle.getResult().getString("value"));
        assertEquals(1, forBundle.getResult().getInt("what"));

        Task<Void> forVoid = client.sendVoid(2, bundle("b"));
        idle();
        assertTrue(forVoid.isSuccessful());
    }

    @Test
    public void requestsInFlightGetTheirOwnReplies() {
        serveMessaging();
        MessengerIpcClient client = MessengerIpcClient.getInstance(RuntimeEnvironment.getApplication());
        Task<Bundle> first = client.sendForBundle(1, bundle("first"));
        // Both requests use what 1 and are in flight together, so matching each reply to its
        // request cannot rest on what.
        Task<Bundle> second = client.sendForBundle(1, bundle("second"));
        idle();
        assertEquals("first", first.getResult().getString("value"));
        assertEquals("second", second.getResult().getString("value"));
    }

    @Test
    public void failedBindFailsTheRequestAndANewQueueBindsAgain() {
        // No service is registered yet, so the bind fails.
        MessengerIpcClient client = MessengerIpcClient.getInstance(RuntimeEnvironment.getApplication());
        Task<Bundle> failed = client.sendForBundle(1, bundle("a"));
        idle();
        assertTrue(failed.isComplete());
        assertFalse(failed.isSuccessful());

        // The service is registered only after the failure, so the second request succeeds only if
        // the client binds again.
        serveMessaging();
        Task<Bundle> retried = client.sendForBundle(1, bundle("b"));
        idle();
        assertEquals("b", retried.getResult().getString("value"));
    }
}
