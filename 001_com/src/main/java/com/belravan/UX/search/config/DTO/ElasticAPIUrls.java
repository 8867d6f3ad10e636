/*
 * Holds plain string settings, and ServiceConfig creates it with every field still null.
 */
package com.belravan.UX.search.config.DTO;

public class ElasticAPIUrls
{
    public String ServiceRule;

    public String DefaultPutRule;

    public String DefaultGetRule;

    public String FormatGetPageSizeFromItem;

    public String ElasticIndexRule;

    public String IndexTypeSymbol;

}
