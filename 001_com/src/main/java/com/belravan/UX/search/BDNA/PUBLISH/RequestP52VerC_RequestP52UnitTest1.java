/*
 * Baseline check that runs RequestP52VerC.ResponseWithJson for a fixed question, without a limit
 * key, against an index on a local server. The ServiceConfig has its own URL set and copies
 * source, gateway and symbol settings from BDNAPUBLISHSplitter.DefaultServiceConfig. The returned
 * JSON is not examined, so the test passes whenever the call completes without throwing.
 */
package com.belravan.UX.search.BDNA.PUBLISH;

import com.belravan.UX.search.config.DTO.ElasticAPIUrls;
import com.belravan.UX.search.config.DTO.ServiceConfig;

public class RequestP52VerC_RequestP52UnitTest1 {
    public static void Test_ResponseWithJson_Baseline()throws Exception{
        final ElasticAPIUrls _ElasticAPIUrls = new ElasticAPIUrls() {
            {
                ServiceRule = "http://localhost:9200/";
                DefaultPutRule = "http://localhost:9200/bdnapublishsplitter/unittest1/";
                DefaultGetRule = "http://localhost:9200/bdnapublishsplitter/unittest1/_search?size=15";
                FormatGetPageSizeFromItem = "http://localhost:9200/bdnapublishsplitter/unittest1/_search?size={0}&from={1}";
            }
        };
        final ServiceConfig parentConfig = BDNAPUBLISHSplitter.DefaultServiceConfig;
        final String question = "microsoft office";
        final ServiceConfig serviceConfig = new ServiceConfig()
        {
            {
                ElasticAPIUrls = _ElasticAPIUrls;
                SourceConfig = parentConfig.SourceConfig;
                GateWayConfig = parentConfig.GateWayConfig;
                SymbolConfig = parentConfig.SymbolConfig;
            }
        };

        RequestP52VerC.ResponseWithJson(serviceConfig, "microsoft office");

    }
}
