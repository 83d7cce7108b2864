/*
 * Stand-in for the ad SDK net.talterel.sdk: told when a request finds no connected network.
 */
package net.talterel.sdk.listener;

public interface AdcNetworkNotifyListener {
	void onAdcRequestNotReachableStatusError();
}
