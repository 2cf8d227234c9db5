/*
 * Follows the same launch path a user would. The splash is created, the main looper is advanced
 * past its delay, and the intent the splash started is used to build MainActivity. Results are
 * printed to standard output rather than asserted, so the test fails only when a step throws.
 */
package it.synonor.nfccardreader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import it.synonor.nfccardreader.activity.MainActivity;
import it.synonor.nfccardreader.activity.SplashActivity;

/**
 * Avvio dell'app (README): apre la SplashActivity, lascia passare i 3 secondi, stampa l'activity e
 * la schermata mostrate e salva lo screenshot della home in target/screenshots/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AvvioApp {

    @Test
    public void avvia() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        System.out.println("Activity: " + splash.getClass().getSimpleName());
        // Advances the paused main looper by three simulated seconds so the splash's delayed start
        // of the home runs.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                Shadows.shadowOf(splash).getNextStartedActivity()).setup().get();
        // Runs work that was posted during setup, such as fragment transactions, before the view
        // tree is inspected.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // Reports pagina_home when the home's passport icon is present; otherwise it prints the
        // fragments the manager holds.
        System.out.println("Activity: " + main.getClass().getSimpleName() + ", schermata: "
                + (main.findViewById(R.id.voce_scansione_passaporto) != null ? "pagina_home"
                : String.valueOf(main.getSupportFragmentManager().getFragments())));
        View decor = main.getWindow().getDecorView();
        // createBitmap throws if the decor view was not laid out and has zero width or height.
        // Native graphics mode makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The output folder comes from the screenshot.dir system property, with target/screenshots
        // as the default, relative to the working directory.
        File png = new File(System.getProperty("screenshot.dir", "target/screenshots"), "home.png");
        // The mkdirs result is ignored. If the folder cannot be created, opening the stream below
        // throws instead.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
