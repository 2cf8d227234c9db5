/*
 * Gives static access to the parsed MRZ held in Dg1.mrz.
 */
package it.synonor.nfccardreader.beanAndUtils;

public class RiepilogoDati
{
    public static final String TAG = "m.recupero";


    /**
     * Returns the shared object itself, so any changes made through it also change Dg1.mrz.
     */
    public static Mrz getDg1()
    {
        return Dg1.mrz;
    }


    public static String toJson(Mrz mrz, String b64Foto)
    {
        return "";
    }

}
