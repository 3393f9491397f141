package com.mopub.mobileads;

/** Stand-in for the ad SDK's error codes: the one failure there is here. */
public enum MoPubErrorCode {
	NO_AD_SERVER
}
