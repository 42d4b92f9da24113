package com.quaveza.funnysoundeffects;

import android.os.Binder;

/**
 * The Binder a bound service returns. It hands the bound client the service itself.
 */
public class ServiceBinder<T> extends Binder
{
	private final T service;

	public ServiceBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
