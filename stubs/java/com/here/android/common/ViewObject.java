// Stand-in for the HERE SDK, which cannot be had here: a plain replacement with only what the map library calls.
package com.here.android.common;

public abstract class ViewObject {
	public enum ViewObjectType {
		USER_OBJECT
	}

	public ViewObjectType getBaseType() {
		return ViewObjectType.USER_OBJECT;
	}
}
