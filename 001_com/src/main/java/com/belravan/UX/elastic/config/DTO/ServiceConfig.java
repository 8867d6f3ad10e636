/*
 * Groups the configuration sections of one service into a single object. Every section starts as a
 * new instance, so a fresh ServiceConfig has no null sections, and RootConfigSerializer.Serialize
 * reads its ElasticAPIUrls, RequestConfig, ResponseConfig and SourceConfig.
 */
package com.belravan.UX.elastic.config.DTO;

import com.belravan.UX.search.config.DTO.ElasticAPIUrls;
import com.belravan.UX.search.config.DTO.ElasticConnection;
import com.belravan.UX.search.config.DTO.GateWayConfig;
import com.belravan.UX.search.config.DTO.RequestConfig;
import com.belravan.UX.search.config.DTO.ResponseConfig;
import com.belravan.UX.search.config.DTO.SymbolConfig;

public class ServiceConfig {

	public ElasticAPIUrls ElasticAPIUrls = new ElasticAPIUrls();

	public ElasticConnection ElasticConnection = new ElasticConnection();

	public SourceConfig SourceConfig = new SourceConfig();
	
	public GateWayConfig GateWayConfig = new GateWayConfig();
	
	public SymbolConfig SymbolConfig = new SymbolConfig();
	
	public RequestConfig RequestConfig = new RequestConfig();
	
	public ResponseConfig ResponseConfig = new ResponseConfig();
}
