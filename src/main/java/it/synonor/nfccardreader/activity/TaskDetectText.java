package it.synonor.nfccardreader.activity;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Finds wide text-line boxes in the given frame and queues crops for the OCR tasks.
 */
public class TaskDetectText extends AsyncTask<Mat, Void, Boolean> {

    private static final String TAG = "m.recupero";

    @Override
    protected Boolean doInBackground(Mat... params) {

        Mat erode = new Mat();
        try {

            Mat mRGB = params[0];

            Mat mGray = mRGB.clone();

            Mat clone = mRGB.clone();

            //GaussianBlur gray
            Imgproc.cvtColor(mGray, mGray, Imgproc.COLOR_RGBA2GRAY);
            // A large 21×21 blur merges characters into blobs so the dilation can join them into
            // whole lines.
            Imgproc.GaussianBlur(mGray,mGray,new Size(21,21),0);

            Mat img_sobel = new Mat();
            Mat img_threshold = new Mat();

            //Convert to grayscale, Apply Threshold and Morphological Operations.
            //Find Contours, Draw Rectangles.

            Imgproc.Sobel(mGray, img_sobel, CvType.CV_8U, 0, 1);
            // The Sobel result is 8-bit, which THRESH_OTSU requires.
            Imgproc.threshold(img_sobel,img_threshold,0,255,Imgproc.THRESH_OTSU);

            int kernel_height=7; // tutti i parametri sotto sono stati ottimizzati per il TD1
            int kernel_width = 27;
            // A 27×7 kernel grows mostly sideways, joining characters along a line while keeping
            // rows apart.
            Mat kernel_dilate = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(kernel_width,kernel_height));
            Imgproc.dilate(img_threshold, img_threshold, kernel_dilate);

            List<MatOfPoint> contours = new ArrayList<MatOfPoint>();

            Imgproc.findContours(img_threshold,contours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

            Imgproc.cvtColor(mGray, mGray, Imgproc.COLOR_GRAY2RGB);
            MatOfPoint2f approxCurve = new MatOfPoint2f();
            //For each contour found
            int counter_rect = contours.size();

            // Fewer than 2 or more than 200 contours are taken as no usable MRZ, and nothing is
            // queued.
            if (counter_rect<2 || counter_rect>200)
                return true;

            int minWidthRect = mGray.cols()/4;

            List<Mat> rettangoloGood = new ArrayList<Mat>();
            // si tengono al massimo i primi 3 rettangoli abbastanza larghi e alti
            for (int i=0; i < counter_rect; i++)
            {
                //Convert contours(i) from MatOfPoint to MatOfPoint2f
                MatOfPoint2f contour2f = new MatOfPoint2f( contours.get(i).toArray() );

                //Approximate the contour polygon
                Imgproc.approxPolyDP(contour2f,approxCurve,3,true);

                //Get bounding rect of contour
                Rect rect = Imgproc.boundingRect(new MatOfPoint(approxCurve.toArray()));

                if(rect.width > minWidthRect  && rect.height>20) {
                    // The box is shifted by −2, but not past the image edge.
                    rettangoloGood.add(clone.submat(new Rect(Math.max(rect.x - 2, 0), Math.max(rect.y - 2, 0), rect.width, rect.height)));
                }
                if(rettangoloGood.size()==3)
                    break;

            }

            Log.i(TAG, "rettangoli trovati: "+rettangoloGood.size() );
            int sizeLista = rettangoloGood.size();
            // With isPE set, the first wide box alone is queued; otherwise exactly three boxes are
            // needed.
            if (sizeLista > 0 && MrzScanActivity.isPE == true)
                // sono nel caso di PE
                MrzScanActivity.rettangoliDetectText.add(new Mat[]{rettangoloGood.get(0)});

            else
                // caso di TD1 e TD3
                if (sizeLista == 3) {
                    Mat []listaRettangoliTmp = new Mat[2];
                    // The last two found boxes are stored in reverse order, so the final box
                    // becomes row 1.
                    listaRettangoliTmp[0] = rettangoloGood.get(sizeLista - 1);
                    listaRettangoliTmp[1] = rettangoloGood.get(sizeLista - 2);

                    // aggiungo gli ultimi 2 rettangoli trovati nell'array di Mat dei rettangoli
                    MrzScanActivity.rettangoliDetectText.add(listaRettangoliTmp);
                }


        } catch (Exception e) {
           e.printStackTrace();
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean b){

    }
}
