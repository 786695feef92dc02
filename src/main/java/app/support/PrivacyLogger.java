/*
 * Forwards a tagged message to Android's debug-level log.
 */
package app.support;

import android.util.Log;

public class PrivacyLogger {

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

}
