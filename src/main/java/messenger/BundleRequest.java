/*
 * A Request whose Task completes with the reply's Bundle exactly as the service returned it.
 */
package messenger;

import android.os.Bundle;

final class BundleRequest extends Request<Bundle> {

    BundleRequest(int id, int what, Bundle data) {
        super(id, what, data);
    }

    @Override
    void onReply(Bundle reply) {
        finish(reply);
    }
}
