/*
 * Declares an empty class with no fields or methods.
 */
package it.synonor.nfccardreader.activity;

public class PreferenzeApp {
}
