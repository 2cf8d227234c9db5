package it.synonor.nfccardreader.logica;

/**
 * Coppia di chiavi Diffie-Hellman (issue 7).
 */
public class DHKey {
}
