/* Stand-in for OpenCV's Android camera view base (org.opencv.android, issue 6). */
package org.opencv.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import org.opencv.core.Mat;

public abstract class CameraBridgeViewBase extends SurfaceView {

    public interface CvCameraViewFrame {
        Mat rgba();

        Mat gray();
    }

    public interface CvCameraViewListener2 {
        void onCameraViewStarted(int width, int height);

        void onCameraViewStopped();

        Mat onCameraFrame(CvCameraViewFrame inputFrame);
    }

    public CameraBridgeViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCvCameraViewListener(CvCameraViewListener2 listener) {
        throw new UnsupportedOperationException("issue 6");
    }

    public void enableView() {
        throw new UnsupportedOperationException("issue 6");
    }

    public void disableView() {
        throw new UnsupportedOperationException("issue 6");
    }
}
