/*
 * Abstract contract exposing a title, an address and the current pin's coordinates, and accepting
 * a new location.
 */
package com.wellavan.presenter;

public abstract class LocationDetailsPresenter {

	public abstract String getTitle();

	public abstract String getAddress();

	public abstract double getCurrentLocationPinLatitude();

	public abstract double getCurrentLocationPinLongitude();

	public abstract void setNewLocation(double latitude, double longitude);

}
