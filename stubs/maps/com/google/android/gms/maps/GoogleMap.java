/*
 * Plain stand-in for Google Maps v2's GoogleMap: lists each marker (title and position) and the
 * camera's target and zoom as text on the fragment's view; it draws no map.
 */
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {
	final TextView view;
	private final StringBuilder markers = new StringBuilder();
	private String camera = "";

	GoogleMap(TextView view) {
		this.view = view;
	}

	/**
	 * Returns void, not a Marker, and fails without an icon, which the Maps API defaults.
	 */
	public void addMarker(MarkerOptions options) {
		markers.append("Marcador ").append(options.getTitle()).append(" em ").append(options.getPosition())
				.append(" (ícone ")
				.append(view.getResources().getResourceEntryName(options.getIcon().resourceId)).append(")\n");
		view.setText(markers + camera);
	}

	public void moveCamera(CameraUpdate update) {
		camera = "Câmera em " + update.target + " zoom " + update.zoom + "\n";
		view.setText(markers + camera);
	}
}
