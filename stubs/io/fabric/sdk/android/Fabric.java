/*
 * Stand-in for Fabric (the crash-reporting kit loader, not served by a registry): the kits it is
 * given need no start here.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static void with(Context context, Object... kits) {
    }
}
