package it.synonor.nfccardreader.activity;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Same queue handling as TaskAsincronoOcr but with grayscale adaptive-threshold preprocessing and
 * no stacked image.
 */
public class TaskAsincronoOcrAlternativo extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = "m.recupero";
    public static String recognizedText;

    @Override
    protected Boolean doInBackground(Void... params) {
        try {

            //controllo se la lista non è vuota ... in quel caso facevo crashare l'applicazione
            if (MrzScanActivity.rettangoliDetectText.size() > 0){
                //carico l'ultimo elemento salvato nella lista
                Mat[] righe = MrzScanActivity.rettangoliDetectText.get(MrzScanActivity.rettangoliDetectText.size() - 1);
                // In the isPE case only righe[0] exists; the other branch needs two crops.
                if (MrzScanActivity.isPE){

                    Mat riga1 = righe[0].clone(); // .clone serve per creare una matrice totalmente nuova
                    MrzScanActivity.rettangoliDetectText.remove(righe); // elimino la matrice da analizzare
                    riga1 = imageProc(riga1); // applico il preprocessing all'immagine ...

                    detectAndCheckMrz(riga1, null); // il primo parametro della lista è sicuramente la riga1 e quindi la passo

                } else {

                    Mat riga1 = righe[0].clone();
                    Mat riga2 = righe[1].clone();
                    MrzScanActivity.rettangoliDetectText.remove(righe);
                    riga1 = imageProc(riga1);
                    riga2 = imageProc(riga2);

                    detectAndCheckMrz(riga1, riga2);

                }
            }
        } catch (Exception exc) {
            Log.i(TAG," eccezione ocr ");
            exc.printStackTrace();
            return false;
        }
        return true;
    }

    public Mat imageProc(Mat pMat) throws Exception {

        Mat jniGrayMat = new Mat();
        Mat mGray = new Mat();

        // The input must have three channels for COLOR_RGB2GRAY, unlike the RGBA path in
        // TaskAsincronoOcr.
        Imgproc.cvtColor(pMat, mGray, Imgproc.COLOR_RGB2GRAY);

        //gaussian blur to reduce noise
        org.opencv.core.Size s = new org.opencv.core.Size(3, 3);
        Imgproc.GaussianBlur(mGray, jniGrayMat, s, 0);
        Core.normalize(jniGrayMat, jniGrayMat, 35, 255, Core.NORM_MINMAX);
        double dynamic = 1;
        double bright = 30;
        // The blurred and normalized image is brightened by 30 before the threshold.
        jniGrayMat.convertTo(jniGrayMat, -1, dynamic, bright);

        Mat adaptiveThreshold = new Mat();
        // A block size of 7 must be odd; each pixel is compared with its Gaussian-weighted 7×7
        // mean minus 3.
        Imgproc.adaptiveThreshold(jniGrayMat, adaptiveThreshold, 255, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C,
                Imgproc.THRESH_BINARY, 7, 3);
        return adaptiveThreshold;
    }

    @Override
    protected void onPostExecute(Boolean b){

    }

    public void detectAndCheckMrz(Mat pRigaMat, Mat secondaRiga) {
        try {

            Bitmap gray = Bitmap.createBitmap(pRigaMat.width(), pRigaMat.height(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(pRigaMat, gray);
            AnalisiOcr.baseApi.setImage(gray);
            recognizedText = AnalisiOcr.baseApi.getUTF8Text().trim();

            // logica riga2 td1 o td3
            if(secondaRiga!=null){
                Bitmap gray2 = Bitmap.createBitmap(secondaRiga.width(), secondaRiga.height(), Bitmap.Config.ARGB_8888);
                Utils.matToBitmap(secondaRiga, gray2);
                AnalisiOcr.baseApi.setImage(gray2);
                // Both rows are joined directly, matching the single-string layout
                // TaskAsincronoOcr produces.
                recognizedText += AnalisiOcr.baseApi.getUTF8Text().trim(); // la funzione trim toglie spazi e simili all'inizio e alla fine ...
            }

            AnalisiOcr.setTestoTradotto(recognizedText);


        } catch (Exception exc) {
            exc.printStackTrace();
            Log.i(TAG,"ho fatto l'end TOA ... ");
            cancel(true);
        }
    }
}
