/*
 * Code redemption response whose new amount is an integer scaled by decimals.
 */
package com.norreto.sos.core.webservices;

public class RedeemCode {
	public String error;
	public String state;
	public String redeem_date;
	public String plan_id;
	public String stripe_cupon;
	public String for_developer;
	public int update_amount;
	public int decimals;
	public String marketing_provider;
	public String marketing_provider_logo;
	public String messaje;
	public String step;

	/**
	 * Divides update_amount by 10^decimals; 1999 with decimals 2 and EUR gives 19.99 EUR,
	 * separator per default locale.
	 */
	public String getPrecioDescripcionHtml(String currency) {
		return String.format("%.2f %s",update_amount/Math.pow(10,decimals),currency);
	}
}
