/*
 * Runs a four-page diagnostic wizard (document type choice, data entry, NFC test and outcome) in a
 * pager that cannot be swiped, with a step indicator kept in step. The pager, step view, title and
 * back button are static fields, so the static enableButtonFrom methods can move the wizard
 * forward from other classes. Those fields hold the views of the latest onCreateView, so that view
 * must exist before the methods are called. Moving back happens only through the back button in
 * onClick. The screen is locked to portrait while the fragment is started, and the timer of
 * FragmentDiagnostica_3 is cancelled when its page is left or the fragment pauses.
 */
package it.synonor.nfccardreader.view;

import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.githang.stepview.StepView;

import it.synonor.nfccardreader.R;

import java.util.Arrays;
import java.util.List;

public class DiagnosticaFragment extends android.support.v4.app.Fragment implements View.OnClickListener{

    //riferimenti al file xml del fragment
    View view;

    /**
     * Static so the static step methods can reach these views without a fragment instance.
     */
    private static StepView mStepView;
    private static CustomNonSwipeableViewPager pager;
    private static Button btnIndietro;
    EditText txtInfo;
    static TextView titolo;
    /**
     * Last values passed forward through the wizard; tipoCarta holds the type character, such as
     * the 'C' and 'P' sent by FragmentDiagnostica_1.
     */
    private static String numeroDocumento, dataDiNascita, dataDiScadenza;
    private static char tipoCarta;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Typeface font = Typeface.createFromAsset(getActivity().getAssets() ,"fonts/TitilliumWeb-Light.ttf");
        // Defines the xml file for the fragment
        view = inflater.inflate(R.layout.fragment_diagnostica_view_pager, container, false);
        // Portrait is requested here at creation time as well as in onStart.
        getActivity().setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        pager = (CustomNonSwipeableViewPager) view.findViewById(R.id.viewPager);
        // The child fragment manager makes the wizard pages belong to this fragment rather than to
        // the activity.
        pager.setAdapter(new MyPagerAdapter(getChildFragmentManager()));

        mStepView = (StepView) view.findViewById(R.id.step_view);


        // Four labels, one per pager page. The step view counts from 1, so pager page n is shown
        // as step n + 1.
        List<String> steps = Arrays.asList("Selezione", "Inserimento", "Test NFC", "Esito");
        mStepView.setSteps(steps);

        titolo = (TextView) view.findViewById(R.id.editText3);
        titolo.setTypeface(font);
        titolo.setText("SELEZIONA IL TIPO DI DOCUMENTO");

        btnIndietro = (Button) view.findViewById(R.id.indietro_button);
        btnIndietro.setTypeface(font);
        btnIndietro.setOnClickListener(this);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.i("m.recupero", "onDetach");
    };

    @Override
    public void onClick(View v) {

        try {
            if (v.getId() == btnIndietro.getId()) {
                // On the first page the back button does nothing.
                if (pager.getCurrentItem() > 0) {
                    // Going back from page 1 returns to the type choice, which has nothing before
                    // it, so the button is hidden.
                    if (pager.getCurrentItem() == 1) {
                        btnIndietro.setVisibility(View.GONE);
                        titolo.setText("SELEZIONA IL TIPO DI CARTA");
                    }
                    else if (pager.getCurrentItem() == 2)   {
                        titolo.setText("INSERISCI I DATI DELLA CARTA");
                        // Leaving the NFC test page stops its running timer.
                        FragmentDiagnostica_3.timerSecPassati.cancel();

                    }
                    // Moves back one page without animation. For example, going from page 2 to
                    // page 1 makes the step view select step 2.
                    pager.setCurrentItem(pager.getCurrentItem() - 1, false);
                    mStepView.selectedStep(pager.getCurrentItem() + 1);
                }
            }
        }
        catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    public static void enableButtonFrom1To2(char tipoCartaComunicata) {

        tipoCarta =  tipoCartaComunicata;

        // The Handler is bound to the looper of the calling thread, so this must be called from a
        // thread that has one. The 200 ms delay matches the wait FragmentDiagnostica_1 uses before
        // resetting its buttons.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                //Do something after 200ms
                mStepView.selectedStep(2);
                titolo.setText("INSERISCI I DATI DELLA CARTA");
                FragmentDiagnostica_2.updateDocType(tipoCarta);
                pager.setCurrentItem(1);
                btnIndietro.setVisibility(View.VISIBLE);
            }
        }, 200);


    }

    /**
     * Stores the entered data and passes it, with the MRZ check result, to the NFC page before
     * showing it. Unlike the first step, this switch happens immediately.
     */
    public static void enableButtonFrom2To3(char tipoCartaComunicata, String numeroDocumentoPassed,
                                            String dataDiNascitaPassed, String dataDiScadenzaPassed, Boolean isMrzOk) {

        tipoCarta =  tipoCartaComunicata;
        numeroDocumento = numeroDocumentoPassed;
        dataDiNascita = dataDiNascitaPassed;
        dataDiScadenza = dataDiScadenzaPassed;

        titolo.setText("AVVICINA IL DISPOSITIVO AL DOCUMENTO PER LA LETTURA DEL CHIP");
        FragmentDiagnostica_3.updateCheckDigit( tipoCarta,  numeroDocumento,  dataDiNascita,  dataDiScadenza, isMrzOk);
        mStepView.selectedStep(3);
        pager.setCurrentItem(2);



    }

    public static void enableButtonFrom3ToResult(char tipoCartaComunicata, Boolean result, String resultString, String verbose, int resultCertificati, String verificaCertificati) {
        // The back button is hidden on the result page, so onClick offers no way back from the
        // outcome.
        btnIndietro.setVisibility(View.GONE);
        tipoCarta =  tipoCartaComunicata;

        // result picks the title; a null Boolean here would throw when it is unboxed.
        if (result) {
            titolo.setText("DIAGNOSI ESEGUITA");
        }
        else {
            titolo.setText("DIAGNOSI FALLITA \n INVIACI IL REPORT DELLA DIAGNOSI");
        }
        FragmentDiagnostica_4.updateNFC( tipoCarta,  result, resultString, verbose, resultCertificati, verificaCertificati);
        mStepView.selectedStep(4);
        pager.setCurrentItem(3);



    }

    private class MyPagerAdapter extends FragmentPagerAdapter {

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public android.support.v4.app.Fragment getItem(int pos) {
            // Positions 0 to 3 map to the four pages, and any other position falls back to the
            // first page. getCount keeps the pager within that range.
            switch(pos) {

                case 0: return FragmentDiagnostica_1.nuovaIstanza();
                case 1: return FragmentDiagnostica_2.nuovaIstanza();
                case 2: return FragmentDiagnostica_3.nuovaIstanza();
                case 3: return FragmentDiagnostica_4.nuovaIstanza();
                default: return FragmentDiagnostica_1.nuovaIstanza();
            }
        }

        @Override
        public int getCount() {
            return 4;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pausing the wizard stops the NFC page's timer, whichever page is currently shown.
        if(FragmentDiagnostica_3.timerSecPassati != null)
        {
            FragmentDiagnostica_3.timerSecPassati.cancel();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // the portrait lock released in onStop is set again when the wizard is shown again
        getActivity().setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Releases the portrait lock so the activity's next screen can rotate freely.
        getActivity().setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }


    @Override
    public void onDestroy(){
        super.onDestroy();
    }


}
