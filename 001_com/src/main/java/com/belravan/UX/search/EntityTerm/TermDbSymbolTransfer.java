/*
 * A plain field holder for ids, symbols, domain, score and tags, extended by five empty
 * subclasses.
 */
package com.belravan.UX.search.EntityTerm;

public class TermDbSymbolTransfer
{
    public long Id;
    
    public int Symbol;
    
    public String SrcSymbol;
    
    public String Domain;
    
    public long Score;
    
    public String CountTag;
       
    public String JointTag;
    
    public String CacheKey;

}
