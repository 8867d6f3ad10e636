/*
 * Holds an Elasticsearch transport address together with cluster, index and type names, none of
 * them given defaults.
 */
package com.belravan.UX.search.config.DTO;

import org.elasticsearch.common.transport.InetSocketTransportAddress;

public class ElasticConnection
{
    public InetSocketTransportAddress InetSocketTransportAddress;
    public String ClusterName;
    public String IndexName;
    public String TypeName;

}
