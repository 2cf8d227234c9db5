/*
 * Holds the state of one card read in static fields that every thread shares, and sends status
 * lines to a text box on screen. A reader resets the fields with svuotaProgressione, then updates
 * percentuale and testoErrore as it goes and calls append for each message. diagnosi builds up
 * separately and is cleared only by passing an empty string to setDiagnosi.
 */
package it.synonor.nfccardreader.beanAndUtils;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ScrollView;

public class Progressione
{

    public static int percentuale = 0;
    public static String testoErrore = "";
    public static String diagnosi = "";
    public static boolean inEsecuzione = false;
    public static boolean erroreBloccante = false;

    /**
     * Resets the fields before a new read but leaves diagnosi as it is, so its text carries over
     * across runs.
     */
    public static void svuotaProgressione()
    {
        percentuale = 0;
        testoErrore = "";
        inEsecuzione = false;
        erroreBloccante = false;
    }

    public static String getDiagnosi()
    {
        return diagnosi;
    }

    /**
     * A non-empty string is added to the log with a trailing newline, and an empty string clears
     * the whole log. A null argument throws NullPointerException from equals.
     */
    public static void setDiagnosi(String string)
    {
        if(!string.equals(""))
            diagnosi += string + "\n";
        else {
            diagnosi = "";
        }
    }


    /**
     * Does nothing unless both activity and widget are given. widget must be an EditText whose
     * direct parent is a ScrollView, or one of the two casts throws.
     */
    public static void append(final String testo, final Activity activity, final Object widget)
    {
        if(activity != null && widget != null)
        {
            final EditText txtInfo = (EditText)widget;
            // Views may only be changed on the UI thread, and callers such as the card-reading
            // thread run elsewhere.
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // An empty message clears the box instead of adding a blank line.
                    if(testo.equals(""))
                    {
                        txtInfo.setText("");
                    } else
                    {
                        txtInfo.append(testo.toUpperCase() + "\n");
                    }

                    final ScrollView scrollView = (ScrollView)txtInfo.getParent();
                    // The scroll is queued to run after the current UI work, so the view has taken
                    // in the new text before it scrolls to the bottom.
                    scrollView.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            scrollView.scrollTo(0, txtInfo.getBottom());
                        }
                    });

                }
            });
        }
    }
}
