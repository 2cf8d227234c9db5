/* Stand-in for OpenCV's Android camera view base (org.opencv.android): enableView connects the
   camera of the subclass and calls onCameraViewStarted, each preview frame goes to onCameraFrame,
   disableView disconnects it and calls onCameraViewStopped. The Mat onCameraFrame returns is not
   drawn on the surface. */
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

    protected CvCameraViewListener2 mListener;
    protected int mFrameWidth;
    protected int mFrameHeight;
    private boolean mAvviata = false;

    public CameraBridgeViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCvCameraViewListener(CvCameraViewListener2 listener) {
        mListener = listener;
    }

    public void enableView() {
        // Connects at once with the current size; OpenCV's view also waits until the surface
        // exists before connecting.
        if (mAvviata || !connectCamera(getWidth(), getHeight()))
            return;
        mAvviata = true;
        if (mListener != null)
            mListener.onCameraViewStarted(mFrameWidth, mFrameHeight);
    }

    public void disableView() {
        if (!mAvviata)
            return;
        mAvviata = false;
        disconnectCamera();
        if (mListener != null)
            mListener.onCameraViewStopped();
    }

    protected abstract boolean connectCamera(int width, int height);

    protected abstract void disconnectCamera();

    protected void deliverAndDrawFrame(CvCameraViewFrame frame) {
        if (mListener != null)
            mListener.onCameraFrame(frame);
    }
}
