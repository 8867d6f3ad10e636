/*
 * Adds no fields of its own and inherits all of TermDbSymbolTransfer.
 */
package com.belravan.UX.search.EntityTerm;

public class TermDbTermJointTag extends TermDbSymbolTransfer
{
    

}
