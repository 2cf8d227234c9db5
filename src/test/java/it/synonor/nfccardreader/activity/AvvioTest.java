/*
 * Tests the splash timing against Robolectric's paused main looper, whose clock moves only when it
 * is idled. Also tests the crash path: the default uncaught-exception handler, installed during
 * MainActivity setup, restarts the splash with the error to show.
 */
package it.synonor.nfccardreader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import it.synonor.nfccardreader.R;

/** La splash apre la home dopo 3 secondi; dopo un crash mostra l'errore. */
@RunWith(RobolectricTestRunner.class)
public class AvvioTest {

    @Test
    public void splashApreLaHomeDopoTreSecondi() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // After two of the three seconds nothing may have started. The following extra second is
        // what must trigger the start.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        Intent avvio = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), avvio.getComponent().getClassName());
        // The splash must also finish itself, so it does not stay on the back stack under the
        // home.
        assertTrue(splash.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, avvio).setup().get();
        // The home page must be inside frame_contenitore, not merely somewhere in the window.
        assertTrue(main.findViewById(R.id.frame_contenitore).findViewById(R.id.voce_scansione_passaporto) != null);
    }

    @Test
    public void splashLasciataERipresaApreLaHomeUnaVolta() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // A one-second pause followed by a resume and four more seconds must still produce exactly
        // one start of MainActivity.
        splash.pause();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        splash.resume();
        shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.SECONDS);
        assertEquals(MainActivity.class.getName(), shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
        // The previous call consumed the one recorded intent, so null here means no second start
        // was scheduled.
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void unCrashRiapreLaSplashCheMostraLErrore() {
        // Clearing the default handler ensures the handler found after setup was installed by
        // MainActivity and not left over from an earlier test.
        Thread.setDefaultUncaughtExceptionHandler(null); // come in un processo nuovo
        Robolectric.buildActivity(MainActivity.class).setup();
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("guasto"));
        // The restart intent is recorded on the application, not on an activity.
        Intent riavvio = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), riavvio.getComponent().getClassName());

        Robolectric.buildActivity(SplashActivity.class, riavvio).setup();
        // The toast joins the exception's simple class name and its message with " - ". contains
        // allows surrounding text.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("IllegalStateException - guasto"));
    }
}
