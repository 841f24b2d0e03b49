package com.nokia.android.gms.maps.model;

/**
 * Wraps an exception thrown by a listener, rethrown on the thread that called it.
 */
public class RuntimeRemoteException extends RuntimeException {
	private static final long serialVersionUID = 1;

	public RuntimeRemoteException(RuntimeException e) {
		super(e);
	}
}
