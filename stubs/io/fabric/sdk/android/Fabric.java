// Stand-in for the Fabric SDK entry point (not served): starts no crash-reporting service.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Object... kits) {
    }
}
