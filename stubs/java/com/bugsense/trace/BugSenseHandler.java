// A plain stand-in for the BugSense crash-reporting service, which is not rebuilt here: starting a session does nothing.
package com.bugsense.trace;

import android.content.Context;

public class BugSenseHandler {

    /**
     * Global.onCreate calls this once; no report is collected or sent.
     */
    public static void initAndStartSession(Context context, String apiKey) {
    }
}
