/*
 * Shows the progress of a card read on an arc gauge, driven by shared static state in
 * Progressione. Each resume clears that state, makes a new Timer and schedules a task that runs
 * every 500 ms after a 1 s delay. Each tick moves onto the UI thread, reads the current
 * percentage, raises the shared counter by one, and shows step labels and check marks by range. At
 * 100 it stops the timer and asks MainActivity to switch screen; on a blocking error it stops,
 * waits five seconds, sends the error log and goes home. When no read is running it resets the
 * gauge and step views on each tick; onPause cancels the timer.
 */
package it.synonor.nfccardreader.view;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.ArcProgress;

import it.synonor.nfccardreader.R;
import it.synonor.nfccardreader.activity.MainActivity;
import it.synonor.nfccardreader.beanAndUtils.Progressione;

import java.util.Timer;
import java.util.TimerTask;

public class ProgressioneFragment extends Fragment {

    private static final String TAG = "m.recupero";
    /**
     * Static, so the gauge reference is shared by every instance and points to the one from the
     * most recent onCreateView.
     */
    public static ArcProgress donutProgress;
    public TextView txtErrore,txtStepBac,txtStepInfo,txtStepFoto,titolo_progressione;
    public ImageView txtStepBac_img,txtStepFoto_img,txtStepInfo_img;
    /**
     * Static and shared; pulisci replaces it with a fresh Timer on each resume, and onPause,
     * completion and errors cancel it.
     */
    public static Timer timer;
    private Typeface font;
    private static View view;
    private View dialog_esempio_nfc;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_progressione, container, false);
        donutProgress = (ArcProgress) view.findViewById(R.id.donut_progress);
        txtErrore = (TextView) view.findViewById(R.id.txtErrore);
        txtStepBac = (TextView) view.findViewById(R.id.txtStepBac);
        txtStepFoto = (TextView) view.findViewById(R.id.txtStepFoto);
        txtStepInfo = (TextView) view.findViewById(R.id.txtStepInfo);
        titolo_progressione = (TextView) view.findViewById(R.id.titolo_progress);
        txtStepBac_img = (ImageView) view.findViewById(R.id.txtStepBac_check);
        txtStepFoto_img = (ImageView) view.findViewById(R.id.txtStepFoto_check);
        txtStepInfo_img = (ImageView) view.findViewById(R.id.txtStepInfo_check);


        txtStepBac_img.setVisibility(View.INVISIBLE);
        txtStepFoto_img.setVisibility(View.INVISIBLE);
        txtStepInfo_img.setVisibility(View.INVISIBLE);

        font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/TitilliumWeb-Light.ttf");
        txtErrore.setTypeface(font);
        txtStepBac.setTypeface(font);
        txtStepInfo.setTypeface(font);
        txtStepFoto.setTypeface(font);
        titolo_progressione.setTypeface(font);

        dialog_esempio_nfc =view.findViewById(R.id.dialog_esempio_nfc);
        // The example panel shows until a tick finds a read in progress, which hides it.
        dialog_esempio_nfc.setVisibility(View.VISIBLE);


        Log.i(TAG,"fragmentProg onCreateView");
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // An exception from starting the timer is only printed, so the screen stays up without
            // updates.
            pulisci();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i(TAG, "onResume progressioneFragment");
    }

    public void pulisci() throws Exception {
        Log.i(TAG, "progressionefragment pulisci");
        // The shared state is cleared before the new timer starts, so the first tick cannot see
        // the previous read's values.
        Progressione.svuotaProgressione();
        // A new Timer is needed because a cancelled java.util.Timer refuses further schedule calls
        // with an IllegalStateException.
        timer = new Timer();
        setProgressione();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "onPause progressioneFragment");
        // The timer is null only if no resume has created one yet in this process.
        if (timer != null)
            timer.cancel();
    }

    public void setProgressione() throws Exception {

        try {

            // This exception is caught by this method's own catch below, which prints it and
            // cancels the timer, so it does not reach pulisci.
            if (getActivity() == null) {
                Log.i(TAG, "mainActivity == null");
                throw new Exception("ProgressioneFragment mainActivity == null");
            }
            timer.schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            // The TimerTask runs on the timer's background thread, while views may
                            // only be changed on the UI thread, hence the hop; getActivity is read
                            // again on every tick.
                            getActivity().runOnUiThread(
                                    new Runnable() {
                                        public void run() {
                                            //mando l'aggiornamento alla progress

                                            if (Progressione.inEsecuzione){

                                                dialog_esempio_nfc.setVisibility(View.INVISIBLE);

                                                // The error is checked before the counter moves, so
                                                // the gauge freezes at its last value, and
                                                // riavviaApp cancels the timer so no more ticks
                                                // follow.
                                                if(Progressione.erroreBloccante){

                                                    //invochiamo metodo di riavvio
                                                    riavviaApp();
                                                    return;

                                                }

                                                // p is the value before the increment. If the count
                                                // starts at 0, p reaches 100 on the 101st tick, 1 s
                                                // + 100 × 500 ms = 51 s after scheduling.
                                                int p = Progressione.percentuale;
                                                Progressione.percentuale++;

                                                donutProgress.setProgress(p);
                                                txtErrore.setText(Progressione.testoErrore);

                                                // The ranges use strict bounds, so p equal to 5, 15,
                                                // 16 or 85 matches none of them. Those ticks change
                                                // nothing, and views already made visible stay
                                                // visible.
                                                if(p<5){
                                                    txtStepBac.setVisibility(View.VISIBLE);
                                                }

                                                // From 6 to 14 the first step's check mark appears.
                                                if(p>5 && p<15){
                                                    txtStepBac.setVisibility(View.VISIBLE);
                                                    txtStepBac_img.setVisibility(View.VISIBLE);

                                                }

                                                // From 17 to 84 the second step label joins the
                                                // first.
                                                if(p>16 && p<85){
                                                    txtStepBac.setVisibility(View.VISIBLE);
                                                    txtStepFoto.setVisibility(View.VISIBLE);
                                                    txtStepBac_img.setVisibility(View.VISIBLE);
                                                }

                                                // From 86 to 99 the third label and the second check
                                                // mark appear.
                                                if(p>85 && p<100) {
                                                    txtStepBac.setVisibility(View.VISIBLE);
                                                    txtStepFoto.setVisibility(View.VISIBLE);
                                                    txtStepBac_img.setVisibility(View.VISIBLE);
                                                    txtStepInfo.setVisibility(View.VISIBLE);
                                                    txtStepFoto_img.setVisibility(View.VISIBLE);
                                                }

                                                // This range lies inside the previous one; the only
                                                // new effect for 96 to 99 is the third check mark.
                                                if(p>95 && p<100) {
                                                    txtStepBac.setVisibility(View.VISIBLE);
                                                    txtStepFoto.setVisibility(View.VISIBLE);
                                                    txtStepBac_img.setVisibility(View.VISIBLE);
                                                    txtStepInfo.setVisibility(View.VISIBLE);
                                                    txtStepFoto_img.setVisibility(View.VISIBLE);

                                                    txtStepInfo_img.setVisibility(View.VISIBLE);
                                                }

                                                //se dono raggiunto il 100 mi sposta nella pagina successiva
                                                if (p>=100) {

                                                    timer.cancel();

                                                    Log.i(TAG,"ho finito la progressione apro l'anagrafica");
                                                    //spostiamo(se ce la facciamo)
                                                    avviaAnagrafica();

                                                }


                                            }
                                            else{//SVUOTO LA PROGRESSIONE perche rimane memoria
                                                // Runs on every idle tick, so a view shown by a
                                                // previous run is hidden within 500 ms, and the
                                                // current error text is centred.
                                                donutProgress.setProgress(0);
                                                txtStepBac.setVisibility(View.INVISIBLE);
                                                txtStepBac_img.setVisibility(View.INVISIBLE);
                                                txtStepFoto.setVisibility(View.INVISIBLE);
                                                txtStepFoto_img.setVisibility(View.INVISIBLE);
                                                txtStepInfo.setVisibility(View.INVISIBLE);
                                                txtStepInfo_img.setVisibility(View.INVISIBLE);

                                                txtErrore.setText(Progressione.testoErrore);
                                                txtErrore.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                                            }
                                        }
                                    });


                        }
                    },
                    1000L,   // initial delay
                    500L);  // subsequent rate

        } catch (Exception exc) {
            // This also catches the IllegalStateException that schedule throws if the timer was
            // already cancelled.
            exc.printStackTrace();
            if (timer != null)
                timer.cancel();
        }
    }

    public void riavviaApp(){
        Log.i(TAG, "Riavvio l'app");

        // Shows the final error text before the ticks stop, since the cancelled timer will not
        // refresh it again.
        txtErrore.setText(Progressione.testoErrore);
        timer.cancel();


        // Only onFinish does anything, so this is a five-second delay. The timer is created from
        // the UI-thread runnable, so its callbacks also arrive on the UI thread.
        CountDownTimer ourCountDownTimer = null;
        // wait five seconds before going back to the home page
        long millisInFuture = 5 * 1000;
        long countDownInterval = 1 * 1000;
        ourCountDownTimer = new CountDownTimer(millisInFuture, countDownInterval) {
            @Override
            public void onTick(long millisUntilFinished) {}

            @Override
            public void onFinish() {

                // Nothing is left to do if the user has already left the screen.
                MainActivity m = (MainActivity)getActivity();
                if (m == null)
                    return;
                // The error log is sent before navigating, while the activity reference is still
                // known to be attached.
                m.spedisciLogErrori();
                m.vaiHome();
            }
        };
        ourCountDownTimer.start();
    }

    //tentiamo di spostare
    public void avviaAnagrafica(){
        //tecnicamente non corretto, ma funzionale
        ((MainActivity)getActivity()).itemSelection(-3);
    }

}
