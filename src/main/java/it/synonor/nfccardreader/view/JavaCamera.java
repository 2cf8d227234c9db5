package it.synonor.nfccardreader.view;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;

import org.opencv.android.JavaCameraView;
import org.opencv.core.Rect;

import java.util.List;

/**
 * Vista della camera con fuoco, risoluzione e flash (issue 6).
 */
public class JavaCamera extends JavaCameraView {

	public JavaCamera(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void submitFocusAreaRect(Rect rect, int width, int height) {
		throw new UnsupportedOperationException("issue 6");
	}

	public Camera.Size getResolution() {
		throw new UnsupportedOperationException("issue 6");
	}

	public List<Camera.Size> getResolutionList() {
		throw new UnsupportedOperationException("issue 6");
	}

	public Camera.Size getMyBestPreviewSize(List<Camera.Size> sizes, int width, int height) {
		throw new UnsupportedOperationException("issue 6");
	}

	public void setResolution(Camera.Size size) {
		throw new UnsupportedOperationException("issue 6");
	}

	public void turnOnFlash(boolean acceso) {
		throw new UnsupportedOperationException("issue 6");
	}
}
