/* Stand-in for OpenCV's Android camera view on android.hardware.Camera (org.opencv.android, issue 6). */
package org.opencv.android;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;

public class JavaCameraView extends CameraBridgeViewBase {

    protected Camera mCamera;

    public JavaCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
