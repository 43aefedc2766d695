/*
 * Returns the service object it was built with, for a ServiceConnection to cast and call directly.
 */
package com.nordeto.musicofalbumtpain;

import android.os.Binder;

/**
 * Hands a bound client the service itself; only for clients in this process.
 */
public class LocalBinder<T> extends Binder {
	private final T service;

	LocalBinder(T service) {
		this.service = service;
	}

	T getService() {
		return service;
	}
}
