/*
 * Tests the view-only policy dialog opened through PrivacyFacade.showViewPolicyDialog, in portrait
 * and in landscape. The tests expect closing to dismiss the dialog and call onClose once. Closing
 * must leave the stored consent untouched, and a null callback must be accepted.
 * AgreementDialogTest also uses show to reach this dialog's WebView.
 */
package app.privacy;

import static app.privacy.AgreementDialogTest.BUNDLED_PAGE;
import static app.privacy.AgreementDialogTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.webkit.WebView;

import app.callback.ViewCallback;
import app.support.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ViewPolicyDialogTest {
    /**
     * Counts onClose calls for the portrait test.
     */
    private int closed;

    /**
     * Unlike AgreementDialogTest.show, this returns the latest dialog without checking that it is
     * new, because this dialog is expected to open on every call.
     */
    static Dialog show(Activity activity, ViewCallback callback) {
        PrivacyFacade.getInstance().showViewPolicyDialog(activity, callback);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void closeRecordsNothingAndCallsOnClose() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Dialog dialog = show(activity, () -> closed++);
        assertTrue(dialog.isShowing());
        WebView content = view(dialog, "tv_content_wan_sp");
        assertEquals(BUNDLED_PAGE, shadowOf(content).getLastLoadedUrl());

        // The close control in portrait is "tv_cancel_wan_sp"; it must dismiss the dialog and call
        // onClose.
        view(dialog, "tv_cancel_wan_sp").performClick();
        assertFalse(dialog.isShowing());
        assertEquals(1, closed);
        // Only viewing the policy must not record consent in the "isAuthUser" preferences.
        assertNull(PreferenceHelper.get(activity, "isAuthUser", "user"));
    }

    @Test
    public void landscapeWithoutCallback() {
        // In landscape the close control is "tv_cancel_wan_hp". With a null callback, clicking it
        // must still dismiss the dialog without failing.
        RuntimeEnvironment.setQualifiers("+land");
        Dialog dialog = show(Robolectric.buildActivity(Activity.class).setup().get(), null);
        view(dialog, "tv_cancel_wan_hp").performClick();
        assertFalse(dialog.isShowing());
    }
}
