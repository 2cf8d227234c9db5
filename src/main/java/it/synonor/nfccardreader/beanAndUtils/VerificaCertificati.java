package it.synonor.nfccardreader.beanAndUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Esito della verifica del documento: l'elenco delle verifiche eseguite e l'esito finale
 * (0 autentico, 1 non verificabile, 2 data di emissione non corretta, 3 non valido).
 */
public class VerificaCertificati {

	private final List<Verifica> verifiche = new ArrayList<Verifica>();
	private int esitoFinale = 1;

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
