/*
 * Exercises, under Robolectric, the consent dialog from PrivacyFacade.showAgreementDialog and the
 * WebView rules it shares with the view-only dialog. A listener counts accept and reject answers.
 * show compares the latest dialog before and after the call, so it returns null when the call
 * answered without opening a dialog. The tests expect agreeing to store "Agree" under key "user"
 * in the "isAuthUser" preferences and to make later calls answer onAccept at once. Declining is
 * expected to store nothing. The static popup switch is reset after each test.
 */
package app.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ProgressBar;

import app.callback.PrivacyListener;
import app.privacy2.PrivacyManager;
import app.support.PreferenceHelper;
import app.support.ResourceIds;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AgreementDialogTest {
    /**
     * The asset page both dialogs load first and fall back to on errors; ViewPolicyDialogTest
     * imports it too.
     */
    static final String BUNDLED_PAGE = "file:///android_asset/aiyagames_privacyhtml.html";

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Per-instance counts of listener answers; JUnit builds a fresh instance for each test.
     */
    private int accepted;
    private int rejected;
    private final PrivacyListener listener = new PrivacyListener() {
        @Override
        public void onAccept() {
            accepted++;
        }

        @Override
        public void onReject() {
            rejected++;
        }
    };

    @After
    public void restorePopupSwitch() {
        PrivacyManager.popupEnabled = true;
    }

    /** Shows the consent dialog through the facade and returns it, or null when none showed. */
    private Dialog show(Activity target) {
        // The latest dialog may be one opened earlier in the same test, so it is captured to tell
        // whether this call opened a new one.
        Dialog before = ShadowDialog.getLatestDialog();
        PrivacyFacade.getInstance().showAgreementDialog(target, listener);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest == before ? null : latest;
    }

    /**
     * Views are found by resource name through ResourceIds. The landscape test relies on the
     * result being null when the shown layout has no view of that name.
     */
    static <T extends View> T view(Dialog dialog, String name) {
        return dialog.getWindow().findViewById(ResourceIds.getId(dialog.getContext(), name));
    }

    @Test
    public void agreeIsStoredAndAnsweredWithOnAccept() {
        Dialog dialog = show(activity);
        assertTrue(dialog.isShowing());
        WebView content = view(dialog, "tv_content_sp");
        assertEquals(BUNDLED_PAGE, shadowOf(content).getLastLoadedUrl());

        // Agreeing is expected to close the dialog, store the consent and call onAccept exactly
        // once.
        view(dialog, "tv_agree_sp").performClick();
        assertFalse(dialog.isShowing());
        assertEquals("Agree", PreferenceHelper.get(activity, "isAuthUser", "user"));
        assertEquals(1, accepted);

        // With consent stored, no dialog opens and onAccept is called again, bringing the count to
        // 2.
        assertNull(show(activity));
        assertEquals(2, accepted);
        assertEquals(0, rejected);
    }

    @Test
    public void declineStoresNothingAndAsksAgain() {
        Dialog dialog = show(activity);
        view(dialog, "tv_cancel_sp").performClick();
        assertFalse(dialog.isShowing());
        assertEquals(1, rejected);
        assertEquals(0, accepted);
        assertNull(PreferenceHelper.get(activity, "isAuthUser", "user"));
        // Nothing was stored, so the next call opens the dialog again.
        assertTrue(show(activity).isShowing());

        // With the popup switch off, no dialog opens, yet onAccept is called: accepted goes from 0
        // to 1.
        PrivacyManager.popupEnabled = false;
        assertNull(show(activity));
        assertEquals(1, accepted);
    }

    @Test
    public void landscapeUsesItsOwnLayout() {
        // The qualifier is set before the activity is built, so the new activity gets the
        // landscape configuration. Its layout uses "_hp" ids in place of "_sp" ones.
        RuntimeEnvironment.setQualifiers("+land");
        Dialog dialog = show(Robolectric.buildActivity(Activity.class).setup().get());
        assertNull(view(dialog, "tv_agree_sp"));
        view(dialog, "tv_agree_hp").performClick();
        assertEquals(1, accepted);
    }

    /** The WebView rules both dialogs rest on: links stay inside, errors fall back, 100 hides the bar. */
    private static void checkWebViewRules(WebView content, ProgressBar progressBar) {
        // A link followed from the page is expected to load in the same WebView.
        shadowOf(content).getWebViewClient().shouldOverrideUrlLoading(content, "https://www.studio.example/terms");
        assertEquals("https://www.studio.example/terms", shadowOf(content).getLastLoadedUrl());

        // The request reports isForMainFrame true, so the error concerns the page itself. The
        // WebView is then expected to reload the bundled page.
        final Uri failing = Uri.parse("https://www.studio.example/missing");
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return failing; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "host lookup"; }
        };
        shadowOf(content).getWebViewClient().onReceivedError(content, request, error);
        assertEquals(BUNDLED_PAGE, shadowOf(content).getLastLoadedUrl());

        // At 40 the bar shows that value; at 100 it is hidden with GONE.
        shadowOf(content).getWebChromeClient().onProgressChanged(content, 40);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        assertEquals(40, progressBar.getProgress());
        shadowOf(content).getWebChromeClient().onProgressChanged(content, 100);
        assertEquals(View.GONE, progressBar.getVisibility());
    }

    @Test
    public void webViewRulesOfBothDialogs() {
        // The consent dialog uses the "_sp" ids and the view-only dialog the "_wan" ones, but both
        // must follow the same rules.
        Dialog dialog = show(activity);
        checkWebViewRules(view(dialog, "tv_content_sp"), view(dialog, "aiyagames_progress_bar"));
        dialog = ViewPolicyDialogTest.show(activity, null);
        checkWebViewRules(view(dialog, "tv_content_wan_sp"), view(dialog, "aiyagames_progress_bar_wan"));
    }
}
