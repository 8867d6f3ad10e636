/*
 * Empty subclass that reuses every field of TermDbSymbolTransfer unchanged.
 */
package com.belravan.UX.search.EntityTerm;

public class TermDbCacheTaskLog extends TermDbSymbolTransfer
{

}
