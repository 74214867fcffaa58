/*
 * Shows a map with a car pin for each stored vehicle whose id appears in the array passed under
 * INTENT_LISTA_IDS. Vehicles are read through an ORMLite DAO over a database helper that getHelper
 * obtains lazily and onDestroy releases. The camera centres at zoom 15 on the first matching
 * vehicle.
 */
package com.welrovo.appvisionxp;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.welrovo.appvisionxp.data.DictionaryOpenHelper;
import com.welrovo.appvisionxp.data.Veiculo;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class MapaActivity extends SherlockFragmentActivity {

	/**
	 * The caller must put a serializable Object[] of vehicle ids here; each id is compared with
	 * equals against getIdVeiculo.
	 */
	public static String INTENT_LISTA_IDS = "LISTA_IDS";
	
	private DictionaryOpenHelper databaseHelper = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_mapa);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapVeiculos);
		GoogleMap map = mapFragment.getMap();
		
		// The connection source wraps the helper and is closed in finally, while the helper itself
		// is released only in onDestroy.
		ConnectionSource connectionSource = new AndroidConnectionSource(getHelper());

		try {
			Dao<Veiculo, Integer> veiculosDao = DaoManager.createDao(connectionSource, Veiculo.class);
			List<Veiculo> veiculos = veiculosDao.queryForAll();

			// Cleared after the first matching vehicle even if it gets no pin, so only that
			// vehicle can move the camera.
			Boolean firstAdding = true;
			
			Object[] ids = (Object[])getIntent().getSerializableExtra(INTENT_LISTA_IDS);
			
			for(int i = 0; i < veiculos.size(); i++){
				Veiculo veiculo = veiculos.get(i);
				
				// The break stops at the first matching id, so a duplicated id still adds just one
				// pin.
				for(int x = 0; x < ids.length; x++){
					if (veiculo.getIdVeiculo().equals(ids[x])){
						addMarker(map, veiculo, firstAdding);
						firstAdding = false;
						break;
					}
				}
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				connectionSource.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		// The action bar Up button closes this screen; every other item returns false.
		case android.R.id.home:
			finish();
			handled = true;
			break;
		}

		return handled;
	}
	
	private void addMarker(GoogleMap map, Veiculo veiculo, Boolean moveCamera)
	
	{
		Double lat = veiculo.getLatitudeDouble();
		Double lon = veiculo.getLongitudeDouble();
		
		
		// A null or exactly zero coordinate counts as no position: for example, lat -23.5 with lon
		// 0 adds no marker.
		if(lat != null && lat != 0 && lon != null && lon != 0 )
			
		{
			MarkerOptions options = new MarkerOptions();
			
			LatLng locale = new LatLng(lat, lon);
	 
			
			
			// The pin's title is the vehicle's plate text.
			options.position(locale).title(veiculo.getPlacaStr())
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_car));
			map.addMarker(options);

			if (moveCamera){
				CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(locale, 15);
				
				map.moveCamera(cameraUpdate);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (databaseHelper != null) {
			// Balances the getHelper call and runs only if the helper was ever obtained.
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}
	}
	
	private DictionaryOpenHelper getHelper() {
		// Obtains the helper once per activity and reuses it on later calls.
		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(this, DictionaryOpenHelper.class);
		}
		return databaseHelper;
	}
}
