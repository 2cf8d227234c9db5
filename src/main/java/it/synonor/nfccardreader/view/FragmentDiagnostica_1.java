/*
 * First wizard page, where two image buttons let the user pick card or passport. A click
 * highlights the choice and reports 'C' or 'P' to the host activity through DocSelected. Both
 * buttons are then locked for 200 ms before their unselected look is restored, so repeated taps
 * within that time send nothing. onAttach requires the host activity to implement DocSelected.
 */
package it.synonor.nfccardreader.view;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import it.synonor.nfccardreader.R;

public class FragmentDiagnostica_1 extends android.support.v4.app.Fragment
        implements View.OnClickListener {

    ImageButton btnPassport, btnCard;
    DocSelected mCallback;
    View view;

    /**
     * Implemented by the host activity, which receives 'C' for card or 'P' for passport.
     */
    public interface DocSelected {
        public void enableButtonFrom1To2(char tipoCarta);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defines the xml file for the fragment
        view = inflater.inflate(R.layout.fragment_diag1, container, false);

        //Passport Type
        btnPassport = (ImageButton) view.findViewById(R.id.pass_button);

        //Card type
        btnCard = (ImageButton) view.findViewById(R.id.carta_button);

        btnCard.setOnClickListener(this);
        btnPassport.setOnClickListener(this);
        // Both buttons start unselected; their images come from the layout.
        btnPassport.setSelected(false);
        btnCard.setSelected(false);

        return view;
    }


    /**
     * Factory used by the pager adapter; the page is created without arguments.
     */
    public static FragmentDiagnostica_1 nuovaIstanza() {
        //istanzio una nuova pagina
        FragmentDiagnostica_1 f = new FragmentDiagnostica_1();
        Bundle args = new Bundle();  //qua potrei passare dei parametri se volessi alla pagina appena creata
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A failed cast becomes a ClassCastException naming the activity, so a host without
            // DocSelected fails as soon as the page is attached.
            mCallback = (DocSelected) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement DocSelected");
        }
    }

    @Override
    public void onDetach() {
        // Dropping the reference stops the fragment from holding on to the old activity after
        // detach.
        mCallback = null;
        super.onDetach();
        Log.i("m.recupero", "onDetach");
    };

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {

        try {

            // Image and selection state are changed together, so the chosen button looks pressed
            // while the other one is reset.
            if (v.getId() == btnCard.getId()) {
                btnCard.setImageResource(R.drawable.carta_si);
                btnCard.setSelected(true);
                btnPassport.setImageResource(R.drawable.pass_no);
                btnPassport.setSelected(false);


                //effettuo lo switch del fragment
                mCallback.enableButtonFrom1To2('C');

            }

            else if (v.getId() == btnPassport.getId()) {
                btnPassport.setImageResource(R.drawable.pass_si);
                btnPassport.setSelected(true);
                btnCard.setImageResource(R.drawable.carta_no);
                btnCard.setSelected(false);
                mCallback.enableButtonFrom1To2('P');
            }



            // This runs for any clicked view, even one that matched neither button.
            btnPassport.setEnabled(false);
            btnCard.setEnabled(false);


            Handler handler = new Handler();

            // After 200 ms both buttons return to their unselected images and are enabled again,
            // ready for when the user comes back to this page.
            handler.postDelayed(new Runnable() {
                public void run() {
                    //Do something after 200ms
                    btnCard.setSelected(false);
                    btnPassport.setSelected(false);
                    btnCard.setImageResource(R.drawable.carta_no);
                    btnPassport.setImageResource(R.drawable.pass_no);

                    btnPassport.setEnabled(true);
                    btnCard.setEnabled(true);
                }
            }, 200);


        }
        catch (Exception exc) {
            // Any exception, for example from the callback, is printed and swallowed, and the page
            // stays on screen.
            exc.printStackTrace();
        }
    }

}
