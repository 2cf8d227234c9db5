/* Stand-in for OpenCV's Android camera view on android.hardware.Camera (org.opencv.android):
   connectCamera opens the camera, starts the preview and turns each NV21 preview frame into an
   RGBA and a gray Mat for the listener. Under Robolectric, ShadowCamera is the device. */
package org.opencv.android;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.AttributeSet;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class JavaCameraView extends CameraBridgeViewBase {

    protected Camera mCamera;

    public JavaCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean connectCamera(int width, int height) {
        // The requested width and height are ignored and the camera's default preview size is
        // kept, whereas OpenCV's JavaCameraView picks a preview size that fits the view.
        try {
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            return false;
        }
        if (mCamera == null)
            return false;
        Camera.Parameters parametri = mCamera.getParameters();
        parametri.setPreviewFormat(ImageFormat.NV21);
        mCamera.setParameters(parametri);
        Camera.Size size = parametri.getPreviewSize();
        mFrameWidth = size.width;
        mFrameHeight = size.height;
        mCamera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                Camera.Size size = camera.getParameters().getPreviewSize();
                deliverAndDrawFrame(new JavaCameraFrame(data, size.width, size.height));
            }
        });
        mCamera.startPreview();
        return true;
    }

    @Override
    protected void disconnectCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }

    private static class JavaCameraFrame implements CvCameraViewFrame {
        private final Mat mYuv;
        private final int mWidth;
        private final int mHeight;

        JavaCameraFrame(byte[] data, int width, int height) {
            mWidth = width;
            mHeight = height;
            mYuv = new Mat(height + height / 2, width, CvType.CV_8UC1);
            mYuv.put(0, 0, data);
        }

        @Override
        public Mat rgba() {
            Mat rgba = new Mat();
            Imgproc.cvtColor(mYuv, rgba, Imgproc.COLOR_YUV2RGBA_NV21, 4);
            return rgba;
        }

        @Override
        public Mat gray() {
            return mYuv.submat(0, mHeight, 0, mWidth);
        }
    }
}
