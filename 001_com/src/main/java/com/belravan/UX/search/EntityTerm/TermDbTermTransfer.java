/*
 * Inherits every field from TermDbSymbolTransfer and declares nothing new.
 */
package com.belravan.UX.search.EntityTerm;

public class TermDbTermTransfer extends TermDbSymbolTransfer
{

}
