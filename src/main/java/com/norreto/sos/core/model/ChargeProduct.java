/*
 * Holds only an Error from a charge request; it is marked deprecated.
 */
package com.norreto.sos.core.model;

@Deprecated
public class ChargeProduct {
    public Error error;
}
