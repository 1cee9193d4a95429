/*
 * One WeakReference is exposed under three field names, so all of them clear together once the
 * service is collected; callers must check get() for null.
 */
package net.mivorio.dev528355.app520497;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by a local service's onBind. It holds the service weakly, so a client that
 * keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder
{
	public final WeakReference<T> serviceRef;
	/** serviceRef under the names many screens use. */
	public final WeakReference<T> serviceReference, service;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<>(service);
		serviceReference = this.service = serviceRef;
	}
}
