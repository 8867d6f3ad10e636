/*
 * Declares no members and takes all its fields from TermDbSymbolTransfer.
 */
package com.belravan.UX.search.EntityTerm;

public class TermDbWordTransfer extends TermDbSymbolTransfer
{

}
