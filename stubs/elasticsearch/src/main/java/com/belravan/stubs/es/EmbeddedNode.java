/*
 * Elasticsearch 1.7.6 stand-in for tests: the same node as start.sh, started inside the calling JVM,
 * which must run with -javaagent:es-agent.jar and the two --add-opens of start.sh.
 */
package com.belravan.stubs.es;

import org.elasticsearch.common.settings.ImmutableSettings;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeBuilder;

public final class EmbeddedNode {

    public static Node start(String home) {
        Node node = NodeBuilder.nodeBuilder().settings(ImmutableSettings.settingsBuilder()
                .put("cluster.name", "xg-BDNAUSERCONSOLESEARCH")
                .put("network.host", "127.0.0.1")
                .put("http.port", 9200)
                .put("transport.tcp.port", 9300)
                .put("discovery.zen.ping.multicast.enabled", false)
                .put("script.inline", "on")
                .put("script.indexed", "on")
                .put("path.home", home)).node();
        node.client().admin().cluster().prepareHealth().setWaitForYellowStatus().get();
        return node;
    }
}
