/*
 * Plain stand-in for Google Maps v2's BitmapDescriptor: the marker icon's drawable resource.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	public final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
