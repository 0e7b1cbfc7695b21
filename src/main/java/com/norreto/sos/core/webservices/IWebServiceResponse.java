package com.norreto.sos.core.webservices;

/**
 * Representa un objeto devuelto de los weservices de respuesta.
 */
public interface IWebServiceResponse {

}
