/*
 * Combines the OneSignal opened and received callbacks so a single object can be registered for
 * both.
 */
package com.norreto.sswing.push;

import com.onesignal.OneSignal;

public interface IOneSignalHandler
    extends OneSignal.NotificationOpenedHandler, OneSignal.NotificationReceivedHandler
{
}
