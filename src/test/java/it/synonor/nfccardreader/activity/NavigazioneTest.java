/*
 * JUnit creates a new instance for each test method, so the field initializer gives every test a
 * fresh MainActivity. Pages are opened either by clicking a home icon or by calling
 * onNavigationItemSelected with a drawer menu item. The main looper is then idled so fragment
 * transactions commit before the content of frame_contenitore is checked. Back from a page must
 * return to the home page, and back from the home must finish the activity.
 */
package it.synonor.nfccardreader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import it.synonor.nfccardreader.R;
import it.synonor.nfccardreader.view.CreditiFragment;
import it.synonor.nfccardreader.view.PreferenzeFragment;
import it.synonor.nfccardreader.view.PrivacyFragment;

/** Icone della home, voci del menu, tasto indietro, pagine statiche e preferenze. */
@RunWith(RobolectricTestRunner.class)
public class NavigazioneTest {

    private final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

    /**
     * Calls the listener directly rather than opening the drawer, so the drawer state plays no
     * part. findItem returns null for an id that is not in the menu.
     */
    private Fragment apriVoce(int id) {
        NavigationView drawer = main.findViewById(R.id.main_drawer);
        main.onNavigationItemSelected(drawer.getMenu().findItem(id));
        shadowOf(Looper.getMainLooper()).idle();
        // Returns whatever fragment occupies frame_contenitore after the looper drains.
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_contenitore);
    }

    @Test
    public void iconaEVoceDelMenuApronoLaPaginaEIndietroTornaAllaHome() {
        main.findViewById(R.id.voce_crediti).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame_contenitore) instanceof CreditiFragment);

        // Back from a page opened by an icon must restore the home, which is detected by a home
        // icon view becoming findable again.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(main.findViewById(R.id.voce_preferenze));

        assertTrue(apriVoce(R.id.menu_privacy) instanceof PrivacyFragment);
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(main.findViewById(R.id.voce_guida));
        // This third back press happens on the home, so it finishes the activity instead of
        // popping a page.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void tornandoNellAppRestaLaPaginaAperta() {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        app.get().findViewById(R.id.voce_crediti).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A full background-and-foreground cycle without recreation. The open page must survive,
        // and no activity may be started.
        app.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app.get()).getNextStartedActivity());
        assertTrue(app.get().getSupportFragmentManager().findFragmentById(R.id.frame_contenitore) instanceof CreditiFragment);
    }

    @Test
    public void paginaStaticaMostraITestiConILink() {
        apriVoce(R.id.menu_crediti);
        TextView testo = main.findViewById(R.id.crediti_text_02);
        // Checks that the text was filled, that a typeface was set and that links are clickable.
        assertTrue(testo.getText().length() > 0);
        assertNotNull(testo.getTypeface());
        assertTrue(testo.getMovementMethod() instanceof LinkMovementMethod);
    }

    @Test
    public void sceltaDellaListaVieneSalvataEMostrata() {
        assertTrue(apriVoce(R.id.menu_preferenze) instanceof PreferenzeFragment);
        TextView titolo = null;
        // The preference row is located by the prefix "Secondi" on its title. If no title matches,
        // titolo stays null and the next line throws NullPointerException.
        for (TextView t : trovaTitoli()) if (t.getText().toString().startsWith("Secondi")) titolo = t;
        // Takes the view two levels above the title as the clickable preference row, which depends
        // on how the preference layout nests its views.
        android.view.View riga = (android.view.View) titolo.getParent().getParent();
        riga.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Picks the fourth entry (index 3) of the list dialog, whose stored value the test expects
        // to be "60".
        shadowOf(dialog).clickOnItem(3);
        shadowOf(Looper.getMainLooper()).idle();

        // The choice is stored as a String, and the row's summary shows it followed by " secondi".
        assertEquals("60", PreferenzeFragment.getPref(PreferenzeFragment.SECONDI_ATTESA_INS_MANUALE_KEY, "String", main));
        TextView sommario = riga.findViewById(android.R.id.summary);
        assertEquals("60 secondi", sommario.getText().toString());
    }

    /**
     * Walks breadth-first with a queue, starting at frame_contenitore, and collects every view
     * whose id is android.R.id.title, in level-by-level order.
     */
    private java.util.List<TextView> trovaTitoli() {
        java.util.List<TextView> titoli = new java.util.ArrayList<>();
        java.util.ArrayDeque<android.view.View> coda = new java.util.ArrayDeque<>();
        coda.add(main.findViewById(R.id.frame_contenitore));
        while (!coda.isEmpty()) {
            android.view.View v = coda.poll();
            if (v.getId() == android.R.id.title) titoli.add((TextView) v);
            if (v instanceof android.view.ViewGroup)
                for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) coda.add(((android.view.ViewGroup) v).getChildAt(i));
        }
        return titoli;
    }
}
