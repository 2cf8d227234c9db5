/*
 * Runs one speech-recognition session and returns the recognized text to the calling activity as
 * its result. onCreate asks the recognition service for its language details through
 * LanguageDetailsChecker and starts listening only if a recognizer exists and RECORD_AUDIO is
 * already granted. Otherwise onResume requests the permission and onRequestPermissionsResult
 * starts listening. onPartialResults and onResults keep testoTradotto current. onEndOfSpeech
 * normalizes that text, stores it in returnIntent with the "action" and "tipoDoc" extras, sets the
 * result and finishes. onError shows a toast and finishes.
 */
package it.synonor.nfccardreader.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import it.synonor.nfccardreader.R;

public class VocalRecActivity  extends AppCompatActivity  implements RecognitionListener {

	/**
	 * The recognizer belongs to this activity. avviaAttivita destroys any previous one before
	 * creating a new one, and onDestroy releases the last one.
	 */
	private SpeechRecognizer speech = null;
	private Intent recognizerIntent;
	/**
	 * Holds the latest recognized text. Partial and final results overwrite it, onEndOfSpeech
	 * normalizes it, and onError sets it to null.
	 */
	private String testoTradotto = "";
	private boolean isOnline;
	private static final String TAG="m.recupero";
	/**
	 * Result extras build up here across callbacks and are passed to setResult when speech ends.
	 */
	private Intent returnIntent = new Intent();
	private ImageView imageMic;
	private Activity activity;
	private static final int MY_PERMISSIONS_REQUEST_MIC = 1;
	private String languagePreference;
	private List<String> supportedLanguages;
	private String tipoDoc;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vocalreclayout);
		activity=this;
		imageMic = findViewById(R.id.microfono);
		// The values "dataS" and "dataN" turn on month-name conversion in onEndOfSpeech.
		tipoDoc = getIntent().getStringExtra("tipoDoc");
		Intent detailsIntent = new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS);
		// The service answers this ordered broadcast asynchronously, through
		// LanguageDetailsChecker.
		sendOrderedBroadcast(detailsIntent,null, new LanguageDetailsChecker(),null,Activity.RESULT_OK,null,null);
		try {
			isOnline = isOnline();
			Log.i(TAG, "is online: "+isOnline);
			final PackageManager pm = getPackageManager();
			final List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
			// When no activity handles ACTION_RECOGNIZE_SPEECH, nothing is started and the
			// activity stays open.
			if (activities.size() == 0) {
				Log.i(TAG, "Recognizer_not_present");
			}else if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED){
				// without the microphone permission the recognition starts once it is granted
				avviaAttivita();
			}		

		}catch (Exception exc) {
			// The error text is only stored in returnIntent; setResult is not called on this path.
			returnIntent.putExtra("errore", "Il servizio non è disponibile.");
			exc.printStackTrace();
		}
	}

	/**
	 * Restarts recognition from scratch, so a repeated call never leaves two recognizers listening
	 * at once.
	 */
	public void avviaAttivita() throws Exception  {
		if(speech!=null) {
			speech.stopListening();
			speech.destroy();			
		}
		createSpeechAgain(this);
	} 

	private void createSpeechAgain(VocalRecActivity voiceRecognitionActivity) {
		speech = SpeechRecognizer.createSpeechRecognizer(voiceRecognitionActivity);
		speech.setRecognitionListener(voiceRecognitionActivity);
		Log.i(TAG, speech.toString());

		recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		// Passes whatever LanguageDetailsChecker has stored so far, which may still be null.
		recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE,languagePreference);
		recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		// Asks for a single candidate, plus partial results so that onPartialResults can fill
		// testoTradotto before the final result arrives.
		recognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS,1);
		recognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS,true);
		recognizerIntent.putExtra(RecognizerIntent.EXTRA_RESULTS_PENDINGINTENT, true);
		speech.startListening(recognizerIntent);	
		Log.i(TAG, speech.toString());
	}


	private boolean isOnline() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}

	@Override
	public void onReadyForSpeech(Bundle params) {
		Log.i(TAG, "onReadyForSpeech");
	}

	@Override
	public void onBeginningOfSpeech() {
		Log.i(TAG, "onBeginningOfSpeech");
	}

	@SuppressLint("NewApi")
	@Override
	public void onRmsChanged(float rmsdB) {
		// Tints the microphone red at the first positive level; nothing here clears the tint.
		if(rmsdB>0.0)imageMic.setColorFilter(Color.RED);
	}

	@Override
	public void onBufferReceived(byte[] buffer) {
		Log.i(TAG, "onBufferReceived");		
	}

	@Override
	public void onEndOfSpeech() {
		Log.i(TAG, "onEndOfSpeech: vocal activity");
		try {				
			returnIntent.putExtra("action", "vocalRecActivity");
			returnIntent.putExtra("tipoDoc", tipoDoc);
			// The recognizer is shut down here, so the text used below is only what the earlier
			// callbacks stored.
			speech.cancel();
			speech.stopListening();
			speech.destroy();
			// Example: "x minore ypsilon sei" becomes "XMINOREYPSILONSEI" after uppercasing and
			// whitespace removal, then "X<Y6" after the three replacements.
			testoTradotto =testoTradotto.toUpperCase();
			testoTradotto = testoTradotto.replaceAll("\\s", "");
			testoTradotto = testoTradotto.replaceAll("MINORE", "<");
			testoTradotto = testoTradotto.replaceAll("YPSILON", "Y");
			testoTradotto = testoTradotto.replaceAll("SEI", "6");
			Log.i(TAG, "onEndOfSpeech passo tipoDoc:"+tipoDoc+" testoTradotto:"+testoTradotto);
			// If the tipoDoc extra is missing, equals throws a NullPointerException and the
			// generic catch returns RESULT_CANCELED. Example: "12 marzo 1980" arrives here as
			// "12MARZO1980", and replaceMonth turns it into "12031980".
			if(tipoDoc.equals("dataS") || tipoDoc.equals("dataN")){
				testoTradotto = replaceMonth(testoTradotto);
			}
			returnIntent.putExtra("testoTradotto", testoTradotto);
			setResult(RESULT_OK, returnIntent);
		}catch(ArrayIndexOutOfBoundsException e){
			returnIntent.putExtra("errore", "Errore sulla data. Ripeti per favore.");
			setResult(RESULT_CANCELED, returnIntent);	
		}catch (Exception exc) {
			exc.printStackTrace();
			setResult(RESULT_CANCELED, returnIntent);   	
		} finally {
			// Every path closes the activity, whether it succeeds or fails.
			finish();
		}
	}

	@Override
	public void onError(int errorCode) {
		try{
			String errorMessage = getErrorText(errorCode);
			// No result is set here, so the caller gets whatever setResult stored earlier, or the
			// default RESULT_CANCELED.
			testoTradotto = null;
			messaggio(errorMessage);			
			Log.e(TAG, "FAILED "+ errorMessage);
		}catch(Exception e){
			Log.i(TAG, "errore Servizio al momento non disponibile.");
		}
		finish();
	} 

	@Override
	public void onEvent(int eventType, Bundle params) {
		Log.i(TAG, "onEvent");
	}

	@Override
	public void onPartialResults(Bundle data) {
		Log.i(TAG, "onPartialResults: ");
		try {						
			String out = "";
			// A missing results list makes the loop throw; the empty catch then leaves
			// testoTradotto unchanged.
			ArrayList<String> matches = data.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
			for (String mat : matches) out +=mat;
			// Unstable text is the recognizer's not-yet-final tail, appended so the stored text
			// reflects everything heard so far; bundles often have none.
			ArrayList<String> unstableMatches = data.getStringArrayList("android.speech.extra.UNSTABLE_TEXT");
			String unstableText = "";
			if (unstableMatches != null) for (String mat : unstableMatches) unstableText +=mat;
			testoTradotto=out+unstableText;
		}catch(Exception exc) {}	
	}


	@Override
	public void onResults(Bundle data) {
		try{
			Log.i(TAG, "onResults");
			String out = "";
			ArrayList<String> matches = data.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
			for (String mat : matches)	out +=mat;
			// An empty final result keeps the last partial text instead of wiping it.
			if(!out.equals(""))testoTradotto=out;			
		}
		catch (Exception exc) {
			exc.printStackTrace();
		}

	}


	/**
	 * Scans the months from January to December and replaces only the first one found with its
	 * two-digit number, taken from the array index. The empty entry at index 0 keeps each index
	 * equal to its month number, so "APRILE" at index 4 becomes "04".
	 */
	private String replaceMonth(String testo) throws Exception {
		String[] mesi = {"","GENNAIO", "FEBBRAIO", "MARZO", "APRILE", "MAGGIO", "GIUGNO",
				"LUGLIO", "AGOSTO", "SETTEMBRE", "OTTOBRE", "NOVEMBRE", "DICEMBRE"};
		// When no month matches, the text is returned unchanged (a date spoken as digits).
		for (int i = 1; i < mesi.length; i++) {
			if(testo.indexOf(mesi[i])!=-1) {
				testo = testo.replaceAll(mesi[i], dueCifreI(""+i));
				break;
			}
		}
		return testo;
	}

	/**
	 * Puts one "0" in front of any string that is not exactly two characters long: "4" gives "04",
	 * and "12" stays "12".
	 */
	public String dueCifreI(String i) throws Exception{
		if(i.length()!=2)  		return 0+i;
		return (i);
	}

	@Override
	public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
		Log.i(TAG, "onSaveInstanceState: vocal activity");
		
		super.onSaveInstanceState(outState, outPersistentState);
	}


	/**
	 * Any code not listed below falls to the default message that asks the user to repeat.
	 */
	public static String getErrorText(int errorCode) {
		Log.i(TAG, "onResume getErrorText: "+errorCode);
		String message;
		switch (errorCode) {
		case SpeechRecognizer.ERROR_AUDIO:
			message = "Audio recording error";			
			break;
		case SpeechRecognizer.ERROR_CLIENT:
			message = "Client side error";
			break;
		case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
			message = "Permessi non sufficienti";
			break;
		case SpeechRecognizer.ERROR_NETWORK:
			message = "Errore di rete";
			break;
		case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
			message = "Timeout network";
			break;
		case SpeechRecognizer.ERROR_NO_MATCH:
			message = "No match";
			break;
		case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
			message = "Servizio non accessibile. ";
			break;
		case SpeechRecognizer.ERROR_SERVER:
			message = "Modalità offline non disponibile";
			break;
		case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
			message = "Nessun input";
			break;
		default:
			message = "Non ho capito, per favore ripeti.";
			break;
		}
		return message;
	}



	public void messaggio(String msg) {
		// Posts the toast to the UI thread, so this method works from any thread.
		runOnUiThread(new Runnable() {  
			@Override
			public void run() {  
				Context context = getApplicationContext(); CharSequence text = msg;  int duration= Toast.LENGTH_LONG; Toast toast= Toast.makeText(context, text, duration); toast.show();
			}
		});
	}


	@Override
	public void onPause() {
		Log.i(TAG, "onResume onPause");
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(TAG, "onResume vocalrecactivity");
		int permissionCheck = ContextCompat.checkSelfPermission(getApplicationContext(),Manifest.permission.RECORD_AUDIO);
		if (permissionCheck!= PackageManager.PERMISSION_GRANTED) {
			// The request repeats on every resume while the permission is missing; the answer
			// arrives in onRequestPermissionsResult.
			ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO},MY_PERMISSIONS_REQUEST_MIC);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		// Only MY_PERMISSIONS_REQUEST_MIC is expected; any other code throws.
		case MY_PERMISSIONS_REQUEST_MIC: {
			try {
				// A grant starts recognition. A denial or an empty result array goes through
				// onError, which shows the permissions message and finishes.
				if (grantResults.length > 0&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {avviaAttivita();}
				else onError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS);
			} catch (Exception exc) {
				returnIntent.putExtra("errore", "Il servizio non è disponibile.");
				exc.printStackTrace();
			}
			return;
		}
		default:throw new IllegalStateException("Unexpected value: " + requestCode);
		}
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy VocalRec");
		super.onDestroy();
		if(speech!=null) {
			speech.stopListening();
			speech.destroy();			
		}
	}


	
	@Override
	public void onBackPressed() {
		Log.i(TAG, "onBackPressed vocalrecactivity");
		// This local intent hides the field, so a back press returns only the "action" extra,
		// without tipoDoc or any text.
		Intent returnIntent = new Intent();
		returnIntent.putExtra("action", "vocalRecActivity");
		setResult(RESULT_CANCELED, returnIntent);
		finish();
	}
	
	public class LanguageDetailsChecker extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// getResultExtras(true) gives an empty bundle when the service set none, so both
			// checks are then skipped.
			Bundle results = getResultExtras(true);
			if (results.containsKey(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE)) {
				languagePreference =results.getString(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE);
				Log.i(TAG, "LINGUA di default: "+languagePreference);
			}

			if (results.containsKey(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES)) {
				supportedLanguages =results.getStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES);
				Log.i(TAG, "Lingua supportata: "+supportedLanguages);
			}
		}
	} 



}
