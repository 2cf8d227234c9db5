/* Stand-in for OpenCV's Android loader (org.opencv.android, issue 6). */
package org.opencv.android;

public class OpenCVLoader {
    public static boolean initDebug() {
        throw new UnsupportedOperationException("issue 6");
    }
}
