/*
 * Service ticket response: status, error and the ticket under review.
 */
package com.norreto.sos.core.webservices;

import com.norreto.sos.core.model.TicketTarot;

public class ServiceTicketResponse {
	public String status;
	public String error;
	public TicketTarot ticket_in_review;
}
