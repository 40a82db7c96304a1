// Stand-in for the legacy ad SDK's AdSize (no registry serves that SDK): only what the app calls.
package com.google.ads;

public class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50);

	final int width;	// dp
	final int height;	// dp

	public AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
