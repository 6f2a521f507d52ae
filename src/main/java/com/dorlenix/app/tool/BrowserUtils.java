/*
 * Opens an address with an ACTION_VIEW intent, adding NEW_TASK when the caller is not an Activity,
 * since that is the only case where starting an activity needs a new task.
 */
package com.dorlenix.app.tool;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Opens an address in the system's browser. */
public class BrowserUtils {
    public static void openBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
