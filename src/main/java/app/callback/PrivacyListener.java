/*
 * Callback pair that reports a user's accept or reject choice.
 */
package app.callback;

public interface PrivacyListener {

    void onAccept();

    void onReject();

}
