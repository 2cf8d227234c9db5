/* Stand-in for the Tesseract Android API (tess-two's TessBaseAPI), handing on to Debian's
   `tesseract` command: setImage writes the Bitmap to a temporary PPM file, getUTF8Text runs
   `tesseract <file> stdout --tessdata-dir <datapath>/tessdata -l <language> --psm <mode>` with
   the variables set (e.g. the character whitelist) and returns what it prints. */
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TessBaseAPI {

    public static final String VAR_CHAR_WHITELIST = "tessedit_char_whitelist";

    /**
     * Only PSM_SINGLE_BLOCK is defined here, while tess-two defines every Tesseract page
     * segmentation mode.
     */
    public static final class PageSegMode {
        public static final int PSM_SINGLE_BLOCK = 6;
    }

    private String tessdata;
    private String language;
    private int pageSegMode = PageSegMode.PSM_SINGLE_BLOCK;
    private final Map<String, String> variabili = new LinkedHashMap<String, String>();
    private File immagine;

    /** datapath is the folder that holds tessdata/, as in tess-two. */
    public boolean init(String datapath, String language) {
        File dir = new File(datapath, "tessdata");
        // Only one traineddata file, named after the whole language string, is looked for. A
        // combined code such as eng+ita therefore fails here, although Tesseract itself accepts
        // it.
        if (!new File(dir, language + ".traineddata").isFile())
            return false;
        this.tessdata = dir.getAbsolutePath();
        this.language = language;
        return true;
    }

    public boolean setVariable(String var, String value) {
        // This always returns true, even for a name Tesseract does not know, whereas tess-two
        // reports a failed lookup with false.
        variabili.put(var, value);
        return true;
    }

    public void setPageSegMode(int mode) {
        pageSegMode = mode;
    }

    public void setImage(Bitmap bmp) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] pixel = new int[w * h];
        bmp.getPixels(pixel, 0, w, 0, 0, w, h);
        try {
            if (immagine == null) {
                immagine = File.createTempFile("tess", ".ppm");
                immagine.deleteOnExit();
            }
            OutputStream out = new BufferedOutputStream(new FileOutputStream(immagine));
            out.write(("P6\n" + w + " " + h + "\n255\n").getBytes(StandardCharsets.US_ASCII));
            for (int p : pixel) {
                out.write(p >> 16);
                out.write(p >> 8);
                out.write(p);
            }
            out.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getUTF8Text() {
        if (tessdata == null || immagine == null)
            throw new IllegalStateException("init e setImage vanno chiamati prima");
        List<String> cmd = new ArrayList<String>();
        cmd.add("tesseract");
        cmd.add(immagine.getAbsolutePath());
        cmd.add("stdout");
        cmd.add("--tessdata-dir");
        cmd.add(tessdata);
        cmd.add("-l");
        cmd.add(language);
        cmd.add("--psm");
        cmd.add(String.valueOf(pageSegMode));
        for (Map.Entry<String, String> v : variabili.entrySet()) {
            cmd.add("-c");
            cmd.add(v.getKey() + "=" + v.getValue());
        }
        try {
            Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            ByteArrayOutputStream testo = new ByteArrayOutputStream();
            InputStream in = p.getInputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0)
                testo.write(buf, 0, n);
            p.waitFor();
            return testo.toString("UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException("tesseract non eseguibile", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    public void end() {
        if (immagine != null)
            immagine.delete();
        immagine = null;
    }
}
