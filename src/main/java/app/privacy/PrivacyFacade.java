/*
 * Gives callers one shared entry point to the privacy flow and forwards each request to the
 * PrivacyDialogManager singleton: URL fetching goes straight through, while the two dialog
 * requests are queued on that manager's handler and shown later.
 */
package app.privacy;

import android.app.Activity;

import app.callback.PrivacyListener;
import app.callback.ResultCallback;
import app.callback.ViewCallback;
import app.privacy.dialog.PrivacyDialogManager;

public class PrivacyFacade {
    private volatile static PrivacyFacade uniqueInstance;

    /**
     * Lazily creates the single instance; the method is already synchronized, so the inner locked
     * check only repeats the same guard.
     */
    public static synchronized PrivacyFacade getInstance() {
        if (uniqueInstance == null) {
            synchronized (PrivacyFacade.class) {
                if (uniqueInstance == null) {
                    uniqueInstance = new PrivacyFacade();
                }
            }
        }
        return uniqueInstance;
    }

    public void showPolicyDialog(Activity activity, String apiKey, ResultCallback callback) {
        PrivacyDialogManager.getInstance().fetchPrivacyUrls(activity, apiKey, callback);
    }

    public void showAgreementDialog(final Activity activity, final PrivacyListener listener) {
        PrivacyDialogManager.getInstance().scheduleAgreementDialog(activity, listener);
    }

    /**
     * View-only policy dialog, queued on the manager's handler like the agreement dialog.
     */
    public void showViewPolicyDialog(final Activity activity, final ViewCallback callback) {
        PrivacyDialogManager.getInstance().scheduleViewPolicyDialog(activity, callback);
    }

}
