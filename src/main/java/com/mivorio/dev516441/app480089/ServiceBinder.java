package com.mivorio.dev516441.app480089;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/*
 * Binder of a local service: hands the bound client the service itself.
 */
public class ServiceBinder<T extends Service> extends Binder {
	/**
	 * Weak, so the binder never keeps the service alive; get() may return null.
	 */
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
