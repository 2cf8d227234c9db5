/*
 * Mutable record of one check: the name of the operation, whether it passed, and a text
 * description. Each value has a getter and a setter.
 */
package it.synonor.nfccardreader.beanAndUtils;

public class Verifica
{
    private String operazione;
    private boolean isOk;
    private String descrizione;

    /**
     * Stores the three values exactly as given, without any checks; null strings are kept as null.
     */
    public Verifica(String operazione, boolean ok, String descrizione)
    {
        this.operazione = operazione;
        isOk = ok;
        this.descrizione = descrizione;
    }

    public String getOperazione()
    {
        return operazione;
    }

    public void setOperazione(String operazione)
    {
        this.operazione = operazione;
    }

    public boolean isOk()
    {
        return isOk;
    }

    public void setOk(boolean ok)
    {
        isOk = ok;
    }

    public String getDescrizione()
    {
        return descrizione;
    }

    public void setDescrizione(String descrizione)
    {
        this.descrizione = descrizione;
    }
}
