// Stand-in for the ad service's error codes: only the one that the stand-in view answers.
package com.mopub.mobileads;

public enum MoPubErrorCode {
	/**
	 * The real enum defines many more codes.
	 */
	NO_FILL
}
