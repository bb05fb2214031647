/*
 * Wraps a service object in a Binder so that a client bound in the same process gets it back
 * through getService.
 */
package seven.jordanian.music.sh;

import android.os.Binder;

/**
 * Hands a bound client the service itself, in the same process.
 */
public class LocalBinder<T> extends Binder {
	private final T service;

	public LocalBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
