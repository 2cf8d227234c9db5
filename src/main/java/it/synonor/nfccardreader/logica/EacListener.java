/*
 * Runs one document read over an NFC IsoDep connection on whatever thread executes it. run
 * connects with a 6-second timeout, then calls Eac in this order: init (the BAC step), readDgs,
 * parseDg1, parseDg11 and parseDg2. It raises Progressione.percentuale along the way and closes
 * the connection at the end. Messages go to Progressione.append, and in diagnosis mode each stage
 * is also reported to an EacCallbackManager. Errors are recorded in Progressione and, when an
 * activity is known, stored under a crash preference.
 */
package it.synonor.nfccardreader.logica;

import android.app.Activity;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;
import android.util.Log;

import it.synonor.nfccardreader.activity.MainActivity;
import it.synonor.nfccardreader.beanAndUtils.AppUtil;
import it.synonor.nfccardreader.beanAndUtils.Progressione;
import it.synonor.nfccardreader.view.EacCallbackManager;
import it.synonor.nfccardreader.view.PreferenzeFragment;

import java.io.IOException;

public class EacListener implements Runnable
{

    private final static String TAG = "m.recupero";
    private IsoDep isoDep;
    private Eac eac = null;
    private Activity activity;
    private Object widget;
    /**
     * This field is static, so the constructor called most recently sets the mode for every
     * listener. The mode picks which Eac constructor is used and whether callbacks fire.
     */
    public static boolean inDiagnosi = false;
    private MainActivity mainActivity;
    private EacCallbackManager eacCallback;

    /**
     * Normal mode. activity and widget stay null, so append drops every message. No callback is
     * set, which is why each callback call is guarded by inDiagnosi. mainActivity is kept only
     * when the argument is a MainActivity, and it is used to store crash text.
     */
    public EacListener(IsoDep isoDep, Activity mainActivity)
    {
        this.isoDep = isoDep;
        if(mainActivity instanceof MainActivity)
            this.mainActivity = (MainActivity)mainActivity;
        inDiagnosi = false;
        activity = null;
        widget = null;
    }

    /**
     * Diagnosis mode. Messages go to widget and the callback is told about each stage.
     * mainActivity stays null, so crash text is stored through activity.
     */
    public EacListener(IsoDep isoDep, Activity activity, Object widget, EacCallbackManager callback)
    {
        this.isoDep = isoDep;
        inDiagnosi = true;
        this.activity = activity;
        this.widget = widget;
        this.eacCallback = callback;
    }

    @Override
    public void run()
    {
        try
        {
            // Skips the run if a read is already marked as running. In this method only the
            // tag-lost handler sets the flag back to false.
            if(Progressione.inEsecuzione)
                return;
            else
            {
                Progressione.svuotaProgressione();
                Progressione.inEsecuzione = true;
                isoDep.setTimeout(6000);
                isoDep.connect();
                Progressione.append("IsoDep connesso.", activity, widget);
                Progressione.append("Timeout impostasto a 6 secondi.", activity, widget);
                if(EacListener.inDiagnosi)
                {
                    eac = new Eac(isoDep, activity, widget);
                    eacCallback.callbackCardType("Isodep connesso");
                }
                else
                    eac = new Eac(isoDep);
                Progressione.append("Avvio procedura BAC.", activity, widget);
                // The steps run strictly one after another. An exception from any of them skips
                // the remaining steps and the close below.
                eac.init();
                // Each percentage marks a fixed stage: 10 after BAC, 20 after reading, 55 after
                // DG1 and DG11, and 96 after DG2. Nothing here sets 100.
                Progressione.percentuale = 10;
                Progressione.append("FINE BAC: ", activity, widget);
                if(EacListener.inDiagnosi)
                {
                    eacCallback.callbackBac("BAC eseguito");
                }
                eac.readDgs();
                if(EacListener.inDiagnosi)
                {
                    eacCallback.callbackDgReading("Lettura DG eseguita");
                }
                Progressione.percentuale = 20;
                eac.parseDg1();
                eac.parseDg11();
                if(EacListener.inDiagnosi)
                {
                    eacCallback.callbackDgParsing("Parsing DG1 e DG11 eseguito");
                }
                Progressione.percentuale = 55;
                eac.parseDg2();
                Progressione.percentuale = 96;
                Progressione.append("Lettura eseguita con successo", activity, widget);
                isoDep.close();
                Progressione.append("Connessione chiusa", activity, widget);
                if(EacListener.inDiagnosi)
                {
                    eacCallback.callbackConnectionClosedWithSuccess("LETTURA ESEGUITA");
                }
            }
        }
        catch(TagLostException excp)
        {
            // TagLostException extends IOException, so this handler has to come before the
            // IOException one. This path does not close the connection or set erroreBloccante; it
            // only clears the running flag.
            Log.e(TAG, "Il tag nfc è stato perso");
            Progressione.inEsecuzione = false;
            Progressione.testoErrore = "Il tag nfc è stato perso.";
            if(EacListener.inDiagnosi)
            {
                eacCallback.callbackConnectionLost("Il tag nfc è stato perso.");
            }
            Progressione.append("Il tag nfc è stato perso.", activity, widget);
            excp.printStackTrace();
        }
        catch(IOException ioexc)
        {
            ioexc.printStackTrace();
            // Keeps any message already in testoErrore and uses the generic text only when it is
            // empty.
            if(Progressione.testoErrore.equals(""))
                Progressione.testoErrore = "Errore durante la lettura del documento...";
            Progressione.erroreBloccante = true;
            if(EacListener.inDiagnosi)
                eacCallback.callbackError("Errore durante la lettura del documento: " + AppUtil.formattaDiagnosi(ioexc));
            // Crash text is stored with whichever activity is available: mainActivity in normal
            // mode, activity in diagnosis mode. If neither is set, nothing is stored.
            Activity prefActivity = mainActivity != null ? mainActivity : activity;
            if(prefActivity != null)
                PreferenzeFragment.setPref(PreferenzeFragment.CRASH_KEY, AppUtil.formattaErrore(ioexc), prefActivity.getApplicationContext());
            Progressione.append(Progressione.testoErrore, activity, widget);
            Progressione.append(AppUtil.formattaErrore(ioexc), activity, widget);
            chiudi();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Log.i(TAG, "errore catchato! - il testo dell'errore dentro eac.class");
            boolean tagLost = false;
            if(!tagLost)
            {
                // Reports the error the same way as the IOException path, but appends the text
                // before calling the callback and sets erroreBloccante last.
                if(Progressione.testoErrore.equals(""))
                    Progressione.testoErrore = "Errore durante la lettura del documento...";
                Progressione.append(Progressione.testoErrore, activity, widget);
                Progressione.append(AppUtil.formattaErrore(e), activity, widget);
                if(EacListener.inDiagnosi)
                    eacCallback.callbackError("Errore durante la lettura del documento: " + AppUtil.formattaDiagnosi(e));
                Activity prefActivity = mainActivity != null ? mainActivity : activity;
                if(prefActivity != null)
                    PreferenzeFragment.setPref(PreferenzeFragment.CRASH_KEY, AppUtil.formattaErrore(e), prefActivity.getApplicationContext());
                Progressione.erroreBloccante = true;
            }
            chiudi();
        }

    }

    /** Closes the card connection after an error. */
    private void chiudi()
    {
        // A failure while closing is only printed, so the catch blocks in run always finish.
        try
        {
            isoDep.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
}
