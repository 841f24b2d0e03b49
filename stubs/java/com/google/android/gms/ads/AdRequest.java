// Stand-in for the Google Mobile Ads request (an ad service, not rebuilt): keeps its keywords, asks for nothing.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

public final class AdRequest {

	public static final String DEVICE_ID_EMULATOR = "B3EEABB8EE11C2BE770B684D95219ECB";

	private final List<String> keywords;
	private final List<String> testDevices;

	private AdRequest(Builder builder) {
		keywords = new ArrayList<>(builder.keywords);
		testDevices = new ArrayList<>(builder.testDevices);
	}

	public static final class Builder {

		private final List<String> keywords = new ArrayList<>();
		private final List<String> testDevices = new ArrayList<>();

		public Builder addTestDevice(String deviceId) {
			testDevices.add(deviceId);
			return this;
		}

		public Builder addKeyword(String keyword) {
			keywords.add(keyword);
			return this;
		}

		public AdRequest build() {
			return new AdRequest(this);
		}
	}
}
