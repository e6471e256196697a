/*
 * A Request whose Task completes with null on any reply, ignoring what the reply holds.
 */
package messenger;

import android.os.Bundle;

final class VoidRequest extends Request<Void> {

    VoidRequest(int id, int what, Bundle data) {
        super(id, what, data);
    }

    @Override
    void onReply(Bundle reply) {
        finish(null);
    }
}
