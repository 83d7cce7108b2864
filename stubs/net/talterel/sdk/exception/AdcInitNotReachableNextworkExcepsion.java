/*
 * Stand-in for the ad SDK net.talterel.sdk: thrown by AdcController.setActivity with no connected network.
 */
package net.talterel.sdk.exception;

public class AdcInitNotReachableNextworkExcepsion extends Exception {
	public AdcInitNotReachableNextworkExcepsion(String message) {
		super(message);
	}
}
