/* Stand-in for OpenCV's Android loader (org.opencv.android): initDebug loads the Linux natives
   that org.openpnp:opencv ships, instead of the app's libopencv_java4.so. */
package org.opencv.android;

public class OpenCVLoader {
    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
