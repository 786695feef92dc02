package app.support;

import android.content.Context;

/**
 * Looks resources up by name in the app's own package, so the library needs no R class.
 */
public class ResourceIds {

    public static int getLayoutId(Context context, String name) {
        return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }

    public static int getId(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

}
