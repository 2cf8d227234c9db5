package it.synonor.nfccardreader.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import it.synonor.nfccardreader.R;
import it.synonor.nfccardreader.beanAndUtils.ActivityUtils;
import it.synonor.nfccardreader.beanAndUtils.AppUtil;
import it.synonor.nfccardreader.logica.Eac;
import it.synonor.nfccardreader.logica.EacListener;
import it.synonor.nfccardreader.view.AnagraficaFragment;
import it.synonor.nfccardreader.view.CreditiFragment;
import it.synonor.nfccardreader.view.CustomTypefaceSpan;
import it.synonor.nfccardreader.view.DiagnosticaFragment;
import it.synonor.nfccardreader.view.FragmentDiagnostica_1;
import it.synonor.nfccardreader.view.FragmentDiagnostica_2;
import it.synonor.nfccardreader.view.FragmentDiagnostica_3;
import it.synonor.nfccardreader.view.GuidaFragment;
import it.synonor.nfccardreader.view.InserimentoManuale;
import it.synonor.nfccardreader.view.PreferenzeFragment;
import it.synonor.nfccardreader.view.PrivacyFragment;
import it.synonor.nfccardreader.view.ProgressioneFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener, NfcAdapter.ReaderCallback, FragmentDiagnostica_1.DocSelected, FragmentDiagnostica_2.CheckDigitChecked, FragmentDiagnostica_3.NFCTested
{
    private int mSelectedId;
    public static FrameLayout frame;
    private ImageView imgScanMrz;
    private ImageView imgManuale;
    private ImageView imgScanMrzCard;
    private ImageView imgCrediti;
    private ImageView imgGuida;
    private ImageView imgPreferenze;
    private DrawerLayout mDrawerLayout;
    private NavigationView mDrawer;
    private NfcAdapter nfcAdapter;
    private ActionBarDrawerToggle drawerToggle;
    private Toolbar toolbar;
    private static Activity activity;
    private NfcManager manager = null;
    private LayoutInflater inflater = null;
    public static int VERSION_CODE;
    boolean avviaProgressione = false;
    private boolean isMainView = true;
    private final String TAG = "m.recupero";



    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        Log.i(TAG , "onCreate MainActivity");
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.activity_main);

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        if (toolbar != null)
        {
            setSupportActionBar(toolbar);
        }

		/*ottengo un riferimento al menu di navigazione posizionato a SX*/
        mDrawer = (NavigationView) findViewById(R.id.main_drawer);
        mDrawer.setNavigationItemSelectedListener(this);

		/*ottengo un riferimento al drawerLayout*/
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		/*mi costruisco un toggle personalizzato*/
        drawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        mDrawerLayout.setDrawerListener(drawerToggle);
        drawerToggle.syncState();

        frame = (FrameLayout) mDrawerLayout.findViewById(R.id.frame_contenitore);

        inflater = getLayoutInflater();

        checkAndDownloadFile();

        mSelectedId = R.id.menu_home;

    }



    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }


    /**
     * Inoltra al DiagnosticaFragment l'abilitazione del passaggio dal primo al secondo step,
     * con il tipo di documento scelto.
     */
    @Override
    public void enableButtonFrom1To2(char tipoCartaComunicata)
    {
        // Assumes the first fragment in the manager is the DiagnosticaFragment; any other fragment
        // at index 0 gives a ClassCastException.
        DiagnosticaFragment fragment = (DiagnosticaFragment) this.getSupportFragmentManager().getFragments().get(0);
        fragment.enableButtonFrom1To2(tipoCartaComunicata);
    }


    /**
     * Inoltra al DiagnosticaFragment l'abilitazione del passaggio dal secondo al terzo step,
     * con il tipo di documento, i dati dell'MRZ e l'esito della verifica del checkdigit.
     */
    @Override
    public void enableButtonFrom2To3(char tipoCartaComunicata, String numeroDocumentoPassed, String dataDiNascitaPassed, String dataDiScadenzaPassed, Boolean isMrzOk)
    {
        DiagnosticaFragment fragment = (DiagnosticaFragment) this.getSupportFragmentManager().getFragments().get(0);
        fragment.enableButtonFrom2To3(tipoCartaComunicata, numeroDocumentoPassed, dataDiNascitaPassed, dataDiScadenzaPassed, isMrzOk);
    }


    /**
     * Inoltra al DiagnosticaFragment il risultato del test della carta: tipo di documento, esito,
     * messaggio per l'utente, messaggio di dettaglio e risultato della verifica dei certificati.
     */
    @Override
    public void enableButtonFrom3ToResult(char tipoCartaComunicata, Boolean result, String resultString, String resultVerbose, int resultCertificati, String verificaCertificati)
    {
        DiagnosticaFragment fragment = (DiagnosticaFragment) this.getSupportFragmentManager().getFragments().get(0);
        fragment.enableButtonFrom3ToResult(tipoCartaComunicata, result, resultString, resultVerbose, resultCertificati, verificaCertificati);
    }




    /**
     * Metodo invocato dopo aver ricaricato il contenuto del frame: imposta i click listener della home e i font del menu.
     */
    protected void settaFontAndClickListener()
    {
        Log.i(TAG , "settaFontAndClickListener MainActivity");
		/*le voci della home esistono solo se la home è la pagina selezionata*/
        if (mSelectedId == R.id.menu_home)
        {
            imgScanMrz = (ImageView) findViewById(R.id.voce_scansione_passaporto);
            imgManuale = (ImageView) findViewById(R.id.voce_inserimento_manuale);
            imgScanMrzCard = (ImageView) findViewById(R.id.voce_scansione_carta);
            imgCrediti = (ImageView) findViewById(R.id.voce_crediti);
            imgGuida = (ImageView) findViewById(R.id.voce_guida);
            imgPreferenze = (ImageView) findViewById(R.id.voce_preferenze);
            imgScanMrz.setOnClickListener(this);
            imgManuale.setOnClickListener(this);
            imgScanMrzCard.setOnClickListener(this);
            imgCrediti.setOnClickListener(this);
            imgGuida.setOnClickListener(this);
            imgPreferenze.setOnClickListener(this);
        }

        Menu menu = mDrawer.getMenu();
        for (int i = 0; i < menu.size(); i++)
        {
            MenuItem mi = menu.getItem(i);

			/*flow piu esterno: per ogni voce di primo livello del menu*/
            SubMenu subMenu = mi.getSubMenu();
			/*da controllare se ci sono voci di "secondo livello" nel menu.
			 * Se sì le itero una ad una dandogli il giusto font, al termine faccio altrettanto con la "voce di primo livello"*/
            if (subMenu != null && subMenu.size() > 0)
            {
                for (int j = 0; j < subMenu.size(); j++)
                {
                    MenuItem subMenuItem = subMenu.getItem(j);
                    applyFontToMenuItem(subMenuItem);

                }
            }
            applyFontToMenuItem(mi);
        }
        frame.refreshDrawableState();
        // Runs after every frame reload and walks the whole drawer layout, including the views
        // just added.
        ActivityUtils.unbindDrawablesLoop((ViewGroup)findViewById(R.id.drawer_layout));
    }



    /**
     * Gestisco il font da assegnare alla voce di menu passata.
     */
    private void applyFontToMenuItem (MenuItem mi)
    {
        // The font is loaded from assets again for every menu item on every reload.
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/TitilliumWeb-Light.ttf");

        SpannableString mNewTitle = new SpannableString(mi.getTitle());
        mNewTitle.setSpan(new CustomTypefaceSpan("", font), 0, mNewTitle.length(),  Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        mi.setTitle(mNewTitle);
    }



    @Override
    public void onResume()
    {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Log.i(TAG , "onResume MainActivity");
        try
        {
            Bundle options = new Bundle();
            //ritardo del controllo di presenza del tag
            options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 1000);

			/*prendo un riferimento al nfc manager*/
            manager = (NfcManager) getApplication().getApplicationContext().getSystemService(Context.NFC_SERVICE);

			/*controllo se nfc presente*/
            if (manager.getDefaultAdapter()!= null && manager.getDefaultAdapter().isEnabled())
            {
                nfcAdapter = NfcAdapter.getDefaultAdapter(this);
                // SKIP_NDEF_CHECK stops the system from reading NDEF before onTagDiscovered, so
                // the card is handed over untouched; only NFC-A and NFC-B cards are polled.
                nfcAdapter.enableReaderMode(this, this, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, options);
            }

			/*controllo se avrei dovuto abilitare l'nfc*/
            else
            {
                // Reached when there is no adapter or it is off. With no adapter
                // getDefaultAdapter() is null and this throws; the catch below only logs it.
                if (!manager.getDefaultAdapter().isEnabled()) vuoiAbilitareNFC();
            }
        }
        catch (Exception e) {  Log.i(TAG , e.getMessage()); }

		/*gestisco il comportamento della navigation View in base a quello che "mi viene chiesto" di fare*/
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getString("action") != null)
        {
			/*recupero il valore passatomi, e mi comporto di conseguenza*/
            String action = extras.getString("action");

			/*mostro il Fragment Progressione*/
            if (action.equals("avviaProgressione"))
            {
                // -2 is not a menu resource id. itemSelection treats it as the Progressione
                // screen, and onTagDiscovered only runs EAC while mSelectedId is -2.
                this.itemSelection(-2);//simulo la selezione della voce di menu con id -2 ossia il Fragment Progressione
                isMainView = false;//siamo in una view differente rispetto alla home page
            }

			/*utente "torna indietro" alla pagina di home/benvenuto */
            else if (action.equals("tastoIndietro"))
            {
                try
                {
                    this.itemSelection(R.id.menu_home);
                }
                catch (Exception exc)
                {
                    exc.printStackTrace();
                    Log.i(TAG , "eccezione catturata: " + exc.getMessage());
                }
            }

			/*apro direttamente il Fragment Inserimento manuale*/
            else if (action.equals("inserimentoManuale"))
            {
                // A fake view with the home icon's id reuses onClick's mapping to the "manual
                // entry" menu item, exactly as a tap on the home page would.
                View v = new ImageView(this);
                v.setId(R.id.voce_inserimento_manuale);
                this.onClick(v);
            }
			/*utente è partito dalla VocalRecActivity: segno come selezionata la voce di inserimento manuale*/
            else if (action.equals("vocalRecActivity"))
            {
                mSelectedId = R.id.menu_scan_manuale;
                // Returns before the version code is read and before System.gc(), and leaves the
                // current frame content unchanged.
                return;
            }
			/*ripresa dopo una pausa: resta la schermata corrente*/
            else if (action.equals(""))
            {
            }
			/*azione non prevista: riavvio la main activity*/
            else
            {
                // Any other unknown non-null action relaunches MainActivity with CLEAR_TOP.
                restartApp();
            }
        }

		/*nessuna azione richiesta: mostro la home*/
        else
        {
            this.itemSelection(R.id.menu_home);
        }
		
        Log.i(TAG, "mSelectedId: " + mSelectedId);
		
		/*ottengo il versionCode*/
        PackageManager pm = this.getPackageManager();
        try
        {
            // VERSION_CODE is static and refreshed on every resume; it is not set until the first
            // onResume completes this step.
            VERSION_CODE = pm.getPackageInfo(this.getPackageName(), 0).versionCode;
            spedisciLogErrori();
        }
        catch (PackageManager.NameNotFoundException e1)
        {
            e1.printStackTrace();
        }
		
		/*forzo un avvio del garbage collector in modo da diminuire l'occupazione di memoria*/
        System.gc();
    }



    /**
     * Metodo che mi permette di simulare la selezione di una voce di menu, in base all'id passato.
     * Con -1 ricarica la voce attualmente selezionata (ad esempio dopo una rotazione).
     */
    public void itemSelection (int sel)
    {
		/*variabile di supporto utilizzata all'interno di questo metodo*/
        FragmentManager fm = getSupportFragmentManager();
        Log.i(TAG , " ho selezionato: " + sel);

		/*controllo se mi è stato passato -1, e nel caso rinverdisco la voce di menu selezionata
		 * in quanto sono sopraggiunte modifiche al menu (tipicamente alla rotazione del device)*/
        if (sel == -1) sel = mSelectedId;
        Object porzioneDaRefreshare = null;
        switch (sel)
        {
            case R.id.menu_home:
                porzioneDaRefreshare = inflater.inflate(R.layout.pagina_home , null);
                break;
            case R.id.menu_scan_orc:
                /*avvio la scansione dell'MRZ*/
                if (!this.avviaProgressione) this.avviaScansioneMrz("pe");
                break;
            case R.id.menu_scan_orc_card:
                /*avvio la scansione dell'MRZ*/
                if (!this.avviaProgressione) this.avviaScansioneMrz("card");
                break;
            case R.id.menu_scan_manuale:
                porzioneDaRefreshare = new InserimentoManuale();
                break;
            case -2:
                /*cambio il frame plasmando un ProgressioneFragment invece che la home*/
                mSelectedId = -2;
                porzioneDaRefreshare = new ProgressioneFragment();
                break;
            case -4:
                mSelectedId = -4;
                // -4 records the selection but leaves the frame untouched, because nothing is
                // reloaded when the content is null.
                porzioneDaRefreshare = null;
                break;
            case -3:
                mSelectedId = -3;
                porzioneDaRefreshare = new AnagraficaFragment();
                break;
            case R.id.menu_crediti:
                porzioneDaRefreshare = new CreditiFragment();
                break;
            case R.id.menu_diagnostica:
                /*controllo se nfc presente e abilitato, se non lo è chiedo all'utente di abilitarlo*/
                try
                {
                    manager = (NfcManager) this.getSystemService(Context.NFC_SERVICE);

					/*controllo se nfc presente*/
                    if (manager.getDefaultAdapter()!= null && manager.getDefaultAdapter().isEnabled())
                    {
                        porzioneDaRefreshare = new DiagnosticaFragment();
                    }

					/*casistica che vuolmi chiedere all'utente il permesso di abilitare l'NFC*/
                    else
                    {
                        // Reached when there is no adapter or NFC is off.
                        if (manager.getDefaultAdapter() == null || !manager.getDefaultAdapter().isEnabled())
                        {
                            new AlertDialog.Builder(MainActivity.this).setTitle(R.string.app_name)
                                    .setMessage("Occorre abilitare l'NFC. \nVuoi andare nelle impostazioni?").setIcon(android.R.drawable.ic_dialog_alert)
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                                    {

                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton)
                                        {
                                            startActivityForResult(new Intent(Settings.ACTION_NFC_SETTINGS), 0);
                                        }
                                    }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton)
                                {
                                }
                            }).show();
                        }
                    }
                }
                catch (Exception e)
                {
                    break;
                }
                break;
            case R.id.menu_guida:
                porzioneDaRefreshare = new GuidaFragment();
                break;
            case R.id.menu_privacy:
                porzioneDaRefreshare = new PrivacyFragment();
                break;
            case R.id.menu_preferenze:
                porzioneDaRefreshare = new PreferenzeFragment();
                break;
            default:
                break;
        }

        // Null means the case either changed activity, showed a dialog, or hit an unknown id; the
        // frame, back stack and listeners are then left as they are.
        if (porzioneDaRefreshare != null)
        {
			/*rimuovo, se presente, il fragment attuale*/
            frame.removeAllViews();

			/*rimuovo il fragment dal frame, dal backstack, e dall'activity*/
            for (int i = 0; i < fm.getBackStackEntryCount(); i++)
            {
                Log.i(TAG, " ho tolto il fragment: " + fm.getBackStackEntryAt(i).toString() + " dal backstack");
                fm.popBackStack();
            }

			/*gestito il tipo di componente che dovrò andare ad injettare nel frame*/
            if (porzioneDaRefreshare instanceof View)
            {
                frame.addView((View) porzioneDaRefreshare);
            }
            else if (porzioneDaRefreshare instanceof Fragment || porzioneDaRefreshare instanceof PreferenceFragmentCompat )
            {
                this.reloadFragment((Fragment) porzioneDaRefreshare);
            }

			/*setto i font e i click listener*/
            this.settaFontAndClickListener();
        }
    }

	
	
    /**
     * Metodo che avvia la MrzScanActivity (cioè la scansione dell'mrz). Il parametro passato indica
     * il tipo di scansione, se cioè carta o Passaporto.
     */
    private void avviaScansioneMrz(String tipoDoc)
    {
        Intent i = new Intent(MainActivity.this, MrzScanActivity.class);
        if (tipoDoc.equals("pe")) i.putExtra("tipoDoc", "pe");
        else i.putExtra("tipoDoc", "card");
        MainActivity.this.startActivity(i);
        // Finishing here means MrzScanActivity must start MainActivity again to come back.
        this.finish();
    }


	/**
	 * Metodo che sostituisce il contenuto del frame con il Fragment passato.
	 */
    public void reloadFragment(Fragment fragment)
    {
        /* get a FragmentManager instance */
        FragmentManager fm = this.getSupportFragmentManager();

        /* from FragmentManager instance, get a FragmentTransaction instance */
        FragmentTransaction ft = fm.beginTransaction();

        /* replace the frame content with the desired Fragment */
        ft.replace(frame.getId(), fragment);
        // Every replace is added to the back stack, which itemSelection clears on the next
        // selection.
        ft.addToBackStack(null).commit();

    }


    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        Log.i(TAG , "onConfigurationChanged: ");
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);

		/*ricarico il contenuto della voce di menu attualmente selezionata, utilizzando "-1" come parametro*/
        this.itemSelection(-1);
    }


    /**
     * Metodo che gestisce la selezione di una voce di menu.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem)
    {
        menuItem.setChecked(true);
        mSelectedId = menuItem.getItemId();
        mDrawerLayout.closeDrawer(Gravity.START);

		/*gestione itemSelection "manuale"*/
        this.itemSelection(mSelectedId);

		/*controllo se mi trove nella view principale o meno*/
        if (menuItem == mDrawer.getMenu().findItem(R.id.navigation_menu_item).getSubMenu().getItem(0)){
            isMainView = true;
        }
        else{
            isMainView = false;
        }
        return true;
    }




    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState)
    {
        Log.i(TAG , "onSaveInstanceState: ");
        // This overload is only called for persistable activities, and super is not called.
        // mSelectedId is never read back from "SELECTED_ID" in onCreate.
        outState.putInt("SELECTED_ID", mSelectedId);
    }


    public void vaiHome()
    {
        MenuItem itemPrimoLivello = mDrawer.getMenu().findItem(R.id.navigation_menu_item);
		/*recupero il sottogruppo della voce di "primo livello" selezionata*/
        SubMenu subMenuSecondoLivello = itemPrimoLivello.getSubMenu();
		/*do la "visto" a quella "primo livello" e la seleziono*/
        itemPrimoLivello.setChecked(true);
        mSelectedId = R.id.menu_home;
		/*seleziono la voce di menu di "secondo livello" che identifica la home*/
        MenuItem mi = subMenuSecondoLivello.getItem(0);
		/*simulo il NavigationMenuItem selection*/
        this.onNavigationItemSelected(mi);
    }





    @Override
    public void onClick(View v)
    {
		/*recupero l'id del componente cliccato.*/
        int idCliccato = v.getId();
        Log.i(TAG, "s.getId: " + idCliccato);

		/*recupero i riferimenti alle pagine di "primo livello" del menu*/
        MenuItem itemPrimoLivello_group1 = mDrawer.getMenu().findItem(R.id.navigation_menu_item);
        MenuItem itemPrimoLivello_group2 = mDrawer.getMenu().findItem(R.id.navigation_subheader);
        MenuItem itemPrimoLivello_group3 = mDrawer.getMenu().findItem(R.id.navigation_subheader_2);

		/*recupero i sottogruppi delle varie "primo livello" selezionate*/
        SubMenu subMenuSecondoLivello_1 = itemPrimoLivello_group1.getSubMenu();
        SubMenu subMenuSecondoLivello_2 = itemPrimoLivello_group2.getSubMenu();
        SubMenu subMenuSecondoLivello_3 = itemPrimoLivello_group3.getSubMenu();

        MenuItem mi = null;
        if (R.id.voce_scansione_passaporto == idCliccato)
        {
            // Indexes depend on the order of items in the drawer menu resource; reordering the
            // menu changes which screen each home icon opens.
            mi = subMenuSecondoLivello_1.getItem(1);
        }
        else if (R.id.voce_inserimento_manuale == idCliccato)
        {
            mi = subMenuSecondoLivello_1.getItem(3);
        }
        else if (R.id.voce_scansione_carta == idCliccato)
        {
            mi = subMenuSecondoLivello_1.getItem(2);
        }
        else if (R.id.voce_crediti == idCliccato)
        {
            mi = subMenuSecondoLivello_2.getItem(0);
        }
        else if (R.id.voce_guida == idCliccato)
        {
            mi = subMenuSecondoLivello_2.getItem(2);
        }
        else if (R.id.voce_preferenze == idCliccato)
        {
            mi = subMenuSecondoLivello_3.getItem(0);
        }

		/*simulo il NavigationMenuItem selection*/
        this.onNavigationItemSelected(mi);

    }




    @Override
    public void onTagDiscovered(Tag tag)
    {
        String[] infoTag = null;
        Log.i(TAG , "**** onTagDiscovered **** ");

		/*recupero eventuali informazioni sul tag*/
        try
        {
            infoTag = getTagInfo(tag);
        }
        catch(Exception exc)
        {
            exc.printStackTrace();
        }
        // If getTagInfo throws, infoTag stays null and this line throws NullPointerException. If
        // no tech is Mifare or IsoDep, infoTag[1] is null and is logged as "null".
        Log.i(TAG , infoTag[0] + " " + infoTag[1]);
        // IsoDep.get returns null when the tag has no IsoDep tech; that null is passed on to
        // EacListener as is.
        IsoDep isoDep = IsoDep.get(tag);

        Log.i(TAG , "**** ricevo tag getTag **** " + tag.getTechList().toString());

		/*controllo, prima di eseguire EAC, d'aver fatto la scansione dell'MRZ*/
        if (mSelectedId == -2 && Eac.mrz != null)
        {
            EacListener eacListener = new EacListener(isoDep, this);
            // run() is called directly, so EAC executes on the thread that delivered the tag in
            // reader mode, not on a new thread and not on the UI thread; EacListener must post any
            // UI work itself.
            eacListener.run();
        }
        else
        {
            messaggio("Prima devi eseguire la scansione dell' MRZ, dopo avvicina la carta al dispositivo.");
        }
    }




    @Override
    public void onPause()
    {
        super.onPause();
        Log.i(TAG, "**** on pause **** ");

		/*solo se NFC adapter acceso e reader mode attivato*/
        if (manager.getDefaultAdapter() != null && manager.getDefaultAdapter().isEnabled() && nfcAdapter != null)
        {
            nfcAdapter.disableReaderMode(this);
        }
        // Clearing the action stops the same request (e.g. "avviaProgressione") from being
        // replayed on every resume. The next onResume keeps the current screen for "".
        this.getIntent().putExtra("action", "");
    }




    /**
     * Metodo che stampa a schermo un messaggio di toast.
     */
    public void messaggio (final String msg)
    {
        this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Context context = getApplicationContext();
                CharSequence text = msg;
                int duration = Toast.LENGTH_SHORT;

                Toast toast = Toast.makeText(context, text, duration);
                toast.show();

            }
        });

    }




    @Override
    public void onBackPressed()
    {
        Log.i(TAG, "onBackPressed");

		/*se sono sulla view principale esco subito dall'applicazione,
		 * altrimenti ricarico la pagina di home*/
        if (isMainView) finish();
        else
        {
			/*recupero il sottogruppo (che renderizza la voce di menu di primo livello selezionato dall'utente)*/
            MenuItem itemPrimoLivello = mDrawer.getMenu().findItem(R.id.navigation_menu_item);
            MenuItem mi = itemPrimoLivello.getSubMenu().getItem(0);

			/*simulo il NavigationMenuItem selection*/
            this.onNavigationItemSelected(mi);
        }
    }



    /**
     * Invio dei log degli errori, attualmente disabilitato.
     */
    public void spedisciLogErrori()
    {
        Log.i(TAG, "Report errori disabilitato");
    }




    /**
     * Metodo che mi formatta alcune info del tag
     */
    public static String[] getTagInfo(Tag tag) throws Exception
    {
        String prefix = "android.nfc.tech.";
        String[] info= new String[2];
        byte[] uid = tag.getId();
        String technologies= "";
        info[0]= "UID In Hex: " + AppUtil.bytesToHex(uid);
        String[] techList = tag.getTechList();
        technologies= "\nTechnologies: ";
        for(int i = 0; i < techList.length; i++)
        {
            // Strips the "android.nfc.tech." prefix, e.g. "android.nfc.tech.IsoDep" becomes
            // "IsoDep". Every tech name is assumed to start with that prefix.
            technologies= technologies + techList[i].substring(prefix.length()) + ",";
        }

        // Drops the trailing comma, e.g. "\nTechnologies: NfcA,IsoDep," becomes "\nTechnologies:
        // NfcA,IsoDep". An empty tech list would cut the colon-space header's last char instead.
        info[0]= info[0] + technologies.substring(0, technologies.length() - 1) + "\n\n";
        info[0] = info[0]+ "Card Type: ";
        // type is shared by the Mifare Classic and Ultralight branches, so an unmatched Ultralight
        // type can show the value left by the Classic branch, or "Unknown".
        String type = "Unknown";
        for(int i = 0; i < techList.length; i++)
        {
            // info[1] holds the last matching card family in tech-list order, so a later match
            // overwrites an earlier one.
            if(techList[i].equals(MifareClassic.class.getName()))
            {
                info[1]= "Mifare Classic";
                MifareClassic mifareClassicTag = MifareClassic.get(tag);
                switch(mifareClassicTag.getType())
                {
                    case MifareClassic.TYPE_CLASSIC:
                        type = "Classic";
                        break;
                    case MifareClassic.TYPE_PLUS:
                        type = "Plus";
                        break;
                    case MifareClassic.TYPE_PRO:
                        type = "Pro";
                        break;
                }
                info[0] = info[0]+  "Mifare " + type + "\n";
                info[0] = info[0] + "Size: " + mifareClassicTag.getSize() + " bytes \n";
                info[0] = info[0] + "Sector Count: " + mifareClassicTag.getSectorCount() + "\n";
                info[0] = info[0] + "Block Count: " + mifareClassicTag.getBlockCount() + "\n";
            }
            else if(techList[i].equals(MifareUltralight.class.getName()))
            {
                info[1]= "Mifare UltraLight";
                MifareUltralight mifareUlTag = MifareUltralight.get(tag);
                switch (mifareUlTag.getType())
                {
                    case MifareUltralight.TYPE_ULTRALIGHT:
                        type = "Ultralight";
                        break;
                    case MifareUltralight.TYPE_ULTRALIGHT_C:
                        type = "Ultralight C";
                        break;
                }
                info[0] = info[0] + "Mifare " + type + "\n";
            }
            else if(techList[i].equals(IsoDep.class.getName()))
            {
                info[1]= "IsoDep";
                IsoDep.get(tag);
                info[0] = info[0] +"IsoDep " + "\n";
            }
            else if(techList[i].equals(Ndef.class.getName()))
            {
                Ndef ndefTag = Ndef.get(tag);
                info[0] = info[0] +"Is Writable: " + ndefTag.isWritable() + "\n";
                info[0] = info[0] +"Can Make ReadOnly: " + ndefTag.canMakeReadOnly() + "\n";
            }
            else if(techList[i].equals(NdefFormatable.class.getName()))
            {
                NdefFormatable.get(tag);
            }
        }
        return info;
    }




    /**
     * Metodo che chiede all'utente se vuole abilitare l'NFC
     */
    private void vuoiAbilitareNFC()
    {
        new AlertDialog.Builder(MainActivity.this).setTitle(R.string.app_name)
                .setMessage("Occorre abilitare l'NFC. \nVuoi andare nelle impostazioni?").setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        startActivityForResult(new Intent(Settings.ACTION_NFC_SETTINGS), 0);
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
            }
        }).show();
    }




    /**
     * Metodo che mi permette di riavviare la MainActivity.
     */
    private void restartApp()
    {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with NEW_TASK brings MainActivity to the top; this instance is not finished
        // here.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_MAIN);
        startActivity(intent);
    }



    /**
     * Metodo che crea, se mancanti, le cartelle dei certificati e di tesseract e vi copia
     * i certificati e i file di tesseract contenuti negli assets, se non già presenti.
     */
    public void checkAndDownloadFile()
    {
        //solo ed esclusivamente se il certificato non esiste lo scarico!
        File folderCertificati = new File(getApplicationContext().getFilesDir(), "certificati/");
        File folderTesseract = new File(getApplicationContext().getFilesDir(), "tesseract/tessdata/");

        //controllo se la cartella dei certificati esiste, se non  esiste la creo
        if(!folderCertificati.exists())
        {
            folderCertificati.mkdirs();
        }

        //controllo se la cartella di tesseract esiste, se non  esiste la creo
        if(!folderTesseract.exists())
        {
            folderTesseract.mkdirs();
        }

        //copio nelle rispettive cartelle i certificati e i file di tesseract
        try
        {
            //recupero la lista dei nomi dei file contenuti nella cartella assets
            String[] listaFile = getApplicationContext().getAssets().list("");
            for(String f : listaFile)
            {
                String ext = getExt(f);

                // Only top-level asset files with extension .cer (certificates) or .traineddata
                // (tesseract data) are copied; matching ignores case.
                if("cer".equalsIgnoreCase(ext)|| "traineddata".equalsIgnoreCase(ext))
                {
                    Log.i(TAG + ": " , f + " è un certificato o un file di tesseract");

                    //recupero lo stream
                    InputStream stream = getApplicationContext().getAssets().open(f, AssetManager.ACCESS_STREAMING);

                    //mi preparo per salvare il file
                    File saving;
                    if("cer".equalsIgnoreCase(ext)) saving = new File(folderCertificati, f);
                    else saving = new File(folderTesseract, f);

                    //scrivo il file solo se non è già presente
                    if(!saving.exists() && stream != null)
                    {
                        // An exception here is caught below and stops the copy of all remaining
                        // assets.
                        saving.createNewFile();
                        copyInputStreamToFile(stream, saving);
                    }
                    else if(stream != null)
                        stream.close();
                }
            }
        }
        catch(Exception exc)
        {
            exc.printStackTrace();
        }
    }



    private void copyInputStreamToFile(InputStream in, File file)
    {
        Log.i(TAG + ": " , "scrivo il file: " + file.getAbsolutePath());
        try (InputStream input = in; OutputStream out = new FileOutputStream(file))
        {
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream; 0 would also stop the loop, so an early empty read
            // cuts the file short. Streams are closed even when an exception is thrown.
            while((len=in.read(buf))>0)
                out.write(buf, 0, len);
        }
        catch(Exception e)
        {

            e.printStackTrace();
            // a partial copy is removed, so the next start copies the file again
            file.delete();
        }
    }



    public String getExt (String filename)
    {
        // A name with no dot yields the whole name as its "extension", e.g. "tessdata" gives
        // "tessdata"; "a.b.cer" gives "cer".
        String[] filenameArray = filename.split("\\.");
        return filenameArray[filenameArray.length - 1];
    }

}
