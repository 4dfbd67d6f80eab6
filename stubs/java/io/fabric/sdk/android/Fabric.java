// Stand-in for the Fabric SDK kit loader (not served by a registry): logs the kits it is given.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    public static void with(Context context, Object... kits) {
        for (Object kit : kits) {
            Log.d(Fabric.class.getSimpleName(), "kit " + kit.getClass().getSimpleName() + " for " + context.getPackageName());
        }
    }
}
