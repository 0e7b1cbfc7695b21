/*
 * Plain data holder with a cancel_at_period_end flag and an Error.
 */
package com.norreto.sswing.webservices;

@Deprecated
public class SubscriptionRenovation {

    public boolean cancel_at_period_end;
    public com.norreto.sos.core.model.Error error;
}
