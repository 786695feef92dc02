package app.support;

import android.content.Context;

/**
 * Strings kept in the SharedPreferences file of the given name.
 */
public class PreferenceHelper {

    /** The value stored under key, or null. */
    public static String get(Context context, String file, String key) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, null);
    }

    public static void put(Context context, String file, String key, String value) {
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

}
