/* Stand-in for OpenCV's Android Mat/Bitmap converter (org.opencv.android, issue 6). */
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.Mat;

public class Utils {
    public static void matToBitmap(Mat mat, Bitmap bitmap) {
        throw new UnsupportedOperationException("issue 6");
    }
}
