package it.synonor.nfccardreader.view;

/*
    Interfaccia per permettere all' Eac di comunicare con l' interfaccia grafica
 */

public interface EacCallbackManager {
    /**
     * Callbacks from the Eac reader to the UI, each carrying a text describing the event.
     */
    void callbackBac(String information);
    void callbackDgReading(String information);
    void callbackDgParsing(String information);
    void callbackCardType(String information);
    void callbackError(String information);
    void callbackConnectionLost(String information);
    void callbackConnectionClosedWithSuccess(String information);

}
