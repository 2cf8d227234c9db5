package it.synonor.nfccardreader.beanAndUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Esito della verifica del documento: l'elenco delle verifiche eseguite e l'esito finale
 * (0 autentico, 1 non verificabile, 2 data di emissione non corretta, 3 non valido).
 */
public class VerificaCertificati {

	private final List<Verifica> verifiche = new ArrayList<Verifica>();
	/**
	 * The result is 1 until the first check. Codes grow with severity, so Math.max keeps the
	 * worst.
	 */
	private int esitoFinale = 1;

	/**
	 * Registra una verifica: la prima toglie il "non verificabile" iniziale, una fallita porta
	 * l'esito finale almeno a esitoSeFallita.
	 */
	public void aggiungi(String operazione, boolean ok, String descrizione, int esitoSeFallita) {
		if (verifiche.isEmpty())
			esitoFinale = 0;
		verifiche.add(new Verifica(operazione, ok, descrizione));
		if (!ok)
			esitoFinale = Math.max(esitoFinale, esitoSeFallita);
	}

	public int getEsitoFinale() {
		return esitoFinale;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Verifica v : verifiche)
			sb.append(v.isOk() ? "OK " : "KO ").append(v.getOperazione()).append(": ").append(v.getDescrizione()).append("\n");
		return sb.toString();
	}
}
