// Stand-in for the phone's telephony service as CallTerminator calls it (the object that
// TelephonyManager's hidden getITelephony() returns). The device is not rebuilt here: under
// Robolectric stubs.ShadowTelephony hands out stubs.TelephonyStandIn, which records the calls.
package com.remote.control.service;

public interface IServiceControl {

	/**
	 * Ends the current call.
	 */
	boolean endCall();

	/**
	 * Dials the code, such as a call-forwarding code.
	 */
	void dial(String code);
}
