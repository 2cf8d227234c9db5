package it.synonor.nfccardreader.activity;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Runs OCR on the newest crop pair queued in MrzScanActivity.rettangoliDetectText; the params list
 * is never read, the queue is the only input.
 */
public class TaskAsincronoOcr extends AsyncTask<List<Mat>, Void, Boolean> {

    private static final String TAG = "m.recupero";
    public static String recognizedText;
    Mat jniGrayMat = new Mat();
    Mat mGray = new Mat();

    @Override
    protected Boolean doInBackground(List<Mat>... params) {
        try {

            //controllo se la lista non è vuota ... in quel caso facevo crashare l'applicazione
            if (MrzScanActivity.rettangoliDetectText.size() > 0){
                //carico l'ultimo elemento salvato nella lista
                Mat[] righe = MrzScanActivity.rettangoliDetectText.get(MrzScanActivity.rettangoliDetectText.size() - 1);
                // In the isPE case the queued array holds one crop; otherwise it holds two, and
                // reading righe[1] on a single crop would throw and return false.
                if (MrzScanActivity.isPE){

                    // Cloning before removal lets the queue entry be dropped while this task keeps
                    // its own pixels to process in place.
                    Mat riga1 = righe[0].clone(); // .clone serve per creare una matrice totalmente nuova
                    // Removing by reference takes the entry off the queue even if OCR fails later,
                    // so a bad crop is not retried.
                    MrzScanActivity.rettangoliDetectText.remove(righe); // elimino la matrice da analizzare
                    riga1 = imageProc(riga1); // applico il preprocessing all'immagine ...

                    detectAndCheckMrz(riga1, null); // il primo parametro della lista è sicuramente la riga1 e quindi la passo
                    riga1.release();

                } else {

                    Mat riga1 = righe[0].clone();
                    Mat riga2 = righe[1].clone();
                    MrzScanActivity.rettangoliDetectText.remove(righe);
                    riga1 = imageProc(riga1);
                    riga2 = imageProc(riga2);

                    //costruisco l'immagine unica sommando le 2 righe ...
                    Mat immagineUnica = new Mat(new Size(Math.max(riga1.cols(), riga2.cols()),
                            riga1.rows() + riga2.rows()), riga1.type(),new Scalar(255));
                    riga1.copyTo(immagineUnica.submat(0,riga1.rows(),0,riga1.cols()));
                    riga2.copyTo(immagineUnica.submat(riga1.rows(),riga1.rows()+riga2.rows(),0,riga2.cols()));
                    // The stacked image is released right after building and never reaches OCR;
                    // each row is still recognised on its own.
                    immagineUnica.release();

                    detectAndCheckMrz(riga1, riga2);
                    riga1.release();
                    riga2.release();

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

        //gaussian blur to reduce noise
        Size s = new Size(5,5);
        // Blurs in place, so the caller's Mat is overwritten and then released; the clone taken
        // above keeps the queued crop untouched.
        Imgproc.GaussianBlur(pMat, pMat, s, 0);

        Mat grayMat = new Mat();
        Mat binaryMat = new Mat();


        //sharper of image to increase accuracy on text boundaries
        Mat blurred = new Mat();
        s = new Size(0, 0);
        Imgproc.GaussianBlur(pMat, blurred, s, 9);
        double alpha= 2, beta= -0.6, gamma= -5;
        // Unsharp mask: 2·src − 0.6·blur − 5, then ×1.1 + 3, so a pixel of 100 with blur 100
        // becomes (200 − 60 − 5)·1.1 + 3 = 151.5.
        Core.addWeighted(pMat, alpha, blurred, beta, gamma, blurred);
        double a= 1.1, b= 3;
        blurred.convertTo(pMat, -1, a, b);

        //remove colored reflections in mrz
        int threshold = 95;
        // Needs a four-channel Mat: the put writes four values and the RGBA2GRAY conversion below
        // expects four channels.
        for (int y = 0; y < pMat.rows(); y++) {
            for (int x = 0; x < pMat.cols(); x++) {
                double blue = pMat.get(y, x)[2];
                double green = pMat.get(y, x)[1];
                double red = pMat.get(y, x)[0];
                // A pixel is whitened when channel 0 is above 95 and beats both others, or when
                // all three exceed 95, removing bright or reddish reflections.
                if ((red > threshold && red > blue && red > green) ||
                        (red > threshold && green > threshold && blue > threshold))
                    pMat.put(y, x, 255, 255, 255, 255);
            }
        }
        Imgproc.cvtColor(pMat, grayMat, Imgproc.COLOR_RGBA2GRAY);

        // With THRESH_OTSU the 0 threshold is ignored and Otsu picks the level from the histogram.
        Imgproc.threshold(grayMat,binaryMat,0,255,Imgproc.THRESH_OTSU);
        // Only the result is kept: the input clone and the intermediate Mats are released.
        blurred.release();
        grayMat.release();
        pMat.release();
        return binaryMat;
    }

    @Override
    protected void onPostExecute(Boolean b){

    }

    public void detectAndCheckMrz(Mat pRigaMat, Mat secondaRiga) {
        try {

            // ARGB_8888 is the bitmap format matToBitmap accepts; the Mat must have the same size.
            Bitmap gray = Bitmap.createBitmap(pRigaMat.width(), pRigaMat.height(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(pRigaMat, gray);
            AnalisiOcr.baseApi.setImage(gray);
            recognizedText = AnalisiOcr.baseApi.getUTF8Text().trim();

            // logica riga2 td1 o td3
            if(secondaRiga!=null){
                Bitmap gray2 = Bitmap.createBitmap(secondaRiga.width(), secondaRiga.height(), Bitmap.Config.ARGB_8888);
                Utils.matToBitmap(secondaRiga, gray2);
                AnalisiOcr.baseApi.setImage(gray2);
                // The second row is appended with no separator, so the result is one unbroken
                // string for both rows.
                recognizedText += AnalisiOcr.baseApi.getUTF8Text().trim(); // todo controllare il trim
            }

            AnalisiOcr.setTestoTradotto(recognizedText);


        } catch (Exception exc) {
            exc.printStackTrace();
            Log.i(TAG,"ho fatto l'end TO ... ");
            // On failure the task is cancelled, so onPostExecute is not run.
            cancel(true);
        }
    }
}
