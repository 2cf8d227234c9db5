/*
 * Collects a document number, an expiry date and a birth date by typing, by spinner date pickers
 * or by dictation in VocalRecActivity. Once validaCampi accepts them, it stores them as a new Mrz
 * in Eac.mrz and asks MainActivity to connect the document. Picked and dictated dates both go
 * through onDateSet, which the shared static corrente points at the expiry field (1) or the birth
 * field (2), and which keeps each date as a Date and as a yyMMdd string. The static Bundle
 * outStateChange carries the field texts across view recreation. A microphone click sets
 * stoChiamandoMic, onSaveInstanceState then marks the bundle to keep its data, and onViewCreated
 * restores or clears the fields from it.
 */
package it.synonor.nfccardreader.view;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tsongkha.spinnerdatepicker.DatePicker;
import com.tsongkha.spinnerdatepicker.DatePickerDialog;
import com.tsongkha.spinnerdatepicker.SpinnerDatePickerDialogBuilder;

import it.synonor.nfccardreader.R;
import it.synonor.nfccardreader.activity.MainActivity;
import it.synonor.nfccardreader.activity.VocalRecActivity;
import it.synonor.nfccardreader.beanAndUtils.Mrz;
import it.synonor.nfccardreader.logica.Eac;
import it.synonor.nfccardreader.manager.SoundManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class InserimentoManuale extends Fragment implements View.OnClickListener, DatePickerDialog.OnDateSetListener{

	/**
	 * yyMMdd form of the chosen birth date that goes into the Mrz. onDateSet sets it and
	 * resettaCampi clears it.
	 */
	public static String dataNascitaString = "";
	public static String dataScadenzaString = "";
	public static EditText numero_documento;
	private TextView numero_documento_label;
	public static TextView data_scadenza;
	private TextView data_scadenza_label;

	public static TextView data_nascita;
	private TextView data_nascita_label;
	private ImageView cerca_documento;
	private ImageView  reset_campi;
	private ImageView btnEsempioData;
	private ImageView btnEsempioDoc;
	private final String TAG 	= "m.recupero";
	private static boolean stoChiamandoMic = false;
	/**
	 * Static, so the saved texts outlive the fragment instance and any recreated view.
	 */
	protected static Bundle outStateChange = new Bundle();
	protected static SoundManager serialeSound;
	protected static SoundManager dataSound;

	/**
	 * Which date field the next onDateSet fills: 1 for expiry, 2 for birth.
	 */
	public static Integer corrente;
	/**
	 * Kept as Date for the comparisons in validaCampi and as the picker's starting date.
	 */
	private static Date dataNascitaDate = null;
	private static Date dataScadenzaDate;

	private ImageView mic1;
	private ImageView mic2;
	private ImageView mic3;
	private Typeface font;

	/** 
	 * Creazione della view
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_inserimento_manuale, container, false);

		/**********Inizio oggetti view**/
		/***
		 * Imposto il font
		 */
		font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/TitilliumWeb-Light.ttf");

		/***
		 * Campo seriale
		 */
		numero_documento = (EditText) view.findViewById(R.id.numero_documento);
		numero_documento_label = (TextView) view.findViewById(R.id.numero_documento_label);
		// Typed letters are forced to upper case as they are entered.
		numero_documento.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
		numero_documento.setText("");

		/***
		 * Campo scadenza
		 */
		data_scadenza = (TextView) view.findViewById(R.id.data_scadenza);
		data_scadenza_label = (TextView) view.findViewById(R.id.data_scadenza_label);
		data_scadenza.setText("");


		/***
		 * Campo nascita
		 */
		data_nascita = (TextView) view.findViewById(R.id.data_nascita);
		data_nascita_label = (TextView) view.findViewById(R.id.data_nascita_label);
		data_nascita.setText("");

		/***
		 * Bottone ricerca documento
		 */
		cerca_documento = (ImageView) view.findViewById(R.id.btn_connetti_documento);

		/***
		 * Bottone reset campi
		 */
		reset_campi = (ImageView) view.findViewById(R.id.btn_reset_campi);




		btnEsempioDoc = (ImageView) view.findViewById(R.id.btnEsempioDoc);
		btnEsempioData = (ImageView) view.findViewById(R.id.btnEsempioData);
		/**********fine oggetti view**/
		numero_documento.setTypeface(font);
		numero_documento_label.setTypeface(font);
		data_scadenza.setTypeface(font);
		data_scadenza_label.setTypeface(font);
		data_nascita.setTypeface(font);
		data_nascita_label.setTypeface(font);

		mic1 = (ImageView) view.findViewById(R.id.mic1);
		mic2 = (ImageView) view.findViewById(R.id.mic2);

		mic3 = (ImageView) view.findViewById(R.id.mic3);

		mic1.setOnClickListener(this);
		mic2.setOnClickListener(this);
		mic3.setOnClickListener(this);


		cerca_documento.setOnClickListener(this);
		reset_campi.setOnClickListener(this);
		data_nascita.setOnClickListener(this);
		data_scadenza.setOnClickListener(this);
		btnEsempioDoc.setOnClickListener(this);
		btnEsempioData.setOnClickListener(this);

		// Play the example sounds for the number and date help buttons.
		serialeSound = new SoundManager(getActivity(), R.raw.seriale);
		dataSound = new SoundManager(getActivity(), R.raw.data);

		return view;
	}


	/*************
	 * Gestione memorizzazione del bundle
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.i(TAG, "onSaveInstanceState ins manuale");


		// Writes to the static bundle rather than outState, so the values reach the next
		// onViewCreated. conserva_dati is true only when this save follows a microphone click, and
		// that flag is consumed here.
		outStateChange.putString("numero_documento", "" + numero_documento.getText());
		outStateChange.putString("data_scadenza", "" + data_scadenza.getText());
		outStateChange.putString("data_nascita", "" + data_nascita.getText());

		if(stoChiamandoMic){
			outStateChange.putBoolean("conserva_dati", true);
			stoChiamandoMic = false;
		}
		else
			outStateChange.putBoolean("conserva_dati", false);
	}

	/******************
	 * Gestione valori del bundle
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Bundle outStateChange = InserimentoManuale.outStateChange;
		try{

			// A bundle without the key, such as the one resettaCampi creates, reads as false and
			// clears the fields. After a restore the flag is set back to false, so the data is
			// restored only once.
			boolean conservaDati = outStateChange.getBoolean("conserva_dati");
			if(conservaDati){
				numero_documento.setText(outStateChange.getString("numero_documento"));
				data_scadenza.setText(outStateChange.getString("data_scadenza").toUpperCase());
				data_nascita.setText(outStateChange.getString("data_nascita").toUpperCase());
				outStateChange.putBoolean("conserva_dati", false);
			}
			else{
				InserimentoManuale.outStateChange.putString("numero_documento", "");
				InserimentoManuale.outStateChange.putString("data_scadenza", "");
				InserimentoManuale.outStateChange.putString("data_nascita", "");
				InserimentoManuale.outStateChange.putBoolean("conserva_dati", false);
				numero_documento.setText("");
				data_scadenza.setText("");
				data_nascita.setText("");
			}
		}
		catch(NullPointerException npe){
		}


		// The static bundle, not savedInstanceState, is handed to the superclass.
		super.onViewCreated(view, outStateChange);
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Same save as onSaveInstanceState, but it always asks the next onViewCreated to keep the
		// data.
		outStateChange.putString("numero_documento", "" + numero_documento.getText());
		outStateChange.putString("data_scadenza", "" + data_scadenza.getText());
		outStateChange.putString("data_nascita", "" + data_nascita.getText());
		outStateChange.putBoolean("conserva_dati", true);
		Log.i(TAG, "onconfig changed");
	}


	public static void resettaCampi() {
		// A new bundle without conserva_dati makes the next onViewCreated empty the fields. The
		// Date fields are not touched here.
		outStateChange = new Bundle();
		outStateChange.putString("numero_documento", "");
		outStateChange.putString("data_scadenza", "");
		outStateChange.putString("data_nascita", "");
		dataNascitaString = "";
		dataScadenzaString = "";

	}
	/**
	 * For example, 5 January 1982 is shown as "05 GENNAIO 1982" (upper-cased) and passed to the
	 * Mrz as "820105".
	 */
	String myFormat = "dd MMMM yyyy";
	String formatPES = "yyMMdd";
	SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.ITALIAN);
	SimpleDateFormat sdfPES = new SimpleDateFormat(formatPES, Locale.ITALIAN);

	/**
	 * onTouch text field data
	 */
	@Override
	public void onClick(View v) {

		MainActivity m = (MainActivity) getActivity();

		try{
			Log.i(TAG, "ontouch " + v.getId());


			// Built for every click but used only by the three microphone branches.
			Intent intent = new Intent(getContext(), VocalRecActivity.class);
			intent.setAction("vocalRec");


			if(v.getId() == data_scadenza.getId()){
				corrente = 1;
				// With no expiry chosen yet, the picker opens at 1 January 2010. The month is
				// 0-based, hence the -1 applied to "MM" below.
				int giorno = 1;
				int mese = 0;
				int anno = 2010;

				if(dataScadenzaDate != null) {
					giorno = Integer.parseInt((String) DateFormat.format("dd",   dataScadenzaDate));
					mese = Integer.parseInt((String) DateFormat.format("MM",   dataScadenzaDate)) -1;
					anno = Integer.parseInt((String) DateFormat.format("yyyy", dataScadenzaDate));
				}

				SpinnerDatePickerDialogBuilder builder = new SpinnerDatePickerDialogBuilder()
						.context(getContext())
						.callback(this)
						.defaultDate(anno, mese, giorno)
						.maxDate(Calendar.getInstance().get(Calendar.YEAR) + 50, Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.DAY_OF_MONTH))
						.minDate(2010, 0, 1);

				DatePickerDialog dialog = builder.build();
				dialog.show();

			}
			else if(v.getId() == data_nascita.getId()){
				corrente = 2;

				int giorno = 1;
				int mese = 0;
				int anno = 1990;

				if(dataNascitaDate != null) {
					giorno = Integer.parseInt((String) DateFormat.format("dd",   dataNascitaDate));
					mese = Integer.parseInt((String) DateFormat.format("MM",   dataNascitaDate)) -1;
					anno = Integer.parseInt((String) DateFormat.format("yyyy", dataNascitaDate));
				}

				SpinnerDatePickerDialogBuilder builder = new SpinnerDatePickerDialogBuilder()
						.context(getContext())
						.callback(this)
						.defaultDate(anno, mese, giorno)
						.maxDate(Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.DAY_OF_MONTH))
						.minDate(1900, 0, 1);

				DatePickerDialog dialog = builder.build();
				dialog.show();
			}
			else if(v.getId() == mic1.getId() ){
				// The flag makes the coming onSaveInstanceState keep the typed data. tipoDoc tells
				// the result handler which field the dictation is for, and all three branches use
				// request code 1.
				stoChiamandoMic = true;
				m.itemSelection(-4);
				intent.putExtra("tipoDoc", "numDoc");
				startActivityForResult(intent, 1);
			}
			else if(v.getId() == mic2.getId() ){
				stoChiamandoMic = true;
				m.itemSelection(-4);
				intent.putExtra("tipoDoc", "dataS");
				startActivityForResult(intent, 1);
			}
			else if(v.getId() == mic3.getId() ){
				stoChiamandoMic = true;
				m.itemSelection(-4);
				intent.putExtra("tipoDoc", "dataN");
				startActivityForResult(intent, 1);
			}
			else if(v.getId() == R.id.btn_connetti_documento){
				Log.i(TAG, "cliccato connetti alla smartcard!");
				// On success the saved state is reset so the next entry starts empty. On failure a
				// toast is shown.
				if(validaCampi()){
					Log.i(TAG, "Nascita: " + dataNascitaString + "Scadenza: " + dataScadenzaString);
					Eac.mrz = new Mrz(numero_documento.getText().toString().toUpperCase().trim(), dataNascitaString, dataScadenzaString);
					resettaCampi();
					m.itemSelection(-2);// Connetti il documento
				}
				else
					messaggio("Dati non conformi: Il numero documento deve avere 8 o 9 caratteri, la data di scandenza deve essere maggiore della data di nascita.  ");

			}

			else if(v.getId() == R.id.btn_reset_campi){
				resettaCampi();
				// After clearing the saved state, MainActivity is asked to select the manual entry
				// item again.
				m.itemSelection(R.id.menu_scan_manuale);

			}

			else if(v.getId() == R.id.btnEsempioDoc){
				serialeSound.playAndVibrate();
			}

			else if(v.getId() == R.id.btnEsempioData){
				dataSound.playAndVibrate();
			}




		}
		catch(Exception exc)
		{
			Log.i(TAG, "errore catturato");
			exc.printStackTrace();
		}
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		MainActivity m = (MainActivity) getActivity();
		Bundle extras;

		getActivity().getIntent().putExtra("action", "vocalRecActivity");
		try{
			Log.i(TAG, "onActivityResult requestCode:" + requestCode + "  resultCode:" + resultCode);

			// A null data throws here and lands in the catch below.
			extras = data.getExtras();

			if(extras != null){
				// Only results whose extras carry action "vocalRecActivity" are handled.
				if(extras.getString("action")!=null && extras.getString("action").equals("vocalRecActivity")){

					String tipoDoc = data.getStringExtra("tipoDoc");
					String testoTradotto = data.getStringExtra("testoTradotto");
					String err = data.getStringExtra("errore");


					Log.i(TAG, "data testoTradotto: " + testoTradotto);
					Log.i(TAG, "data err: " + err);

					// A non-empty error takes priority over the text. A null testoTradotto throws
					// and is caught below.
					if(err!=null && !err.equals("")){
						messaggio(err);

					}
					else if(testoTradotto.equals(""))
						messaggio("Non ho capito. Per favore ripeti.");
					else{
						if(tipoDoc.equals("numDoc"))
							numero_documento.setText(testoTradotto);


						else {
							// corrente is 1 for dataS (scadenza) and otherwise 2. onDateSet then
							// fills the expiry field for 1 and the birth field for 2.
							if(tipoDoc.equals("dataS"))
								corrente = 1;
							else
								corrente = 2;
							int testoLen = testoTradotto.length();
							// The last four characters give the year, the two before them the
							// month, and the rest the day, padded to two digits. For example,
							// "5011982" gives day "5" → "05", month "01" and year 1982, then
							// onDateSet(null, 1982, 0, 5). "15011982" gives day 15.
							if(testoLen == 8 || testoLen == 7){
								int anno,mese, giorno;

								anno = Integer.parseInt(testoTradotto.substring(testoTradotto.length()-4, testoTradotto.length()));
								mese = Integer.parseInt(testoTradotto.substring(testoTradotto.length()-6, testoTradotto.length()-4));
								giorno = Integer.parseInt(dueCifreI(testoTradotto.substring(0, testoTradotto.length()-6)));
								onDateSet(null,anno, mese-1, giorno);

							}
							else
								messaggio("Non ho capito, la data deve essere dettata nel formato es: 5 Gennaio 1982");
						}
					}
					// Saves the fields with the keep flag before reselecting the menu item, so a
					// rebuilt view shows the dictated values.
					onConfigurationChanged((m.getResources().getConfiguration()));
					m.itemSelection(R.id.menu_scan_manuale);


				}
				else Log.i(TAG, "data is null!!!!");


			}
			else Log.i(TAG, "data is null!!!!");
		}
		catch(Exception e){

			// Any failure, such as a non-numeric dictated date, falls back to reselecting manual
			// entry with no message.
			m.itemSelection(R.id.menu_scan_manuale);
		}


	}


	/**
	 * Prefixes "0" to any string whose length is not two, so "5" becomes "05" and "123" becomes
	 * "0123".
	 */
	public String dueCifreI(String giorno) throws Exception{
		if(giorno.length()==2) return giorno;
		else return "0"+giorno;
	}


	public void messaggio(String msg){

		Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();

	}


	/***
	 * Funzione per verificare se i campi sono stati riempiti correttamente
	 * */
	private boolean validaCampi() {
		boolean dataValida = false;
		try{
			// Rules: all three fields must be non-empty, the trimmed document number must have 7
			// to 9 characters, expiry must fall after birth, and birth must be before now.
			if(TextUtils.isEmpty(data_nascita.getText()) || TextUtils.isEmpty(data_scadenza.getText()) || TextUtils.isEmpty(numero_documento.getText()) ) return false;

			if(!numero_documento.getText().toString().trim().equals("") && numero_documento.getText().toString().trim().length() <= 9 && numero_documento.getText().toString().trim().length() >= 7 ){
				// For example, birth 5 January 1982 and expiry 1 January 2030 pass. A null Date
				// throws and the catch returns false.
				dataValida = dataScadenzaDate.after(dataNascitaDate) && dataNascitaDate.before(Calendar.getInstance().getTime());
				return true && dataValida;
			}


		}catch(Exception exc){
			exc.printStackTrace();
		}
		return false;
	}


	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
						  int dayOfMonth) {
		SimpleDateFormat formatoGiornoMeseAnno = new SimpleDateFormat("dd/MM/yyyy");

		try {
			// monthOfYear is 0-based. For example, (1982, 0, 5) builds "5/1/1982", which the
			// dd/MM/yyyy pattern still reads as 5 January 1982.
			Date d1 = formatoGiornoMeseAnno.parse(dayOfMonth+"/"+(monthOfYear+1) + "/" + year);

			// Any other value of corrente leaves both fields unchanged.
			if(corrente == 1) {

				data_scadenza.setText(sdf.format(d1).toUpperCase());
				dataScadenzaString = sdfPES.format(d1);
				dataScadenzaDate = d1;

			}
			else if(corrente == 2){

				data_nascita.setText(sdf.format(d1).toUpperCase());
				dataNascitaString = sdfPES.format(d1);
				dataNascitaDate = d1;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
}
