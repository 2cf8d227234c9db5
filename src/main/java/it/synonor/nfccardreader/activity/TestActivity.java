package it.synonor.nfccardreader.activity;

import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

import it.synonor.nfccardreader.R;
import it.synonor.nfccardreader.logica.EacListener;

public class TestActivity extends AppCompatActivity implements NfcAdapter.ReaderCallback {

    public static String CAN;
    private NfcAdapter nfcAdapter;
    private EditText txtCAN;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        txtCAN = (EditText)findViewById(R.id.txtCAN);
    }

    @Override
    protected void onResume(){
        super.onResume();
        /*
        questo bundle imposta a 1000 millisecondi il ritardo del controllo di presenza del tag NFC;
        più il tag ha un delay e più è necessario usare un timer più alto, nel caso arrivo tipo ai 100 millisecondi o meno
        iniziano i disconnect
         */
        Bundle options = new Bundle();
        // A 1000 ms presence-check delay avoids disconnects on slow tags, which begin at about 100
        // ms or less.
        options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 1000);
        //io cerco un TAG di tipo NfcAdapter.FLAG_READER_NFC_A o NfcAdapter.FLAG_READER_NFC_B senza il controllo NDEF
        //il 1 parametro è l'activity, il secondo serve al callback e lo faccio puntare alla classe che lo implementa (che è anche lei)
        //è possibile attivare più flags --> lettura di diversi tipi di standard di carte.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // Reader mode with SKIP_NDEF_CHECK passes NFC-A and NFC-B tags straight to
        // onTagDiscovered; getDefaultAdapter returns null on devices without NFC.
        if (nfcAdapter != null)
            nfcAdapter.enableReaderMode(this,
                this,
                nfcAdapter.FLAG_READER_NFC_A | nfcAdapter.FLAG_READER_NFC_B | nfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
                options);
    }


    //metodo che scatta quando il lettore è vicino ad un TAG
    @Override
    public void onTagDiscovered(Tag tag) {
        // Runs on a binder thread, not the UI thread; CAN is static so EacListener can read it.
        CAN=txtCAN.getText().toString();
        IsoDep isoDep = IsoDep.get(tag);
        EacListener eacListener = new EacListener(isoDep,this);
        // run() is called directly, so the whole exchange blocks this callback thread until it
        // ends.
        eacListener.run();
    }
}
