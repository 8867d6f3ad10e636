#!/usr/bin/env bash
# Starts the Elasticsearch 1.7.6 stand-in: the real 1.7.6 node (from Maven Central) on this JDK,
# in the foreground, with the cluster name, ports and inline Groovy scripting that the engine expects.
# Build it first: mvn -B -q -pl stubs/elasticsearch -am package
# es-agent.jar only makes JvmInfo survive JDK 9+ (see BootClassPathAgent.java); the two --add-opens are
# what Groovy 2.4 scripts need on JDK 17. Extra JVM flags may be given in ES_JAVA_OPTS.
set -euo pipefail
HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
T="$HERE/target"
[ -f "$T/es-agent.jar" ] && [ -d "$T/lib" ] || { echo "build first: mvn -B -q -pl stubs/elasticsearch -am package" >&2; exit 1; }
mkdir -p "$T/data" "$T/logs" "$T/home"
exec java -Xms256m -Xmx1g ${ES_JAVA_OPTS:-} \
  -javaagent:"$T/es-agent.jar" \
  --add-opens java.base/java.util=ALL-UNNAMED \
  --add-opens java.base/java.lang=ALL-UNNAMED \
  -Des.foreground=yes \
  -Des.cluster.name=xg-BDNAUSERCONSOLESEARCH \
  -Des.network.host=127.0.0.1 \
  -Des.http.port=9200 \
  -Des.transport.tcp.port=9300 \
  -Des.discovery.zen.ping.multicast.enabled=false \
  -Des.script.inline=on \
  -Des.script.indexed=on \
  -Des.path.home="$T/home" \
  -Des.path.data="$T/data" \
  -Des.path.logs="$T/logs" \
  -cp "$T/lib/*" org.elasticsearch.bootstrap.Elasticsearch "$@"
