package com.wellavan.presenter;

import com.google.common.base.Objects;

/**
 * Wrapper around a listener for Presenter Listeners, falling back to a shared null object when empty.
 */
public class WeakListener<Listener> {

	private final Listener reference;
	/**
	 * Shared by all wrappers of any listener type. It stays null until setNullListener is called.
	 */
	private static Object nullListener;

	/**
	 * Creates a dummy listener
	 */
	public WeakListener() {
		reference = null;
	}

	/**
	 * Creates a wrapper around a listener
	 * @param listener the listener object
	 */
	public WeakListener(Listener listener) {
		reference = listener;
	}

	/**
	 * Fetches the listener object if available or the Null object
	 * @return the listener or null object
	 */
	public Listener get() {
		// Unchecked cast. The null object must implement whatever listener type callers use, or
		// they get ClassCastException where the result is used.
		return reference != null ? reference : (Listener)nullListener;
	}

	/**
	 * Checks if the reference has been cleared.
	 * @return true if cleared
	 */
	public boolean isCleared() {
		return reference == null;
	}

	@Override
	public boolean equals(Object o) {
		// Compares unwrapped values, so a wrapper also equals the raw listener it holds. Two
		// cleared wrappers are equal to each other.
		return Objects.equal(get(), o instanceof WeakListener ? ((WeakListener<?>) o).get() : o);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(get());
	}


	/**
	 * Sets the Null listener object
	 * @param listener null object
     */
	public static void setNullListener(Object listener) {
		nullListener = listener;
	}
}
