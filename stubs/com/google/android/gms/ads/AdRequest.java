package com.google.android.gms.ads;

/** Stand-in for the ad SDK's request: there is no ad server here, so it carries nothing. */
public class AdRequest {

	public static class Builder {

		/**
		 * The tag is dropped, unlike the real builder, which sends it.
		 */
		public Builder tagForChildDirectedTreatment(boolean tag) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
