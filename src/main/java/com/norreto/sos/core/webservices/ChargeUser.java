/*
 * Charge endpoint response: UserPayment fields plus error object and status.
 */
package com.norreto.sos.core.webservices;

import com.norreto.sos.core.model.UserPayment;

public class ChargeUser extends UserPayment {
    public com.norreto.sos.core.model.Error error;
    public String status;

}
