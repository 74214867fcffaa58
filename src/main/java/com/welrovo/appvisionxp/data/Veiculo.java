/*
 * Maps one row of tb_veiculo to an object through annotations, with a getter and setter per column
 * and no other logic. Every field has a wrapper type, so a NULL column reads back as null rather
 * than zero.
 */
package com.welrovo.appvisionxp.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * These table and column names must agree with the CREATE statement in DictionaryOpenHelper, which
 * builds the table itself.
 */
@DatabaseTable(tableName = "tb_veiculo")
public class Veiculo {

	/**
	 * id = true makes this the identifying field for lookups and updates, matching the table's
	 * primary key.
	 */
	@DatabaseField(id = true, columnName = "id_veiculo")
	private Integer idVeiculo;
	
	@DatabaseField(columnName = "placa_str")
	private String placaStr;
	
	/**
	 * Only the two coordinates are numeric; speed, ignition and the other status values are stored
	 * as text.
	 */
	@DatabaseField(columnName = "longitude_double")
	private Double longitudeDouble;
	
	@DatabaseField(columnName = "latitude_double")
	private Double latitudeDouble;
	
	@DatabaseField(columnName = "transmissao_str")
	private String transmissaoStr;
	
	@DatabaseField(columnName = "velocidade_str")
	private String velocidadeStr;
	
	@DatabaseField(columnName = "ignicao_str")
	private String ignicaoStr;	
	
	@DatabaseField(columnName = "gps_str")
	private String gpsStr;	
	
	@DatabaseField(columnName = "saida_str")
	private String saidaStr;	
	
	/**
	 * Read by VeiculosAdapter, which compares it case-sensitively with "ON" to choose the flag
	 * colour.
	 */
	@DatabaseField(columnName = "online_str")
	private String onlineStr;
	
	@DatabaseField(columnName = "ponto_referencia_str")
	private String pontoReferenciaStr;
	
	public String getSaidaStr() {
		return saidaStr;
	}

	public void setSaidaStr(String saidaStr) {
		this.saidaStr = saidaStr;
	}

	public String getGpsStr() {
		return gpsStr;
	}

	public void setGpsStr(String gpsStr) {
		this.gpsStr = gpsStr;
	}

	public String getTransmissaoStr() {
		return transmissaoStr;
	}

	public void setTransmissaoStr(String transmissaoStr) {
		this.transmissaoStr = transmissaoStr;
	}

	public String getVelocidadeStr() {
		return velocidadeStr;
	}

	public void setVelocidadeStr(String velocidadeStr) {
		this.velocidadeStr = velocidadeStr;
	}

	public String getIgnicaoStr() {
		return ignicaoStr;
	}

	public void setIgnicaoStr(String ignicaoStr) {
		this.ignicaoStr = ignicaoStr;
	}

	public String getPontoReferenciaStr() {
		return pontoReferenciaStr;
	}

	public void setPontoReferenciaStr(String pontoReferenciaStr) {
		this.pontoReferenciaStr = pontoReferenciaStr;
	}

	public String getPlacaStr() {
		return placaStr;
	}

	public void setPlacaStr(String placaStr) {
		this.placaStr = placaStr;
	}
	
	public Double getLongitudeDouble() {
		return longitudeDouble;
	}

	public void setLongitudeDouble(Double longitudeDouble) {
		this.longitudeDouble = longitudeDouble;
	}

	public Double getLatitudeDouble() {
		return latitudeDouble;
	}

	public void setLatitudeDouble(Double latitudeDouble) {
		this.latitudeDouble = latitudeDouble;
	}

	public String getOnlineStr() {
		return onlineStr;
	}

	public void setOnlineStr(String onlineStr) {
		this.onlineStr = onlineStr;
	}

	public Integer getIdVeiculo() {
		return idVeiculo;
	}

	public void setIdVeiculo(Integer idVeiculo) {
		this.idVeiculo = idVeiculo;
	}
}
