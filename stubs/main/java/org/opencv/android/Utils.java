/* Stand-in for OpenCV's Android Mat/Bitmap converter (org.opencv.android): matToBitmap copies a
   gray, RGB or RGBA 8-bit Mat into the pixels of an ARGB_8888 Bitmap of the same size. */
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class Utils {
    public static void matToBitmap(Mat mat, Bitmap bitmap) {
        // A mismatch throws IllegalArgumentException here; OpenCV's native check throws
        // CvException.
        if (mat.cols() != bitmap.getWidth() || mat.rows() != bitmap.getHeight() || mat.depth() != CvType.CV_8U)
            throw new IllegalArgumentException("Mat e Bitmap non compatibili");
        Mat rgba = new Mat();
        if (mat.channels() == 1)
            Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_GRAY2RGBA);
        else if (mat.channels() == 3)
            Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_RGB2RGBA);
        else
            mat.copyTo(rgba);
        byte[] dati = new byte[(int) rgba.total() * 4];
        rgba.get(0, 0, dati);
        rgba.release();
        int[] pixel = new int[dati.length / 4];
        for (int i = 0; i < pixel.length; i++) {
            pixel[i] = (dati[4 * i + 3] & 0xff) << 24 | (dati[4 * i] & 0xff) << 16
                    | (dati[4 * i + 1] & 0xff) << 8 | (dati[4 * i + 2] & 0xff);
        }
        bitmap.setPixels(pixel, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
    }
}
