/*
 * Plain stand-in for Google Maps v2's SupportMapFragment, which needs Google Play services and is
 * not served: its view shows as text the markers and camera the app gives its map.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SupportMapFragment extends Fragment {
	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		map = new GoogleMap(new TextView(getActivity()));
		return map.view;
	}

	public GoogleMap getMap() {
		return map;
	}
}
