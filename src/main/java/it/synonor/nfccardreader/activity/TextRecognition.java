package it.synonor.nfccardreader.activity;

import android.os.AsyncTask;

import java.util.Map;

/**
 * Riconoscimento del testo dell'MRZ in un frame della camera (issue 6).
 */
public class TextRecognition extends AsyncTask<Map<String, Object>, Void, Boolean> {

	@Override
	protected Boolean doInBackground(Map<String, Object>... params) {
		throw new UnsupportedOperationException("issue 6");
	}
}
