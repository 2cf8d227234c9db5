/*
 * Declares an empty class with no fields or methods.
 */
package it.synonor.nfccardreader.beanAndUtils;

public class DocDtc {
}
