/*
 * Empty subclass, so its fields are exactly those of TermDbSymbolTransfer.
 */
package com.belravan.UX.search.EntityTerm;

public class TermDbTermTransCount extends TermDbSymbolTransfer
{

}
