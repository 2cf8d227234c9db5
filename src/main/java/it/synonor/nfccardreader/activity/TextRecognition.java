package it.synonor.nfccardreader.activity;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/**
 * Riconoscimento del testo dell'MRZ in un frame della camera. La prima esecuzione e' senza
 * parametri (serve solo a portare lo stato a FINISHED); poi una per frame con {"matrice": Mat,
 * "rect": Rect}. Finche' AnalisiOcr.containsChar e' falso si cerca solo se la striscia stretta
 * contiene caratteri dell'MRZ; poi TaskDetectText mette in coda le righe del ritaglio e
 * TaskAsincronoOcr le legge, nello stesso thread di questo task.
 */
public class TextRecognition extends AsyncTask<Map<String, Object>, Void, Boolean> {

	private static final String TAG = "TextRecognition";

	@Override
	protected Boolean doInBackground(Map<String, Object>... params) {
		// This is the warm-up run, which has no map.
		if (params.length == 0)
			return false;
		try {
			if (MrzScanActivity.rettangoliDetectText == null)
				MrzScanActivity.rettangoliDetectText = Collections.synchronizedList(new ArrayList<Mat[]>());
			Mat matrice = (Mat) params[0].get("matrice");
			Rect rect = (Rect) params[0].get("rect");
			// clone copies the crop, so it shares no memory with the frame.
			Mat ritaglio = matrice.submat(rect).clone();
			if (!AnalisiOcr.containsChar) {
				Mat striscia = new Mat();
				Imgproc.cvtColor(ritaglio, striscia, Imgproc.COLOR_RGBA2GRAY);
				// With THRESH_OTSU the threshold value 0 is ignored and taken from the histogram.
				Imgproc.threshold(striscia, striscia, 0, 255, Imgproc.THRESH_OTSU);
				Bitmap bmp = Bitmap.createBitmap(striscia.width(), striscia.height(), Bitmap.Config.ARGB_8888);
				Utils.matToBitmap(striscia, bmp);
				AnalisiOcr.baseApi.setImage(bmp);
				// Any recognised character switches to full reading from the next frame. This
				// return reports that, not that an MRZ was found.
				AnalisiOcr.containsChar = AnalisiOcr.baseApi.getUTF8Text().trim().length() > 0;
				return AnalisiOcr.containsChar;
			}
			// Called directly, both run synchronously in this background thread, not as separate
			// tasks.
			new TaskDetectText().doInBackground(ritaglio);
			new TaskAsincronoOcr().doInBackground();
		} catch (Exception exc) {
			// A failing frame is only logged, and the current trovato is still returned.
			Log.e(TAG, "riconoscimento non riuscito", exc);
		}
		return AnalisiOcr.trovato;
	}
}
