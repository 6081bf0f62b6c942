package com.melvevik.oussamaansalmane;

import android.content.Context;

/** Names what is being listened to when there is no track text: the app's label. */
public class ColorResolver {
    /** The string resource of the app's label. */
    public static int resolve(Context context) {
        int res = context.getApplicationInfo().labelRes;
        return res != 0 ? res : R.string.app_name;
    }

    /** The text of the label resource that resolve(Context) gave. */
    public static String resolve(Context context, int labelRes) {
        return context.getString(labelRes);
    }
}
