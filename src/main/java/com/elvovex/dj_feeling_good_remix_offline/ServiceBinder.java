package com.elvovex.dj_feeling_good_remix_offline;

import android.os.Binder;

/**
 * Hands a bound client the service itself.
 */
public class ServiceBinder<S> extends Binder {
	/**
	 * A client in the same process casts the binder back to reach this object.
	 */
	private final S service;

	public ServiceBinder(S service) {
		this.service = service;
	}

	public S getService() {
		return service;
	}
}
