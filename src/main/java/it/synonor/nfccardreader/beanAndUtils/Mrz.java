package it.synonor.nfccardreader.beanAndUtils;

import android.graphics.Bitmap;

import java.util.Calendar;

/**
 * Dati del titolare: la chiave di accesso al chip (numero del documento, data di nascita e data di
 * scadenza in formato yyMMdd) e i dati letti dal chip (MRZ del DG1, nome del DG11, foto del DG2).
 */
public class Mrz {

	private String idCarta;
	private String dataNascitaMrz;
	private String dataScadenzaMrz;
	private String dataNascita;
	private String cognome;
	private String nome;
	private String sesso;
	private String country;
	private Bitmap foto;

	public Mrz(String numeroDocumento, String dataNascita, String dataScadenza) {
		this.idCarta = numeroDocumento;
		this.dataNascitaMrz = dataNascita;
		this.dataScadenzaMrz = dataScadenza;
	}

	/**
	 * Legge il testo dell'MRZ del DG1: TD1 (carta, 3 righe da 30) o TD3 (passaporto, 2 righe da 44).
	 */
	public void setMrz(String mrz) {
		String nomi;
		// 90 or more characters is TD1 (3 x 30). Anything shorter is taken as TD3 and needs at
		// least 71 characters.
		if (mrz.length() >= 90) {
			idCarta = campo(mrz, 5, 14);
			dataNascitaMrz = mrz.substring(30, 36);
			sesso = mrz.substring(37, 38);
			dataScadenzaMrz = mrz.substring(38, 44);
			country = campo(mrz, 45, 48);
			nomi = mrz.substring(60, 90);
		} else {
			nomi = mrz.substring(5, 44);
			idCarta = campo(mrz, 44, 53);
			country = campo(mrz, 54, 57);
			dataNascitaMrz = mrz.substring(57, 63);
			sesso = mrz.substring(64, 65);
			dataScadenzaMrz = mrz.substring(65, 71);
		}
		// Clears any DG11 date, so getDataNascita falls back to the new MRZ date.
		dataNascita = null;
		setNomeCognome(nomi);
	}

	/**
	 * Divide "COGNOME<<NOME<SECONDO" in cognome e nome.
	 */
	public void setNomeCognome(String nomeCognome) {
		// Limit 2 keeps later '<<' fillers in the given names, and trim removes them. Example:
		// "AAA<<BB<CC<<<" gives "AAA" and "BB CC". Without '<<', nome is empty.
		String[] parti = nomeCognome.split("<<", 2);
		cognome = parti[0].replace('<', ' ').trim();
		nome = parti.length > 1 ? parti[1].replace('<', ' ').trim() : "";
	}

	private static String campo(String mrz, int da, int a) {
		return mrz.substring(da, a).replace("<", "");
	}

	/**
	 * Da yyMMdd a dd/MM/yyyy; il secolo e' quello che non porta la data oltre l'anno indicato.
	 */
	private static String formatta(String yyMMdd, int annoMassimo) {
		if (yyMMdd == null || yyMMdd.length() != 6) return yyMMdd;
		int anno = 2000 + Integer.parseInt(yyMMdd.substring(0, 2));
		// Birth dates use the current year as bound, so a yy above it goes to the previous
		// century. Expiry uses 2099, so yy always means 20yy.
		if (anno > annoMassimo) anno -= 100;
		return yyMMdd.substring(4, 6) + "/" + yyMMdd.substring(2, 4) + "/" + anno;
	}

	public String getIdCarta() {
		return idCarta;
	}

	/**
	 * Il numero come sta nel suo campo MRZ di 9 caratteri, completato con '<'.
	 */
	public String getIdCartaMrz() {
		String numero = idCarta;
		while (numero.length() < 9) numero += "<";
		return numero;
	}

	public String getDataNascitaMrz() {
		return dataNascitaMrz;
	}

	public String getDataScadenzaMrz() {
		return dataScadenzaMrz;
	}

	public String getDataNascita() {
		// A date set from DG11 takes precedence over the MRZ one.
		return dataNascita != null ? dataNascita : formatta(dataNascitaMrz, Calendar.getInstance().get(Calendar.YEAR));
	}

	public void setDataNascita(String dataNascita) {
		this.dataNascita = dataNascita;
	}

	public String getDataScadenza() {
		return formatta(dataScadenzaMrz, 2099);
	}

	public String getCognome() {
		return cognome;
	}

	public String getNome() {
		return nome;
	}

	public String getSesso() {
		return sesso;
	}

	public String getCountry() {
		return country;
	}

	public Bitmap getFoto() {
		return foto;
	}

	public void setFoto(Bitmap foto) {
		this.foto = foto;
	}
}
