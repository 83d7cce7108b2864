/*
 * Stand-in for the ad SDK net.talterel.sdk: what a list request reports.
 */
package net.talterel.sdk.listener;

public interface AdcXMLRequestListener {
	void onAdcXMLRequestSucceful();

	void onAdcXMLRequestTimeout(Exception e);

	void onAdcXMLRequestError(Exception e);
}
