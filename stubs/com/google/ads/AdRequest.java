// Stand-in for the legacy ad SDK's AdRequest (no registry serves that SDK): only what the app calls.
// The stand-in serves no real ads, so a test device changes nothing.
package com.google.ads;

public class AdRequest {
	public static final String TEST_EMULATOR = "TEST_EMULATOR";

	public enum ErrorCode { INVALID_REQUEST, NO_FILL, NETWORK_ERROR, INTERNAL_ERROR }

	public void addTestDevice(String device) {
	}
}
