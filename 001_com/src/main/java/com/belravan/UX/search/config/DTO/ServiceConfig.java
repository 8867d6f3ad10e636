/*
 * Root settings object that groups the six config sections. Each section field starts as a new
 * default instance instead of null.
 */
package com.belravan.UX.search.config.DTO;

public class ServiceConfig
{
    public ElasticAPIUrls ElasticAPIUrls = new ElasticAPIUrls();
    public SourceConfig SourceConfig = new SourceConfig();
    public GateWayConfig GateWayConfig = new GateWayConfig();
    public SymbolConfig SymbolConfig = new SymbolConfig();
    public RequestConfig RequestConfig = new RequestConfig();
    public ResponseConfig ResponseConfig = new ResponseConfig();

}
