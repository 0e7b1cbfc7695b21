/*
 * Abstract base giving subclasses a shared error string from the response.
 */
package com.norreto.sos.core.webservices;

public abstract class WebServiceResponse implements IWebServiceResponse{
  public String error;
}
