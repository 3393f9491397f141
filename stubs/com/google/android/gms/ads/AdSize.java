package com.google.android.gms.ads;

/** Stand-in for the ad SDK's banner size: only the standard banner is used. */
public class AdSize {

	/**
	 * No size is held, unlike the real 320 by 50 banner.
	 */
	public static final AdSize BANNER = new AdSize();
}
