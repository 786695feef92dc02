/*
 * Checks, under Robolectric, how the facade's policy-dialog call asks a local gateway server for
 * an app key's addresses and answers a boolean callback. Each test starts the server on a free
 * loopback port, points the "privacy.gateway" system property at its base address, and marks the
 * active network as validated. Teardown stops the server and restores the three AppUrls addresses
 * and the popup switch, because these are static and would otherwise carry into later tests. fetch
 * blocks the test thread until the callback fires, then returns its result and records the thread
 * it ran on.
 */
package app.links;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.webkit.WebView;

import app.callback.PrivacyListener;
import app.privacy.PrivacyFacade;
import app.privacy2.PrivacyManager;
import app.support.ResourceIds;

import com.sun.net.httpserver.HttpServer;

import gateway.GatewayStub;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class PrivacyUrlFetchTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Read when the instance is built, before any fetch in this test has replaced them, so
     * teardown can put the addresses back.
     */
    private final String[] defaults = {AppUrls.privacyPopupUrl, AppUrls.privacyAgreementUrl, AppUrls.userAgreementUrl};
    private HttpServer gateway;
    private Thread callbackThread;

    @Before
    public void startGateway() throws Exception {
        // Port 0 lets the system pick a free port, so parallel or repeated runs do not clash.
        gateway = GatewayStub.start(0);
        System.setProperty("privacy.gateway", GatewayStub.baseAddress(gateway));
        markNetwork(true);
    }

    @After
    public void stopGateway() {
        gateway.stop(0);
        System.clearProperty("privacy.gateway");
        AppUrls.privacyPopupUrl = defaults[0];
        AppUrls.privacyAgreementUrl = defaults[1];
        AppUrls.userAgreementUrl = defaults[2];
        PrivacyManager.popupEnabled = true;
    }

    /**
     * Replaces the active network's capabilities; without the VALIDATED capability the last test
     * expects the fetch to fail at once.
     */
    private void markNetwork(boolean validated) {
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (validated) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
    }

    /**
     * The one-element array lets the lambda hand its result out, since captured locals must be
     * effectively final. The latch's countDown and await also make the callback thread's writes
     * visible here. If no answer comes within 10 seconds, the test fails with "no answer" rather
     * than hanging.
     */
    private boolean fetch(String appKey) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        final boolean[] result = new boolean[1];
        PrivacyFacade.getInstance().showPolicyDialog(activity, appKey, ok -> {
            result[0] = ok;
            callbackThread = Thread.currentThread();
            done.countDown();
        });
        assertTrue("no answer", done.await(10, TimeUnit.SECONDS));
        return result[0];
    }

    @Test
    public void knownKeyReplacesTheAddresses() throws Exception {
        assertTrue(fetch("demo-key"));
        // For a reachable key the answer comes on another thread, not on the caller's.
        assertNotSame(Thread.currentThread(), callbackThread);
        assertEquals("https://www.studio.example/resource/demo/popup.html", AppUrls.privacyPopupUrl);
        assertEquals("https://www.studio.example/resource/demo/privacy.html", AppUrls.privacyAgreementUrl);
        assertEquals("https://www.studio.example/resource/demo/user.html", AppUrls.userAgreementUrl);

        // Once the addresses are replaced, the consent dialog's WebView is expected to load the
        // fetched popup address instead of the bundled asset page.
        PrivacyFacade.getInstance().showAgreementDialog(activity, new PrivacyListener() {
            public void onAccept() {}
            public void onReject() {}
        });
        // Running the main looper to idle lets the posted dialog show before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView content = dialog.getWindow().findViewById(ResourceIds.getId(activity, "tv_content_sp"));
        assertEquals("https://www.studio.example/resource/demo/popup.html", shadowOf(content).getLastLoadedUrl());
    }

    @Test
    public void popupSwitchUnknownKeyAndNetwork() throws Exception {
        // "closed-key" still answers true but turns the popup switch off; "plain-key" turns it
        // back on.
        assertTrue(fetch("closed-key"));
        assertFalse(PrivacyManager.popupEnabled);
        assertTrue(fetch("plain-key"));
        assertTrue(PrivacyManager.popupEnabled);

        // The server answers 404 for a key it does not know, and "paused-key" also answers false.
        // The popup address still holding the "plain-key" value shows that failed fetches leave
        // the addresses as they were.
        assertFalse(fetch("unknown-key"));
        assertFalse(fetch("paused-key"));
        assertEquals("https://www.studio.example/resource/plain/popup.html", AppUrls.privacyPopupUrl);

        // With the network not validated, the answer is false and arrives on the calling thread
        // itself.
        markNetwork(false);
        assertFalse(fetch("demo-key"));
        assertEquals(Thread.currentThread(), callbackThread);
    }
}
