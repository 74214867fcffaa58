/*
 * Opens the local SQLite database and creates its single vehicle table from a fixed statement. Any
 * version change drops the table and recreates it empty, so cached vehicle rows are not kept
 * across upgrades. Raising DATABASE_VERSION is how a changed schema takes effect.
 */
package com.welrovo.appvisionxp.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;

public class DictionaryOpenHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "db_visionxp.sqlite";
	private static final int DATABASE_VERSION = 3;
	/**
	 * Column names must match the columnName values in Veiculo. id_veiculo is the primary key, and
	 * only it and placa_str are NOT NULL.
	 */
	private static String SQL = "CREATE TABLE [tb_veiculo] (" +
			"[id_veiculo] INTEGER NOT NULL," +
			"[placa_str] TEXT NOT NULL," +
			"[longitude_double] DOUBLE NULL, " +
			"[latitude_double] DOUBLE NULL, " +
			"[transmissao_str] TEXT NULL, " +
			"[velocidade_str] TEXT NULL, " +
			"[ignicao_str] TEXT NULL, " +
			"[gps_str] TEXT NULL, " +
			"[saida_str] TEXT NULL, " +
			"[online_str] TEXT NULL, " +
			"[ponto_referencia_str] TEXT NULL, " +
			"CONSTRAINT PK_ID PRIMARY KEY ([id_veiculo]));";
	
	public DictionaryOpenHelper(Context context) {
		super (context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		database.execSQL(SQL);
	}
	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		database.execSQL("drop table tb_veiculo");
		database.execSQL(SQL);
	}

}
