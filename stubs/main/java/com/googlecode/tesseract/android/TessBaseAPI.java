/* Stand-in for the Tesseract Android API (tess-two), handing on to Debian's tesseract command (issue 6). */
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;

public class TessBaseAPI {
    public boolean init(String datapath, String language) {
        throw new UnsupportedOperationException("issue 6");
    }

    public boolean setVariable(String var, String value) {
        throw new UnsupportedOperationException("issue 6");
    }

    public void setPageSegMode(int mode) {
        throw new UnsupportedOperationException("issue 6");
    }

    public void setImage(Bitmap bmp) {
        throw new UnsupportedOperationException("issue 6");
    }

    public String getUTF8Text() {
        throw new UnsupportedOperationException("issue 6");
    }

    public void end() {
        throw new UnsupportedOperationException("issue 6");
    }
}
