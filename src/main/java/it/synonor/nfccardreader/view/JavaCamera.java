package it.synonor.nfccardreader.view;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;

import org.opencv.android.JavaCameraView;
import org.opencv.core.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * Vista della camera con fuoco, risoluzione e flash sui parametri di android.hardware.Camera.
 */
public class JavaCamera extends JavaCameraView {

	public JavaCamera(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Imposta fuoco ed esposizione sul rettangolo (in pixel di un frame width x height), portato
	 * nello spazio -1000..1000 della camera.
	 */
	public void submitFocusAreaRect(Rect rect, int width, int height) {
		// This maps frame pixels to the camera's -1000..1000 space with integer division. For
		// example, with width 1920, x 480..1440 becomes -500..500. Clamping keeps edges that spill
		// off the frame inside the range Camera.Area accepts.
		android.graphics.Rect area = new android.graphics.Rect(
				Math.max(-1000, rect.x * 2000 / width - 1000),
				Math.max(-1000, rect.y * 2000 / height - 1000),
				Math.min(1000, (rect.x + rect.width) * 2000 / width - 1000),
				Math.min(1000, (rect.y + rect.height) * 2000 / height - 1000));
		List<Camera.Area> aree = new ArrayList<Camera.Area>();
		// 1000 is the highest weight a Camera.Area can have.
		aree.add(new Camera.Area(area, 1000));
		Camera.Parameters parametri = mCamera.getParameters();
		// Areas are set only when the device reports support for them. A zero maximum means the
		// list must be left unset.
		if (parametri.getMaxNumFocusAreas() > 0) {
			parametri.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			parametri.setFocusAreas(aree);
		}
		if (parametri.getMaxNumMeteringAreas() > 0)
			parametri.setMeteringAreas(aree);
		// setParameters applies the whole modified copy; changes to parametri alone do nothing.
		mCamera.setParameters(parametri);
	}

	public Camera.Size getResolution() {
		return mCamera.getParameters().getPreviewSize();
	}

	public List<Camera.Size> getResolutionList() {
		return mCamera.getParameters().getSupportedPreviewSizes();
	}

	/**
	 * La risoluzione col rapporto larghezza/altezza piu' vicino a quello del display e, a parita',
	 * la piu' grande.
	 */
	public Camera.Size getMyBestPreviewSize(List<Camera.Size> sizes, int width, int height) {
		// The ratio is long side over short side, so it does not depend on orientation and
		// compares directly with the landscape preview sizes. For example, 1920x1080 gives 1.778.
		double rapportoDisplay = (double) Math.max(width, height) / Math.min(width, height);
		Camera.Size migliore = null;
		double scartoMigliore = Double.MAX_VALUE;
		for (Camera.Size size : sizes) {
			double scarto = Math.abs((double) size.width / size.height - rapportoDisplay);
			// Ratios within 0.01 of each other count as a tie, and a tie goes to the larger area.
			// With a 4:3 display, 640x480 and 1920x1440 tie, so 1920x1440 wins.
			if (migliore == null || scarto < scartoMigliore - 0.01 || (Math.abs(scarto - scartoMigliore) <= 0.01
					&& size.width * size.height > migliore.width * migliore.height)) {
				migliore = size;
				scartoMigliore = scarto;
			}
		}
		// This returns null when sizes is empty.
		return migliore;
	}

	public void setResolution(Camera.Size size) {
		// The preview is stopped first because the preview size must not change while frames are
		// flowing.
		mCamera.stopPreview();
		Camera.Parameters parametri = mCamera.getParameters();
		parametri.setPreviewSize(size.width, size.height);
		mCamera.setParameters(parametri);
		// The frame size fields follow the new size so incoming frames are read with the right
		// dimensions.
		mFrameWidth = size.width;
		mFrameHeight = size.height;
		mCamera.startPreview();
	}

	public void turnOnFlash(boolean acceso) {
		// a camera chiusa non c'e' flash da accendere o spegnere
		if (mCamera == null)
			return;
		Camera.Parameters parametri = mCamera.getParameters();
		parametri.setFlashMode(acceso ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
		mCamera.setParameters(parametri);
	}
}
