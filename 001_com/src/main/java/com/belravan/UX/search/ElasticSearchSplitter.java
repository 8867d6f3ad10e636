/*
 * Builds an Elasticsearch index of terms from the term, count and joint-tag logs of an
 * EntitySplitter run, and reads it back to find the leading domain and joint tags for a question.
 * Indexing starts in ElasticPutIndex: the logs are grouped by term symbol, batches of groups go to
 * ObjectAccessor.ParallelGroupAction, and CreateIndexDocument with IndexingDocumentJoints turns
 * each group into one flat document whose field names carry domain, clause and metric. The
 * EntitySplitterContext and ElasticSplitterContext are shared by all batches and read under locks,
 * then cleared and nulled at the end, so they serve a single run. Reads page through search hits
 * with ElasticGetIndex and decode the SORT, JOINT and CLAUSE fields back into TagUnion values,
 * which are filtered against the question by the configured TermMatchRules. Document writes,
 * searches and index deletes go over HTTP through a fresh WebClient per request, while get, bulk
 * update and delete-by-query use a short-lived TransportClient.
 */
package com.belravan.UX.search;

import com.belravan.UX.search.EntitySplitter.EntityJointSplitLogger;
import com.belravan.UX.search.EntitySplitter.EntitySplitter;
import com.belravan.UX.search.EntitySplitter.EntitySplitterContext;
import com.belravan.UX.search.EntitySplitter.EntitySymbolCountTag;
import com.belravan.UX.search.EntityTerm.TermDbContext;
import com.belravan.UX.search.EntityTerm.TermDbSymbolTransfer;
import com.belravan.UX.search.config.DTO.ElasticAPIUrls;
import com.belravan.UX.search.config.DTO.ElasticConnection;
import com.belravan.UX.search.config.DTO.GateWayConfig;
import com.belravan.UX.search.config.DTO.ServiceConfig;
import com.belravan.UX.search.config.DTO.SourceConfig;
import com.belravan.UX.search.config.DTO.SymbolConfig;
import com.belravan.sys.tools.Delegate.Action;
import com.belravan.sys.tools.Delegate.Action1;
import com.belravan.sys.tools.Delegate.Func;
import com.belravan.sys.tools.Delegate.Func1;
import com.belravan.sys.tools.Delegate.Func2;
import java.util.function.IntFunction;
import com.belravan.sys.tools.JRE8.Interface.java.util.stream.Stream;
import com.belravan.sys.tools.JREHelper.Changeable;
import com.belravan.sys.tools.JREHelper.ExpressionHelper;
import com.belravan.sys.tools.JREHelper.StreamHelper;
import com.belravan.sys.tools.Linq.IGrouping;
import com.belravan.sys.tools.Net.WebClient;
import com.belravan.sys.tools.StringHelper;
import com.belravan.sys.tools.Text.Encoding;
import com.belravan.sys.tools.Threading.Tasks.ParallelOptions;
import com.belravan.sys.tools.Web.Helpers.Json;
import com.belravan.sys.tools.Web.Script.Serialization.JavaScriptSerializer;
import com.belravan.utils.EncodingHelper;
import com.belravan.utils.FuncEqualityComparer;
import com.belravan.utils.LogUtil;
import com.belravan.utils.ObjectAccessor;

import java.net.URLEncoder;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.codehaus.jackson.map.ObjectMapper;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.deletebyquery.DeleteByQueryResponse;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.index.IndexRequestBuilder;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.ImmutableSettings;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.query.QueryBuilders;

/**
 * All members are static and no instance state is kept; every method that talks to the cluster
 * opens and releases its own client.
 */
public class ElasticSearchSplitter {

	/**
	 * Returns a new client on each call through an anonymous subclass whose initializer sets UTF-8
	 * before any request; the caller owns it and disposes it in a finally block.
	 */
	public static WebClient FactorElasticWebClient() {
		return new WebClient() {
			{
				_Encoding = Encoding.UTF8;
			}
		};
	}

	/**
	 * Sends one document to DefaultPutRule with the id appended after a slash, the id encoded by
	 * the one-argument URLEncoder.encode, which uses the platform default charset, and the body
	 * written by Jackson. The result is the response's created flag; a response without that key
	 * makes the unboxing of null throw.
	 */
	public static boolean ElasticPutObject(ElasticAPIUrls elasticAPIUrls,
			String id, Map<String, Object> value) throws Exception {
		boolean created = false;
		WebClient wc = FactorElasticWebClient();
		try {
			Map<String, Object> response = Json.Decode(wc.UploadString(
					elasticAPIUrls.DefaultPutRule + "/" + URLEncoder.encode(id),
					new ObjectMapper().writeValueAsString(value)));
			created = (boolean) response.get("created");
		} finally {
			wc.Dispose();
		}
		return created;
	}

	/**
	 * Builds a TransportClient for the configured cluster name and one transport address, with
	 * sniffing on so the client also learns the other nodes of the cluster. Each call opens new
	 * connections, so every caller closes the client when done.
	 */
	public static Client factorTransportClient(
			ElasticConnection elasticConnection) {
		Settings settings = ImmutableSettings.settingsBuilder()
				.put("cluster.name", elasticConnection.ClusterName)
				.put("client.transport.sniff", true).build();
		return new TransportClient(settings)
				.addTransportAddress(elasticConnection.InetSocketTransportAddress);
	}

	/**
	 * Reads one document by id from the connection's index and type and returns its stored source
	 * map; the client lives only for this call and is closed even when the get throws.
	 */
	public static Map<String, Object> ElasticGetObject(
			ElasticConnection elasticConnection, String id) throws Exception {
		Client client = factorTransportClient(elasticConnection);
		try {
			GetResponse response = client
					.prepareGet(elasticConnection.IndexName,
							elasticConnection.TypeName, id).execute()
					.actionGet();
			return response.getSource();
		} finally {
			client.close();
		}
	}

	/**
	 * Entry point for a fresh build: unpacks the ServiceConfig sections and runs the full
	 * ElasticPutIndex with isCheckSrcExisting set to false.
	 */
	public static ElasticSplitterContext ElasticPutNewIndex(
			ServiceConfig serviceConfig,
			TermDbContext uniqueTermDbContext,
			final Func<TermDbContext> factorTermDbContext) throws Exception {
		return ElasticPutIndex(serviceConfig.ElasticAPIUrls,
				serviceConfig.SourceConfig, serviceConfig.GateWayConfig,
				serviceConfig.SymbolConfig, uniqueTermDbContext,
				factorTermDbContext, false);
	}

	/**
	 * Runs the whole indexing pass and returns the context it built. The order matters: the
	 * splitter logs are made first, lookup maps are derived from them, the batches run, and only
	 * then are the logs released, because the batch code reads CountLogMap,
	 * TermSrcSymbolMapBySymbol and the tag group map until the last document is built.
	 */
	public static ElasticSplitterContext ElasticPutIndex(
			final ElasticAPIUrls _ElasticAPIUrls, SourceConfig clusterConfig,
			GateWayConfig gateWayConfig, final SymbolConfig symbolServiceConfig,
			TermDbContext uniqueTermDbContext,
			final Func<TermDbContext> factorTermDbContext,
			boolean isCheckSrcExisting) throws Exception {
		// SplitLogger fills the entity context with the term, count, count-tag and joint-tag logs
		// that every later step reads.
		final EntitySplitterContext entityContext = EntitySplitter
				.SplitLogger(symbolServiceConfig, clusterConfig,
						uniqueTermDbContext, factorTermDbContext,
						isCheckSrcExisting);
		// Groups the count logs by integer term symbol, so CreateIndexDocument can fetch all
		// per-domain counts of one term for the SORT:DOMAIN:COUNT:TERMSRC field. When that field
		// is on, every indexed term symbol must have a group here, or the lookup yields null.
		Map<Integer, IGrouping<Integer, TermDbSymbolTransfer>> fastCountGroupMap = StreamHelper
				.AsStream(entityContext.CountLogMap.values())
				.GroupBy(
						new Func1<TermDbSymbolTransfer, Integer>() {
							@Override
							public Integer apply(TermDbSymbolTransfer countLog) {
								return countLog.Symbol;
							}
						})
				.ToDictionary(
						new Func1<IGrouping<Integer, TermDbSymbolTransfer>, Integer>() {
							@Override
							public Integer apply(
									IGrouping<Integer, TermDbSymbolTransfer> g) {
								return g.Key();
							}
						},
						new Func1<IGrouping<Integer, TermDbSymbolTransfer>, IGrouping<Integer, TermDbSymbolTransfer>>() {
							@Override
							public IGrouping<Integer, TermDbSymbolTransfer> apply(
									IGrouping<Integer, TermDbSymbolTransfer> g) {
								return g;
							}
						});
		// The initializer hands the joint-tag log list to the new context before
		// DisposeLogContextPreAction decides whether to clear and drop the entity context's
		// reference to it.
		ElasticSplitterContext context = new ElasticSplitterContext(
				factorTermDbContext) {
			{
				setTermJointTagLogList(entityContext.TermJointTagLogList);
			}
		};
		DisposeLogContextPreAction(entityContext, context);

		final JavaScriptSerializer _JSONSerializer = new JavaScriptSerializer() {
			{
				MaxJsonLength = Integer.MAX_VALUE;
			}
		};
		// Zero-length arrays created once and shared by every batch: IndexingDocumentJoints uses
		// them in place of a computed result when the matching SymbolConfig flag is off, so those
		// steps add nothing to the document. Because they are shared and also used as lock objects
		// there, disabled steps in different threads wait on the same monitors.
		Map<String, Object>[][] defaultJointTagGroupsOfTerm = new Map[0][];
		Entry<String, Object>[] defaultJoinClauseItems = new Entry[0];
		Entry<TagUnionExternal<Object>, Map<String, Object>[]>[] defaultJoinClausePackages = new Entry[0];
		// Groups the count-tag logs by their string symbol into arrays, so CreateIndexDocument
		// looks up a term's counter fields by its source text rather than by its integer symbol.
		final Map<String, EntitySymbolCountTag[]> termCountersMap = StreamHelper
				.AsStream(entityContext.TermCountTagLogList.values())
				.GroupBy(
						new Func1<EntitySymbolCountTag, String>() {
							@Override
							public String apply(EntitySymbolCountTag counter) {
								return counter.Symbol;
							}
						})
				.ToDictionary(
						new Func1<IGrouping<String, EntitySymbolCountTag>, String>() {
							@Override
							public String apply(
									IGrouping<String, EntitySymbolCountTag> g) {
								return g.Key();
							}
						},
						new Func1<IGrouping<String, EntitySymbolCountTag>, EntitySymbolCountTag[]>() {
							@Override
							public EntitySymbolCountTag[] apply(
									IGrouping<String, EntitySymbolCountTag> g)
									throws Exception {
								return StreamHelper
										.AsStream(g)
										.ToArray(
												new IntFunction<EntitySymbolCountTag[]>() {
													@Override
													public EntitySymbolCountTag[] apply(
															int value) {
														return new EntitySymbolCountTag[value];
													}
												});
							}
						});
		// One group per integer term symbol; each group holds that term's log entry for each of
		// its domains and becomes one indexed document.
		Iterable<IGrouping<Integer, TermDbSymbolTransfer>> termSymbolGroups = StreamHelper
				.AsStream(entityContext.TermLogMap.values()).GroupBy(
						new Func1<TermDbSymbolTransfer, Integer>() {
							@Override
							public Integer apply(TermDbSymbolTransfer termLog) {
								return termLog.Symbol;
							}
						})._items;
		// Splits the groups into batches of DefaultCommitSize and hands each batch, in an array
		// made by the IntFunction below, to the batch overload of ElasticPutIndex, which also
		// locks on that array.
		ObjectAccessor.ParallelGroupAction(termSymbolGroups,
				gateWayConfig.DefaultCommitSize,
				new Action1<IGrouping<Integer, TermDbSymbolTransfer>[]>() {
					@Override
					public void apply(
							IGrouping<Integer, TermDbSymbolTransfer>[] termSymbolGroupsSplits)
							throws Exception {
						// Every batch receives the same maps, contexts, serializer and defaults;
						// only the array of groups differs between calls.
						ElasticPutIndex(_ElasticAPIUrls, symbolServiceConfig,
								entityContext, context, termCountersMap,
								fastCountGroupMap, termSymbolGroupsSplits,
								_JSONSerializer, defaultJointTagGroupsOfTerm,
								defaultJoinClauseItems,
								defaultJoinClausePackages);
					}
				}, new IntFunction<IGrouping<Integer, TermDbSymbolTransfer>[]>() {
					@Override
					public IGrouping<Integer, TermDbSymbolTransfer>[] apply(
							int value) {
						return new IGrouping[value];
					}
				}, new ParallelOptions() {
					{
						MaxDegreeOfParallelism = -1;
					}
				});
		// Runs after ParallelGroupAction returns; it clears and nulls the logs and the tag group
		// map, so the entity context cannot be indexed again and the returned context holds a null
		// tag group map.
		DisposeLogContextPostAction(entityContext, context);
		return context;
	}

	/**
	 * Builds and sends one document per term group, in array order, with a new WebClient per
	 * document that is disposed even when the request fails. An exception for any document stops
	 * the rest of the batch and propagates to ParallelGroupAction.
	 */
	public static void ElasticPutIndex(final ElasticAPIUrls _ElasticAPIUrls,
			final SymbolConfig symbolServiceConfig,
			final EntitySplitterContext entityContext,
			final ElasticSplitterContext context,
			final Map<String, EntitySymbolCountTag[]> termCountersMap,
			final Map<Integer, IGrouping<Integer, TermDbSymbolTransfer>> fastCountGroupMap,
			final IGrouping<Integer, TermDbSymbolTransfer>[] termSymbolGroupsSplits,
			JavaScriptSerializer _JSONSerializer,
			Map<String, Object>[][] defaultJointTagGroupsOfTerm,
			Entry<String, Object>[] defaultJoinClauseItems,
			Entry<TagUnionExternal<Object>, Map<String, Object>[]>[] defaultJoinClausePackages)
			throws Exception {
		// Each batch array is created by the factory passed to ParallelGroupAction, so this lock
		// serializes only work on the same batch. No id is appended to DefaultPutRule, unlike
		// ElasticPutObject.
		synchronized (termSymbolGroupsSplits) {
			for (IGrouping<Integer, TermDbSymbolTransfer> termSymbolGroup : termSymbolGroupsSplits) {
				LinkedHashMap<String, Object> document = CreateIndexDocument(
						symbolServiceConfig, entityContext, context,
						termSymbolGroup, termCountersMap, fastCountGroupMap,
						defaultJointTagGroupsOfTerm, defaultJoinClauseItems,
						defaultJoinClausePackages);
				WebClient wc = FactorElasticWebClient();
				try {
					// The response must be JSON with a created key; when the key is absent the
					// Boolean is null and the unboxing throws.
					Map<String, Object> response = Json.Decode(wc.UploadString(
							_ElasticAPIUrls.DefaultPutRule, new ObjectMapper()
									.writeValueAsString(document)));
					((Boolean) response.get("created")).booleanValue();
				} finally {
					wc.Dispose();
				}
			}
		}
	}

	public static LinkedHashMap<String, Object> CreateIndexDocument(
			SymbolConfig symbolServiceConfig,
			EntitySplitterContext entityContext,
			ElasticSplitterContext context,
			IGrouping<Integer, TermDbSymbolTransfer> termSymbolGroup,
			Map<String, EntitySymbolCountTag[]> termCountersMap,
			Map<Integer, IGrouping<Integer, TermDbSymbolTransfer>> fastCountGroupMap,
			Map<String, Object>[][] defaultJointTagGroupsOfTerm,
			Entry<String, Object>[] defaultJoinClauseItems,
			Entry<TagUnionExternal<Object>, Map<String, Object>[]>[] defaultJoinClausePackages)
			throws Exception {
		final LinkedHashMap<String, Object> document = new LinkedHashMap<String, Object>();
		final String termSrcSymbol;
		// Resolves the integer symbol of the group to its source text. The key must be in this
		// map: a missing key yields null and the replace call below throws.
		synchronized (entityContext.TermSrcSymbolMapBySymbol) {
			termSrcSymbol = entityContext.TermSrcSymbolMapBySymbol
					.get(termSymbolGroup.Key());
		}
		// Copied into an array because the group is walked several times below.
		TermDbSymbolTransfer[] termSymbolInGroup = StreamHelper
				.AsStream(termSymbolGroup)
				.ToArray(
						new IntFunction<TermDbSymbolTransfer[]>() {
							@Override
							public TermDbSymbolTransfer[] apply(int value) {
								return new TermDbSymbolTransfer[value];
							}
						});
		synchronized (document) {
			// Removes every occurrence of " N/A" from the source text, so "apple N/A" is stored as
			// "apple".
			document.put("TERM", termSrcSymbol.replace(" N/A", ""));
			if (symbolServiceConfig.IsIndexingCOUNTEROfTERM) {
				// Starts empty so a term without count tags writes no counter fields.
				EntitySymbolCountTag[] counters = new EntitySymbolCountTag[] {};
				synchronized (termCountersMap) {
					if (termCountersMap.containsKey(termSrcSymbol))
						counters = termCountersMap.get(termSrcSymbol);
				}
				for (EntitySymbolCountTag counter : counters) {
					// One field per count tag, named by domain and counter, e.g. domain
					// [@@@GLOBAL] and counter C give COUNT:DOMAIN[@@@GLOBAL]:C. Two tags with the
					// same domain and counter write the same key, and the last one wins.
					document.put("COUNT:DOMAIN" + (counter.Domain) + ":"
							+ (counter.Counter), counter.Value);
				}
			}
			if (symbolServiceConfig.IsIndexingSCOREOfWORDHOT)
				for (TermDbSymbolTransfer termLogger : termSymbolInGroup) {
					// One score per domain entry of the term; a domain of [@@@GLOBAL] gives
					// SCORE:DOMAIN[@@@GLOBAL]:WORDHOT, the key the default sort in
					// ElasticDefaultSearchData reads.
					document.put("SCORE:DOMAIN" + (termLogger.Domain)
							+ ":WORDHOT", termLogger.Score);
				}
			// Domains joined by commas from highest to lowest Score: OrderBy sorts ascending and
			// Reverse flips it, so domain A with score 3 and domain B with score 7 give "B,A".
			if (symbolServiceConfig.IsIndexingSORTOfWORDHOT)
				document.put(
						"SORT:DOMAIN:SCORE:WORDHOT",
						(StringHelper.Join(
								",",
								StreamHelper
										.AsStream(termSymbolInGroup)
										.OrderBy(
												new Func1<TermDbSymbolTransfer, Long>() {
													@Override
													public Long apply(
															TermDbSymbolTransfer log) {
														return log.Score;
													}
												},
												new IntFunction<TermDbSymbolTransfer[]>() {
													@Override
													public TermDbSymbolTransfer[] apply(
															int value) {
														return new TermDbSymbolTransfer[value];
													}
												}).Reverse()
										.Select(new Func1<TermDbSymbolTransfer, String>() {
											@Override
											public String apply(
													TermDbSymbolTransfer log)
													throws Exception {
												return log.Domain;
											}
										})._items)));
			// This field lists domains from highest to lowest count. ElasticGetDomainJointTagLvl1
			// splits it to enumerate domains, so its first entry is what the "major"
			// lookups treat as the leading domain.
			if (symbolServiceConfig.IsIndexingSORTOfTERMSRC)
				synchronized (fastCountGroupMap) {
					// Looked up by the same integer symbol the count logs were grouped by in
					// ElasticPutIndex. A missing entry leaves countList null, and locking on null
					// throws.
					IGrouping<Integer, TermDbSymbolTransfer> countList = fastCountGroupMap
							.get(termSymbolGroup.Key());
					synchronized (countList) {
						document.put(
								"SORT:DOMAIN:COUNT:TERMSRC",
								(StringHelper.Join(
										",",
										StreamHelper
												.AsStream(countList)
												.OrderBy(
														new Func1<TermDbSymbolTransfer, Long>() {
															@Override
															public Long apply(
																	TermDbSymbolTransfer log) {
																return log.Score;
															}
														},
														new IntFunction<TermDbSymbolTransfer[]>() {
															@Override
															public TermDbSymbolTransfer[] apply(
																	int value) {
																return new TermDbSymbolTransfer[value];
															}
														})
												.Reverse()
												.Select(new Func1<TermDbSymbolTransfer, String>() {
													@Override
													public String apply(
															TermDbSymbolTransfer log)
															throws Exception {
														return log.Domain;
													}
												})._items)));
					}
				}
		}
		// Hash of domain and symbol, the key used below to read CountLogMap and the tag group map
		// for this term in this domain.
		for (TermDbSymbolTransfer termLogger : termSymbolInGroup) {
			final int transHash = EntitySplitter.FastGetTransHash(
					termLogger.Domain, termLogger.Symbol);
			if (symbolServiceConfig.IsIndexingCOUNTOfTERMSRC)
				synchronized (document) {
					synchronized (entityContext.CountLogMap) {
						// Reads the Score of this term-domain entry from CountLogMap; with this
						// flag on the entry must exist, or the dereference of the null result
						// throws.
						document.put(
								"COUNT:DOMAIN" + (termLogger.Domain)
										+ ":TERMSRC",
								entityContext.CountLogMap.get(transHash).Score);
					}
				}
			// Adds this domain's joint-tag fields to the same document, so a term with several
			// domains ends up with one set of joint fields per domain.
			IndexingDocumentJoints(entityContext, context, document,
					termLogger, termSrcSymbol, transHash, symbolServiceConfig,
					defaultJointTagGroupsOfTerm, defaultJoinClauseItems,
					defaultJoinClausePackages);
		}
		return document;
	}

	/**
	 * Derives the joint-tag fields of one term in one domain from the tag group map entry under
	 * transHash. The string form stores the distinct raw joint tags; the object form splits each
	 * tag into TagUnion maps, from which the EXIST and COUNT clause fields are computed. A step
	 * whose SymbolConfig flag is off takes the matching shared empty default, so later steps and
	 * the final writes still run but add nothing.
	 */
	public static void IndexingDocumentJoints(
			final EntitySplitterContext entityContext,
			final ElasticSplitterContext context,
			final Map<String, Object> document,
			final TermDbSymbolTransfer termLogger,
			final String srcSymbol,
			final int transHash,
			final SymbolConfig symbolServiceConfig,
			Map<String, Object>[][] defaultJointTagGroupsOfTerm,
			Entry<String, Object>[] defaultJoinClauseItems,
			Entry<TagUnionExternal<Object>, Map<String, Object>[]>[] defaultJoinClausePackages)
			throws Exception {
		if (symbolServiceConfig.IsIndexingJointTagsOfTermString) {
			synchronized (document) {
				synchronized (context.getTermTagGroupMap()) {
					// Distinct raw joint tags of this term and domain, compared by exact string
					// order; a term without an entry in the tag group map still gets the key,
					// holding an empty array.
					document.put(
							"JOINT:DOMAIN" + (termLogger.Domain) + ":JOINTTAG",
							StreamHelper
									.AsStream(
											context.getTermTagGroupMap()
													.containsKey(transHash) ? context
													.getTermTagGroupMap().get(
															transHash)
													: new TermDbSymbolTransfer[] {})
									.Select(
											new Func1<TermDbSymbolTransfer, String>() {
												@Override
												public String apply(
														TermDbSymbolTransfer jointTagLog)
														throws Exception {
													return jointTagLog.JointTag;
												}
											})
									.Distinct(
											new FuncEqualityComparer<String>(
													new Func2<String, String, Boolean>() {
														@Override
														public Boolean apply(
																String a,
																String b) {
															return a
																	.compareTo(b) == 0;
														}
													}))
									.ToArray(
											new IntFunction<String[]>() {
												@Override
												public String[] apply(
														int value) {
													return new String[value];
												}
											}));
				}
			}
		}
		final Map<String, Object>[][] jointTagGroupsOfTerm;
		synchronized (context.getTermTagGroupMap()) {
			// The tag unions are built when either the object field or a clause count needs them,
			// since both clause counts are computed from these unions.
			if (symbolServiceConfig.IsIndexingJointTagsOfTermObject
					|| symbolServiceConfig.IsCalcJoinCountOfClauses
					|| symbolServiceConfig.IsCalcTermCountOfClauses)
				jointTagGroupsOfTerm = StreamHelper
						.AsStream(
								context.getTermTagGroupMap().containsKey(
										transHash) ? context
										.getTermTagGroupMap().get(transHash)
										: new TermDbSymbolTransfer[] {})
						.Select(
								new Func1<TermDbSymbolTransfer, String>() {
									@Override
									public String apply(
											TermDbSymbolTransfer jointTagLog)
											throws Exception {
										return jointTagLog.JointTag;
									}
								})
						.Distinct(
								new FuncEqualityComparer<String>(
										new Func2<String, String, Boolean>() {
											@Override
											public Boolean apply(String a,
													String b) {
												return a.compareTo(b) == 0;
											}
										}))
						.Select(
								new Func1<String, Map<String, Object>[]>() {
									@Override
									public Map<String, Object>[] apply(
											String jointTag) throws Exception {
										// GetTagUnions splits one joint tag into TagUnion values;
										// the factory seeds each with this term's source text and
										// domain, and unions whose Symbol is exactly N/A are
										// dropped next.
										return StreamHelper
												.AsStream(
														EntityJointSplitLogger
																.GetTagUnions(
																		jointTag,
																		new Func1<String, TagUnion>() {
																			@Override
																			public TagUnion apply(
																					final String jointTagLocal) {
																				return new TagUnion() {
																					{
																						Symbol = srcSymbol;
																						Domain = termLogger.Domain;
																						JointTag = jointTagLocal;
																					}
																				};
																			}
																		}, null))
												.Where(
														new Func1<TagUnion, Boolean>() {
															@Override
															public Boolean apply(
																	TagUnion tagUnion)
																	throws Exception {
																return !"N/A".equals(tagUnion.Symbol);
															}
														})
												.Select(
														new Func1<TagUnion, Map<String, Object>>() {
															@Override
															public Map<String, Object> apply(
																	final TagUnion tagUnion)
																	throws Exception {
																// Each union becomes a map with TERM, DOMAIN,
																// JOINTTAG and the upper-cased TERMINVARIANT used
																// for case-insensitive grouping below;
																// ElasticGetMajorDomainJointTagLvl2 reads these same
																// keys back from the stored SRCITEM lists.
																return new HashMap<String, Object>() {
																	{
																		put("TERM",
																				tagUnion.Symbol);
																		put("DOMAIN",
																				tagUnion.Domain);
																		put("JOINTTAG",
																				tagUnion.JointTag);
																		put("TERMINVARIANT",
																				StringHelper
																						.ToUpperInvariant(tagUnion.Symbol));
																	}
																};
															}
														})
												.ToArray(
														new IntFunction<Map<String, Object>[]>() {
															@Override
															public Map<String, Object>[] apply(
																	int value) {
																return new Map[value];
															}
														});
									}
								})
						.ToArray(
								new IntFunction<Map<String, Object>[][]>() {
									@Override
									public Map<String, Object>[][] apply(
											int value) {
										return new Map[value][];
									}
								});
			else
				jointTagGroupsOfTerm = defaultJointTagGroupsOfTerm;
		}
		// Flattens the per-tag groups into one array of union maps; with the default groups it is
		// empty and every clause step below yields nothing.
		final Map<String, Object>[] jointTagsOfTermMany = StreamHelper
				.AsStream(jointTagGroupsOfTerm)
				.SelectMany(
						new Func1<Map<String, Object>[], Stream<Map<String, Object>>>() {
							@Override
							public Stream<Map<String, Object>> apply(
									Map<String, Object>[] d) throws Exception {
								return StreamHelper.AsStream(d);
							}
						})
				.ToArray(
						new IntFunction<Map<String, Object>[]>() {
							@Override
							public Map<String, Object>[] apply(int value) {
								return new Map[value];
							}
						});
		final Entry<String, Object>[] joinExistOfDomainClauses;
		synchronized (jointTagsOfTermMany) {
			// One EXIST field valued 1 per distinct pair of upper-cased term and domain; unions
			// for Apple and APPLE in domain D give the single key
			// EXIST:DOMAIND:CLAUSE{APPLE}:JOINTERM.
			if (symbolServiceConfig.IsCalcJoinExistOfDomainClauses)
				joinExistOfDomainClauses = StreamHelper
						.AsStream(
								StreamHelper
										.AsStream(jointTagsOfTermMany)
										.Distinct(
												new FuncEqualityComparer<Map<String, Object>>(
														new Func2<Map<String, Object>, Map<String, Object>, Boolean>() {
															@SuppressWarnings("unchecked")
															@Override
															public Boolean apply(
																	Map<String, Object> a,
																	Map<String, Object> b) {
																return ((String) a
																		.get("TERMINVARIANT"))
																		.compareTo((String) b
																				.get("TERMINVARIANT")) == 0
																		&& ((String) a
																				.get("DOMAIN"))
																				.compareTo((String) b
																						.get("DOMAIN")) == 0;
															}
														}))
										.ToArray(
												new IntFunction<Map<String, Object>[]>() {
													@Override
													public Map<String, Object>[] apply(
															int value) {
														return new Map[value];
													}
												}))
						.Select(
								new Func1<Map<String, Object>, Entry<String, Object>>() {
									@Override
									public Entry<String, Object> apply(
											Map<String, Object> d)
											throws Exception {
										return new SimpleEntry<String, Object>(
												"EXIST:DOMAIN" + (d.get("DOMAIN"))
														+ ":CLAUSE{"
														+ (d.get("TERMINVARIANT"))
														+ "}:JOINTERM", 1);
									}
								}).ToArray(
								new IntFunction<Entry<String, Object>[]>() {
									@Override
									public Entry<String, Object>[] apply(
											int value) {
										return new Entry[value];
									}
								});
			else
				joinExistOfDomainClauses = defaultJoinClauseItems;
		}
		final Entry<String, Object>[] joinExistOfClausesDomain;
		synchronized (jointTagsOfTermMany) {
			// One EXIST field valued 1 per distinct domain among the unions, such as
			// EXIST:DOMAIND:JOINTERM.
			if (symbolServiceConfig.IsCalcJoinExistOfClausesDomain)
				joinExistOfClausesDomain = StreamHelper
						.AsStream(
								StreamHelper
										.AsStream(jointTagsOfTermMany)
										.Distinct(
												new FuncEqualityComparer<Map<String, Object>>(
														new Func2<Map<String, Object>, Map<String, Object>, Boolean>() {
															@SuppressWarnings("unchecked")
															@Override
															public Boolean apply(
																	Map<String, Object> a,
																	Map<String, Object> b) {
																return ((String) a
																		.get("DOMAIN"))
																		.compareTo((String) b
																				.get("DOMAIN")) == 0;
															}
														}))
										.ToArray(
												new IntFunction<Map<String, Object>[]>() {
													@Override
													public Map<String, Object>[] apply(
															int value) {
														return new Map[value];
													}
												}))
						.Select(
								new Func1<Map<String, Object>, Entry<String, Object>>() {
									@Override
									public Entry<String, Object> apply(
											Map<String, Object> d)
											throws Exception {
										return new SimpleEntry<String, Object>(
												"EXIST:DOMAIN" + (d.get("DOMAIN"))
														+ ":JOINTERM", 1);
									}
								}).ToArray(
								new IntFunction<Entry<String, Object>[]>() {
									@Override
									public Entry<String, Object>[] apply(
											int value) {
										return new Entry[value];
									}
								});
			else
				joinExistOfClausesDomain = defaultJoinClauseItems;
		}
		final Entry<TagUnionExternal<Object>, Map<String, Object>[]>[] joinClauseItems;
		synchronized (jointTagsOfTermMany) {
			// Groups the unions by domain and TERM text, the input shared by both clause counts;
			// the first map of a group supplies the term, domain and upper-cased token of its key,
			// and the group keeps all its maps.
			if (symbolServiceConfig.IsCalcJoinCountOfClauses
					|| symbolServiceConfig.IsCalcTermCountOfClauses)
				joinClauseItems = StreamHelper
						.AsStream(
								StreamHelper
										.AsStream(jointTagsOfTermMany)
										.GroupBy(
												new Func1<Map<String, Object>, Integer>() {
													@Override
													public Integer apply(
															Map<String, Object> d) {
														// Clause groups are keyed by domain plus the hash of
														// the TERM text. The key is stored as
														// JointTagHashKey and looked up in CountLogMap for
														// the TERMSRC clause counts, so it only finds an
														// entry when this combination equals the key
														// CountLogMap was filled with.
														return EntitySplitter.FastGetTransHash(
																(String) d
																		.get("DOMAIN"),
																EntitySplitter
																		.FastGetHashCode((String) d
																				.get("TERM")));
													}
												})
										.ToArray(
												new IntFunction<IGrouping<Integer, Map<String, Object>>[]>() {
													@Override
													public IGrouping<Integer, Map<String, Object>>[] apply(
															int value) {
														return new IGrouping[value];
													}
												}))
						.Select(
								new Func1<IGrouping<Integer, Map<String, Object>>, Entry<TagUnionExternal<Object>, Map<String, Object>[]>>() {
									@Override
									public Entry<TagUnionExternal<Object>, Map<String, Object>[]> apply(
											final IGrouping<Integer, Map<String, Object>> g)
											throws Exception {
										Map<String, Object> sample = StreamHelper
												.AsStream(g).First();
										return new SimpleEntry<TagUnionExternal<Object>, Map<String, Object>[]>(
												new TagUnionExternal<Object>() {
													{
														Symbol = (String) sample
																.get("TERM");
														Domain = (String) sample
																.get("DOMAIN");
														JointTagHashKey = g
																.Key();
														UserToken = (String) sample
																.get("TERMINVARIANT");
													}
												},
												StreamHelper
														.AsStream(g)
														.ToArray(
																new IntFunction<Map<String, Object>[]>() {
																	@Override
																	public Map<String, Object>[] apply(
																			int value) {
																		return new Map[value];
																	}
																}));
									}
								}).ToArray(
								new IntFunction<Entry<TagUnionExternal<Object>, Map<String, Object>[]>[]>() {
									@Override
									public Entry<TagUnionExternal<Object>, Map<String, Object>[]>[] apply(
											int value) {
										return new Entry[value];
									}
								});
			else
				joinClauseItems = defaultJoinClausePackages;
		}
		final Entry<String, Object>[] joinCountOfClauses;
		synchronized (joinClauseItems) {
			// The JOINTERM clause count is the number of union maps in the group: if two joint
			// tags of the term both yield term X in domain D, COUNT:DOMAIND:CLAUSE{X}:JOINTERM is
			// 2.
			if (symbolServiceConfig.IsCalcJoinCountOfClauses)
				joinCountOfClauses = StreamHelper
						.AsStream(joinClauseItems)
						.Select(
								new Func1<Entry<TagUnionExternal<Object>, Map<String, Object>[]>, Entry<String, Object>>() {
									@Override
									public Entry<String, Object> apply(
											Entry<TagUnionExternal<Object>, Map<String, Object>[]> i)
											throws Exception {
										return new SimpleEntry<String, Object>(
												"COUNT:DOMAIN" + (i.getKey().Domain)
														+ ":CLAUSE{"
														+ (i.getKey().UserToken)
														+ "}:JOINTERM", i
														.getValue().length);
									}
								}).ToArray(
								new IntFunction<Entry<String, Object>[]>() {
									@Override
									public Entry<String, Object>[] apply(
											int value) {
										return new Entry[value];
									}
								});
			else
				joinCountOfClauses = defaultJoinClauseItems;
		}
		final Entry<String, Object>[] termCountOfClauses;
		synchronized (joinClauseItems) {
			synchronized (entityContext.CountLogMap) {
				// The TERMSRC clause count is the Score stored in CountLogMap under the group's
				// hash key; with this flag on, a key without an entry makes the dereference throw.
				if (symbolServiceConfig.IsCalcTermCountOfClauses)
					termCountOfClauses = StreamHelper
							.AsStream(joinClauseItems)
							.Select(
									new Func1<Entry<TagUnionExternal<Object>, Map<String, Object>[]>, Entry<String, Object>>() {
										@Override
										public Entry<String, Object> apply(
												Entry<TagUnionExternal<Object>, Map<String, Object>[]> i)
												throws Exception {
											return new SimpleEntry<String, Object>(
													"COUNT:DOMAIN"
															+ (i.getKey().Domain)
															+ ":CLAUSE{"
															+ i.getKey().UserToken
															+ "}:TERMSRC",
													entityContext.CountLogMap
															.get(i.getKey().JointTagHashKey).Score);
										}
									}).ToArray(
									new IntFunction<Entry<String, Object>[]>() {
										@Override
										public Entry<String, Object>[] apply(
												int value) {
											return new Entry[value];
										}
									});
				else
					termCountOfClauses = defaultJoinClauseItems;
			}
		}
		synchronized (document) {
			synchronized (joinExistOfDomainClauses) {
				synchronized (joinExistOfClausesDomain) {
					synchronized (joinCountOfClauses) {
						synchronized (termCountOfClauses) {
							// The joint tag groups are stored only when at least one exists. The
							// reader in ElasticGetMajorDomainJointTagLvl2 expects them under this
							// key inside the JOINT:DOMAIN...:CLAUSES map.
							Entry<String, Object>[] propertyItems = (0 < jointTagGroupsOfTerm.length ? new Entry[] { new SimpleEntry<String, Object>(
									"CLAUSE:DOMAIN:JOINTTAG:SRCITEM",
									jointTagGroupsOfTerm) }
									: new Entry[] {});
							// Merges the SRCITEM groups and both clause counts into one map for
							// JOINT:DOMAIN<domain>:CLAUSES; when every part is empty the key is
							// not written.
							Map<String, Object> propertyMap = StreamHelper
									.AsStream(propertyItems)
									.Concat(StreamHelper.AsStream(joinCountOfClauses))
									.Concat(StreamHelper.AsStream(termCountOfClauses))
									.ToDictionary(
										new Func1<Entry<String, Object>, String>() {
											@Override
											public String apply(Entry<String, Object> i) {
												return i.getKey();
											}
										},
										new Func1<Entry<String, Object>, Object>() {
											@Override
											public Object apply(Entry<String, Object> i) {
												return i.getValue();
											}
										});
							if (0 < propertyMap.size())
								document.put("JOINT:DOMAIN"
										+ (termLogger.Domain) + ":CLAUSES",
										propertyMap);
							// EXIST fields go at the top level of the document, not inside the
							// CLAUSES map.
							for (Entry<String, Object> item : joinExistOfDomainClauses) {
								document.put(item.getKey(), item.getValue());
							}
							for (Entry<String, Object> item : joinExistOfClausesDomain) {
								document.put(item.getKey(), item.getValue());
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Runs once the new context has the joint-tag log list: when the context's tag group map has
	 * more than one entry, the entity context's list is cleared and its reference set to null;
	 * with zero or one entry it is left as is.
	 */
	private static void DisposeLogContextPreAction(
			EntitySplitterContext entityContext, ElasticSplitterContext context)
			throws Exception {
		Map<Integer, TermDbSymbolTransfer[]> termTagGroupMap = context
				.getTermTagGroupMap();
		if (1 < termTagGroupMap.size()) {
			entityContext.TermJointTagLogList.clear();
			entityContext.TermJointTagLogList = null;
		}
	}

	/**
	 * Releases every log map of the entity context and the context's tag group map by clearing and
	 * nulling them. It must run only after all documents are built, since CreateIndexDocument and
	 * IndexingDocumentJoints read these maps; afterwards any use of them through either context
	 * meets a null field.
	 */
	@SuppressWarnings("unchecked")
	public static void DisposeLogContextPostAction(
			EntitySplitterContext entityContext, ElasticSplitterContext context)
			throws Exception {
		entityContext.WordLogMap.clear();
		entityContext.WordLogMap = null;
		entityContext.TermLogMap.clear();
		entityContext.TermLogMap = null;
		entityContext.CountLogMap.clear();
		entityContext.CountLogMap = null;
		entityContext.TermSrcSymbolMapByTransKey.clear();
		entityContext.TermSrcSymbolMapByTransKey = null;
		entityContext.TermSrcSymbolMapBySymbol.clear();
		entityContext.TermSrcSymbolMapBySymbol = null;
		entityContext.TermCountTagLogList.clear();
		entityContext.TermCountTagLogList = null;
		context.getTermTagGroupMap().clear();
		context.setTermTagGroupMap(null);
	}

	/**
	 * Sends DELETE to the URL with an empty body. A raw reply of OK or NOT FOUND, in any letter
	 * case, is accepted as is; any other reply must be JSON with an acknowledged key, whose
	 * absence makes the unboxing throw.
	 */
	public static void ElasticDeleteIndex(String indexUrl)
			throws Exception {
		WebClient wc = FactorElasticWebClient();
		try {
			String responseRaw = wc.UploadString(indexUrl, "DELETE", "");
			if (responseRaw.toUpperCase().compareTo("OK") != 0
					&& responseRaw.toUpperCase().compareTo("NOT FOUND") != 0) {
				Map<String, Object> response = Json.Decode(responseRaw);
				((Boolean) response.get("acknowledged")).booleanValue();
			}
		} finally {
			wc.Dispose();
		}
	}

	/**
	 * Uses DefaultPutRule as the index URL, the same URL that documents are sent to.
	 */
	public static void ElasticDeleteExistingIndex(
			ElasticAPIUrls elasticAPIUrls) throws Exception {
		ElasticDeleteExistingIndex(elasticAPIUrls.DefaultPutRule);
	}

	/**
	 * Every failure whose message lacks 404 is rethrown unchanged, so only a missing index passes
	 * quietly.
	 */
	public static void ElasticDeleteExistingIndex(String indexUrl)
			throws Exception {
		try {
			ElasticDeleteIndex(indexUrl);
		} catch (Exception ex) {
			// a missing index (404) is not treated as an error
			if (!ex.getMessage().contains("404"))
				throw ex;
		}
	}

	/**
	 * Fetches the first page of at most 20 hits and returns the raw response, with the hit total
	 * written into totalCount.
	 */
	public static Map<String, Object> ElasticGetIndex(
			ElasticAPIUrls _ElasticAPIUrls, Func<String> searchData,
			Changeable totalCount) throws Exception {
		return ElasticGetIndexResponse(_ElasticAPIUrls, searchData, 0, 20, 20,
				totalCount);
	}

	/**
	 * Sends one search request and returns the decoded response. The URL template's {0} and {1}
	 * become String.format slots filled with the page size and the offset pageSize * pageIndex, so
	 * page 2 of size 20 gives 20 and 40. A positive fetchCount caps the page size: pageSize 20
	 * with fetchCount 5 asks for 5 hits.
	 */
	public static Map<String, Object> ElasticGetIndexResponse(
			ElasticAPIUrls _ElasticAPIUrls, Func<String> searchData,
			long pageIndex, long pageSize, long fetchCount, Changeable totalCount)
			throws Exception {
		// A null totalCount is replaced by a local holder, so callers may pass null and just lose
		// the total.
		totalCount = (totalCount == null ? new Changeable() : totalCount);
		if (0 < fetchCount)
			pageSize = (fetchCount < pageSize ? fetchCount : pageSize);
		else
			fetchCount = pageSize < fetchCount ? pageSize : fetchCount;
		WebClient wc = FactorElasticWebClient();
		try {
			Map<String, Object> response = Json.Decode(wc.UploadString(
					String
							.format(_ElasticAPIUrls.FormatGetPageSizeFromItem
									.replace("{0}", "%1$s").replace(
											"{1}",
											"%2$s"), pageSize, pageSize
									* pageIndex), Json.Encode(searchData)));
			// hits.total is cast to Integer and widened to long; any other boxed type there fails
			// the cast.
			totalCount.Value = (long) (int) ((Map<String, Object>) response.get("hits"))
					.get("total");
			return response;
		} finally {
			wc.Dispose();
		}
	}

	public static Iterable<Map<String, Object>> ElasticGetIndex(
			ElasticAPIUrls _ElasticAPIUrls, Func<String> searchData,
			long pageSize, long fetchCount) throws Exception {
		return ElasticGetIndex(_ElasticAPIUrls, searchData, 0, pageSize,
				fetchCount);
	}

	/**
	 * Collects up to fetchCount hits by requesting pages from pageIndex onward until a page comes
	 * back empty or fetchCount is passed. The whole result is built in memory before it is
	 * returned, and a null searchData falls back to the default match-all body.
	 */
	public static Iterable<Map<String, Object>> ElasticGetIndex(
			ElasticAPIUrls _ElasticAPIUrls, Func<String> searchData,
			long pageIndex, long pageSize, long fetchCount) throws Exception {
		searchData = (searchData == null ? FactorElasticDefaultSearchData
				: searchData);
		// The page size is capped by a positive fetchCount, and a smaller fetchCount is raised to
		// the page size: pageSize 20 with fetchCount 5 make both 5, fetchCount 0 with pageSize 20
		// makes fetchCount 20, and pageSize 1000 with Integer.MAX_VALUE leaves both.
		pageSize = (0 < fetchCount && fetchCount < pageSize ? fetchCount
				: pageSize);
		fetchCount = (0 < pageSize && fetchCount < pageSize ? pageSize
				: fetchCount);
		long returnCounter = 0;
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		// With fetchCount 5 and full pages of 5, the first page keeps five hits and leaves the
		// counter at 5, which still passes the loop test, so a second page is requested; its first
		// hit moves the counter to 6 and ends both loops.
		do {
			Changeable totalCount = new Changeable();
			Map<String, Object> response = ElasticGetIndexResponse(
					_ElasticAPIUrls, searchData, pageIndex, pageSize,
					fetchCount, totalCount);
			long length = ((ArrayList<Map<String, Object>>) ((Map<String, Object>) response
					.get("hits")).get("hits")).size();
			// An empty page means the hits are used up, and the items gathered so far are
			// returned.
			if (length == 0)
				return items;
			pageIndex++;
			@SuppressWarnings("unchecked")
			ArrayList<Map<String, Object>> arr = (ArrayList<Map<String, Object>>) ((Map<String, Object>) response
					.get("hits")).get("hits");
			for (Map<String, Object> item : arr) {
				returnCounter++;
				// The counter runs one past the last item kept, and that overshoot is what ends
				// the do-while.
				if (fetchCount < returnCounter)
					break;
				items.add(item);
			}
		} while (fetchCount >= returnCounter);
		return items;
	}

	/**
	 * Rewrites each document matched by the search: hits are read in pages of 1000 with fetch
	 * count Integer.MAX_VALUE, each hit's _source and the hit itself go through transform, and the
	 * result replaces the document under the same _id in the connection's index and type. All hits
	 * are gathered by ElasticGetIndex before the first bulk is sent.
	 */
	public static void ElasticUpdateByQuery(
			com.belravan.UX.elastic.config.DTO.ServiceConfig serviceConfig,
			Func<String> searchData,
			final Func2<Map<String, Object>, Map<String, Object>, Map<String, Object>> transform,
			Changeable totalCount) throws Exception {
		Client client = factorTransportClient(serviceConfig.ElasticConnection);
		// A bulk size of zero or less flushes on every added request, since the buffer then always
		// holds at least one.
		final int bulkSize = serviceConfig.GateWayConfig.ElasticInComingTriggerByShapeSize;
		final List<IndexRequestBuilder> indexRequestList = new ArrayList<IndexRequestBuilder>();
		// The flush sends whatever the buffer holds as one new bulk and then empties it; it closes
		// over the client and the buffer, so it can run only while the client is open.
		final Action listAction = new Action() {
			@Override
			public void apply() throws Exception {
				// a new bulk for each flush, so the requests of earlier flushes are not sent again
				final BulkRequestBuilder bulkRequest = client.prepareBulk();
				for (IndexRequestBuilder indexRequest : indexRequestList) {
					bulkRequest.add(indexRequest);
				}
				final int listCount = indexRequestList.size();
				if (0 < listCount) {
					final String logTitle = "update indexing";
					LogUtil.getLogger()
							.debug(logTitle + " start :" + listCount);
					BulkResponse bulkResponse = bulkRequest.execute()
							.actionGet();
					// Failures are logged and printed but not thrown, so later bulks still run and
					// the buffer is cleared either way.
					if (bulkResponse.hasFailures()) {
						LogUtil.getLogger().error(
								bulkResponse.buildFailureMessage());
						System.out.println(bulkResponse.buildFailureMessage());
					} else {
						LogUtil.getLogger().debug(
								logTitle + " indexed :" + listCount);
					}
					LogUtil.getLogger().debug(
							logTitle + " ended :" + listCount);
					indexRequestList.clear();
				}
			}
		};
		try {
			for (Map<String, Object> item : ElasticGetIndex(
					serviceConfig.ElasticAPIUrls, searchData, 1000,
					Integer.MAX_VALUE)) {
				Map<String, Object> body = transform.apply(
						(Map<String, Object>) item.get("_source"), item);
				// setId reuses the hit's _id, so the index request replaces the stored document
				// instead of adding a new one.
				IndexRequestBuilder indexRequest = client
						.prepareIndex(serviceConfig.ElasticConnection.IndexName,
								serviceConfig.ElasticConnection.TypeName)
						.setSource(body).setId((String) item.get("_id"));
				indexRequestList.add(indexRequest);
				// A bulk is sent each time the buffer reaches bulkSize, and the call after the loop
				// sends the remainder. An empty buffer sends nothing.
				if (bulkSize <= indexRequestList.size()) {
					listAction.apply();
				}
			}
			// With a bulk size of 500 and 1200 hits, bulks of 500 and 500 go out inside the loop
			// and the last 200 here.
			listAction.apply();
		} finally {
			// The client is closed even when a transform or a bulk throws; requests still buffered
			// at that point are never sent.
			client.close();
		}
	}

	/**
	 * Deletes the documents of the connection's index and type that match the search body, passed
	 * unchanged as raw JSON through wrapperQuery.
	 */
	public static void ElasticDeleteByQuery(
			ElasticConnection elasticConnection,
			Func<String> searchData,
			Changeable totalCount) throws Exception {
		Client client = factorTransportClient(elasticConnection);
		DeleteByQueryResponse response;
		try {
			response = client
					.prepareDeleteByQuery(
							new String[] { elasticConnection.IndexName })
					.setTypes(new String[] { elasticConnection.TypeName })
					.setQuery(QueryBuilders.wrapperQuery(searchData.apply()))
					.execute().actionGet();
			response.toString();
		} finally {
			client.close();
		}
	}

	/**
	 * The question lookups in ElasticGetMajorSplitJointTagLvl1 and ElasticGetMajorDomainJointTagLvl2
	 * walk query.filtered.query.query_string.query, so any search body passed to them must keep
	 * this nesting.
	 */
	public static LinkedHashMap<String, Object> ElasticDefaultSearchData = new LinkedHashMap<String, Object>() {
		{
			// Hits sort by relevance first, then by the global word-hot score and the global
			// TERMSRC count, both descending.
			put("sort", new ArrayList<Object>() {
				{
					add("_score");
					add(new LinkedHashMap<String, Object>() {
						{
							// These keys match what CreateIndexDocument writes when a domain value is
							// "[@@@GLOBAL]". Renaming either side silently drops this secondary
							// sort.
							put("SCORE:DOMAIN[@@@GLOBAL]:WORDHOT", "desc");
							put("COUNT:DOMAIN[@@@GLOBAL]:TERMSRC", "desc");
						}
					});
				}
			});
			// The query_string * over the TERM field matches every document, and the filter is
			// left empty; a question read from this default body is therefore *.
			put("query", new LinkedHashMap<String, Object>() {
				{
					put("filtered", new LinkedHashMap<String, Object>() {
						{
							put("query",
									new LinkedHashMap<String, Object>() {
										{
											put("query_string",
													new LinkedHashMap<String, Object>() {
														{
															put("query", "*");
															put("fields",
																	new ArrayList<Object>() {
																		{
																			add("TERM");
																		}
																	});
														}
													});
										}
									});
							put("filter", new LinkedHashMap<String, Object>() {
							});
						}
					});
				}
			});
		}
	};
	/**
	 * Serializes ElasticDefaultSearchData anew on each call, so changes made to that shared static
	 * map show up in every later search that falls back to the default.
	 */
	public static Func<String> FactorElasticDefaultSearchData = new Func<String>() {

		@Override
		public String apply() throws Exception {
			return new ObjectMapper()
					.writeValueAsString(ElasticDefaultSearchData);
		}

	};

	public static Map<String, Long> ElasticGetCountMap(
			ElasticAPIUrls _ElasticAPIUrls, Func<String> searchData,
			long pageSize) {
		return null;
	}

	public static Map<String, Long> ElasticGetCountMap(
			ElasticAPIUrls _ElasticAPIUrls, Func<String> searchData,
			long pageSize, final TermDbContext uniqueTermDbContext) {
		return null;
	}

	/**
	 * Expands one indexed document into TagUnionExternal values: domains come in the order of
	 * SORT:DOMAIN:COUNT:TERMSRC, highest count first, and getJointTagList supplies each domain's
	 * joint tags. For "B,A" with tags t1 and t2 in B, the results start with (B,t1) then (B,t2),
	 * so the first one is the first tag of the leading domain; a domain without tags adds nothing.
	 */
	public static <T> Iterable<TagUnionExternal<T>> ElasticGetDomainJointTagLvl1(
			Map<String, Object> item,
			Func2<Map<String, Object>, String, T[]> getJointTagList)
			throws Exception {
		final String term = (String) item.get("TERM");
		EntitySplitter.FastGetHashCode(term);
		List<TagUnionExternal<T>> items = new ArrayList<TagUnionExternal<T>>();
		for (final String domainName : (StringHelper.Split(
				(String) item.get("SORT:DOMAIN:COUNT:TERMSRC"), ','))) {
			for (final T jointTag : getJointTagList.apply(item, domainName)) {
				items.add(new TagUnionExternal<T>() {
					{
						Symbol = term;
						Domain = domainName;
						UserTokenExternal = jointTag;
					}
				});
			}
		}
		return items;
	}

	/**
	 * Pages through the search hits with ElasticGetIndex and expands the _source of each hit,
	 * keeping one list per document in hit order.
	 */
	public static <T> Iterable<Iterable<TagUnionExternal<T>>> ElasticGetDomainJointTagLvl1(
			ElasticAPIUrls _ElasticAPIUrls, Func<String> searchData,
			long pageSize, long fetchCount,
			Func2<Map<String, Object>, String, T[]> getJointTagList)
			throws Exception {
		List<Iterable<TagUnionExternal<T>>> items = new ArrayList<Iterable<TagUnionExternal<T>>>();
		for (final Map<String, Object> item : (StreamHelper
				.AsStream(
						ElasticGetIndex(_ElasticAPIUrls, searchData, pageSize,
								fetchCount))
				.Select(new Func1<Map<String, Object>, Map<String, Object>>() {
					@Override
					public Map<String, Object> apply(Map<String, Object> i)
							throws Exception {
						return (Map<String, Object>) i.get("_source");
					}
				}))._items) {
			items.add(ElasticGetDomainJointTagLvl1(item, getJointTagList));
		}
		return items;
	}

	/**
	 * Asks for the top hit only, page size and fetch count 1, and takes its first union, the first
	 * joint tag of the leading domain; an empty expansion is filtered out by the null check.
	 */
	public static <T> Iterable<TagUnionExternal<T>> ElasticGetMajorDomainJointTagLvl1(
			ElasticAPIUrls _ElasticAPIUrls, Func<String> searchData,
			Func2<Map<String, Object>, String, T[]> getJointTagList)
			throws Exception {
		return StreamHelper
				.AsStream(
						ElasticGetDomainJointTagLvl1(_ElasticAPIUrls,
								searchData, 1, 1, getJointTagList))
				.Select(
						new Func1<Iterable<TagUnionExternal<T>>, TagUnionExternal<T>>() {
							@Override
							public TagUnionExternal<T> apply(
									Iterable<TagUnionExternal<T>> jointTags)
									throws Exception {
								return StreamHelper.AsStream(jointTags)
										.FirstOrDefault();
							}
						})
				.Where(new Func1<TagUnionExternal<T>, Boolean>() {
					@Override
					public Boolean apply(TagUnionExternal<T> major)
							throws Exception {
						return major != null;
					}
				})._items;
	}

	/**
	 * Returns copies of the major unions with Input set to the question; Symbol, Domain, JointTag
	 * and UserTokenExternal are carried over.
	 */
	public static <T> Iterable<TagUnionExternal<T>> ElasticGetMajorSplitJointTagLvl1(
			ElasticAPIUrls _ElasticAPIUrls, Func<String> searchData,
			final String question,
			Func2<Map<String, Object>, String, T[]> getJointTagList)
			throws Exception {
		return StreamHelper.AsStream(
				ElasticGetMajorDomainJointTagLvl1(_ElasticAPIUrls, searchData,
						getJointTagList)).Select(
				new Func1<TagUnionExternal<T>, TagUnionExternal<T>>() {
					@Override
					public TagUnionExternal<T> apply(
							final TagUnionExternal<T> tagUnion)
							throws Exception {
						return new TagUnionExternal<T>() {
							{
								Input = question;
								Symbol = tagUnion.Symbol;
								Domain = tagUnion.Domain;
								JointTag = tagUnion.JointTag;
								UserTokenExternal = tagUnion.UserTokenExternal;
							}
						};
					}
				})._items;
	}

	/**
	 * Takes the question from query.filtered.query.query_string.query of the decoded body, so a
	 * body without that nesting fails with a null dereference.
	 */
	public static <T> Iterable<TagUnionExternal<T>> ElasticGetMajorSplitJointTagLvl1(
			ElasticAPIUrls _ElasticAPIUrls, Func<String> searchData,
			Func2<Map<String, Object>, String, T[]> getJointTagList)
			throws Exception {
		return ElasticGetMajorSplitJointTagLvl1(
				_ElasticAPIUrls,
				searchData,
				(String) ((Map<String, Object>) ((Map<String, Object>) ((Map<String, Object>) ((Map<String, Object>) ((Map<String, Object>) Json
						.Decode(searchData.apply())).get("query")).get(
						"filtered")).get("query")).get("query_string")).get(
						"query"), getJointTagList);
	}

	/**
	 * Splits the question into words with getParticipled and runs the major lookup once per word,
	 * with a body whose query text is that word. The swap is a plain text replace of
	 * "query":"<question>" in the encoded body, so it only takes effect where the question appears
	 * in exactly that form; otherwise the unchanged body is searched, though Input is still the
	 * word.
	 */
	public static <T> Iterable<TagUnionExternal<T>> ElasticGetMajorSplitJointTagLvl1(
			final ElasticAPIUrls _ElasticAPIUrls, Func<String> searchData,
			final Func2<Map<String, Object>, String, T[]> getJointTagList,
			Func1<String, String[]> getParticipled) throws Exception {
		searchData = (searchData == null ? FactorElasticDefaultSearchData
				: searchData);
		final Func<String> searchDataOrDefault = searchData;
		final String question = (String) ((Map<String, Object>) ((Map<String, Object>) ((Map<String, Object>) ((Map<String, Object>) ((Map<String, Object>) Json
				.Decode(searchData.apply())).get("query")).get("filtered"))
				.get("query")).get("query_string")).get("query");
		return StreamHelper
				.AsStream(getParticipled.apply(question))
				.SelectMany(
						new Func1<String, Stream<TagUnionExternal<T>>>() {
							@Override
							public Stream<TagUnionExternal<T>> apply(
									final String word) throws Exception {
								String encodedSearchData = Json
										.Encode(searchDataOrDefault);
								String newSearchData = encodedSearchData
										.replace("\"query\":\"" + question
												+ "\"", "\"query\":\"" + word
												+ "\"");
								return StreamHelper.AsStream(ElasticGetMajorSplitJointTagLvl1(_ElasticAPIUrls,
										new Func<String>() {
											@Override
											public String apply()
													throws Exception {
												return newSearchData;
											}
										}, word,
										getJointTagList));
							}
						})._items;
	}

	/**
	 * Keeps the unions whose term matches the question under DomainMatchRule; question and term
	 * are upper-cased, split by getParticipled and deduplicated. QuestPartContainsIndexedTerm
	 * needs the whole term to match one question word, QuestTermContainsIndexedTerm applies
	 * getIsMatch to the whole question and term, QuestPartWithAllIndexedPart needs every term word
	 * to match a question word, QuestPartWithAnyIndexedPart needs at least one; any other rule
	 * keeps nothing.
	 */
	public static Iterable<TagUnion> ElasticGetMajorDomainJointTagLvl2(
			final String question, Iterable<TagUnion> tagUnions,
			final SymbolConfig symbolServiceConfig,
			Func1<String, String[]> getParticipled,
			Func2<String, String, Boolean> getIsMatch) throws Exception {
		final String questionInvariant = StringHelper
				.ToUpperInvariant(question);
		Stream<String> questWordsInvariantOfIs = StreamHelper
				.AsStream(getParticipled.apply(questionInvariant));
		final Stream<String> questWordsInvariant = questWordsInvariantOfIs
				.Distinct(new FuncEqualityComparer<String>(
						new Func2<String, String, Boolean>() {
							@Override
							public Boolean apply(String a, String b) {
								return a.compareTo(b) == 0;
							}
						}));
		// Containment uses getIsMatch instead of equality. The overload below passes a wildcard
		// match.
		final FuncEqualityComparer<String> matchComparer = new FuncEqualityComparer<String>(
				getIsMatch);
		List<TagUnion> items = new ArrayList<TagUnion>();
		for (final TagUnion tagUnion : tagUnions) {
			final Stream<String> symbolsInvariantOfIs = StreamHelper
					.AsStream(getParticipled.apply(StringHelper
							.ToUpperInvariant(tagUnion.Symbol)));
			final Stream<String> symbolsInvariant = symbolsInvariantOfIs
					.Distinct(new FuncEqualityComparer<String>(
							new Func2<String, String, Boolean>() {
								@Override
								public Boolean apply(String a, String b) {
									return a.compareTo(b) == 0;
								}
							}));
			TermMatchRules domainMatchRule = symbolServiceConfig.DomainMatchRule;
			// If the question splits into RED, APPLE and PIE and a term into APPLE and PIE, the
			// All and Any rules both keep its union; for a term splitting into APPLE and TART only
			// the Any rule does.
			if ((domainMatchRule.compareTo(TermMatchRules.QuestPartContainsIndexedTerm) == 0
					&& questWordsInvariant.Contains(
							StringHelper.ToUpperInvariant(tagUnion.Symbol),
							matchComparer))
					|| (domainMatchRule
							.compareTo(TermMatchRules.QuestTermContainsIndexedTerm) == 0 && getIsMatch
							.apply(questionInvariant,
									StringHelper
											.ToUpperInvariant(tagUnion.Symbol)))
					|| (domainMatchRule
							.compareTo(TermMatchRules.QuestPartWithAllIndexedPart) == 0 && !symbolsInvariant
							.Any(new Func1<String, Boolean>() {
								@Override
								public Boolean apply(String s) {
									return !questWordsInvariant.Contains(s,
											matchComparer);
								}
							}))
					|| (domainMatchRule
							.compareTo(TermMatchRules.QuestPartWithAnyIndexedPart) == 0 && symbolsInvariant
							.Any(new Func1<String, Boolean>() {
								@Override
								public Boolean apply(String s) {
									return questWordsInvariant.Contains(s,
											matchComparer);
								}
							}))) {
				items.add(tagUnion);
			}
		}
		return items;
	}

	public static Iterable<TagUnion> ElasticGetMajorDomainJointTagLvl2(
			ElasticAPIUrls _ElasticAPIUrls,
			final SymbolConfig symbolServiceConfig, Func<String> searchData,
			final Func1<String, String[]> getParticipled) throws Exception {
		searchData = (searchData == null ? FactorElasticDefaultSearchData
				: searchData);
		// With the default body the question read here is *.
		final String question = (String) ((Map<String, Object>) ((Map<String, Object>) ((Map<String, Object>) ((Map<String, Object>) ((Map<String, Object>) Json
				.Decode(searchData.apply())).get("query")).get("filtered"))
				.get("query")).get("query_string")).get("query");
		// Reads the JOINT:DOMAIN<domain>:JOINTTAG string list first; failing that, the SRCITEM
		// groups inside JOINT:DOMAIN<domain>:CLAUSES; failing both, an empty array, so that domain
		// yields no union.
		Func2<Map<String, Object>, String, Object[]> getJointTagList = new Func2<Map<String, Object>, String, Object[]>() {
			@Override
			public Object[] apply(Map<String, Object> item, String domainName)
					throws Exception {
				String keyJOINTTAG = "JOINT:DOMAIN" + domainName + ":JOINTTAG";
				if (item.containsKey(keyJOINTTAG)) {
					return StreamHelper
							.AsStream((ArrayList<Object>) item.get(keyJOINTTAG))
							.ToArray(new IntFunction<Object[]>() {
								@Override
								public Object[] apply(int value) {
									return new Object[value];
								}
							});
				}
				String keyCLAUSES = "JOINT:DOMAIN" + domainName + ":CLAUSES";
				if (item.containsKey(keyCLAUSES)) {
					Map<String, Object> clause = (Map<String, Object>) item
							.get(keyCLAUSES);
					String keySRCITEM = "CLAUSE:DOMAIN:JOINTTAG:SRCITEM";
					if (clause.containsKey(keySRCITEM)) {
						return StreamHelper
								.AsStream(
										(ArrayList<Object>) clause
												.get(keySRCITEM))
								.ToArray(new IntFunction<Object[]>() {
									@Override
									public Object[] apply(int value) {
										return new Object[value];
									}
								});
					}
				}
				return new Object[] {};
			}
		};
		return ElasticGetMajorDomainJointTagLvl2(
				question,
				StreamHelper
						.AsStream(
								ElasticGetMajorDomainJointTagLvl1(
										_ElasticAPIUrls, searchData,
										getJointTagList))
						.SelectMany(
								new Func1<TagUnionExternal<Object>, Stream<TagUnion>>() {
									@Override
									public Stream<TagUnion> apply(
											final TagUnionExternal<Object> lvl1TagUnion)
											throws Exception {
										Object lvl1JointTag = lvl1TagUnion.UserTokenExternal;
										// A string item is a raw joint tag and is split again. Any
										// other item must be a list of maps with TERM, DOMAIN and
										// JOINTTAG, as written by IndexingDocumentJoints.
										final String lvl1JointTagString = ExpressionHelper.as(
												lvl1JointTag, String.class);
										// Left null for string items, so only the list branch
										// reads it.
										final Map<String, Object>[] lvl1JointTagUnions = (lvl1JointTagString == null ? StreamHelper
												.AsStream(
														(ArrayList<Map<String, Object>>) lvl1JointTag)
												.ToArray(
														new IntFunction<Map<String, Object>[]>() {

															@Override
															public Map<String, Object>[] apply(
																	int value) {
																return new Map[value];
															}
														})
												: null);
										return (lvl1JointTagString != null ? StreamHelper
												.AsStream(EntityJointSplitLogger
														.GetTagUnions(
																lvl1JointTagString,
																new Func1<String, TagUnion>() {
																	@Override
																	public TagUnion apply(
																			final String rawTag) {
																		return new TagUnion() {
																			{
																				Symbol = lvl1TagUnion.Symbol;
																				Domain = lvl1TagUnion.Domain;
																				JointTag = rawTag;
																			}
																		};
																	}
																}, null))
												: StreamHelper
														.AsStream(lvl1JointTagUnions)
														.Select(new Func1<Map<String, Object>, TagUnion>() {
															@Override
															public TagUnion apply(
																	final Map<String, Object> tagUnion)
																	throws Exception {
																return new TagUnion() {
																	{
																		Symbol = (String) tagUnion
																				.get("TERM");
																		Domain = (String) tagUnion
																				.get("DOMAIN");
																		JointTag = (String) tagUnion
																				.get("JOINTTAG");
																	}
																};
															}
														}));
									}
								})._items, symbolServiceConfig, getParticipled,
				new Func2<String, String, Boolean>() {
					@Override
					public Boolean apply(String a, String b) {
						return EncodingHelper.IsWildcardMatch(a, b);
					}
				});
	}

	/**
	 * Shortcut that takes the URLs and SymbolConfig from one ServiceConfig.
	 */
	public static Iterable<TagUnion> ElasticGetMajorDomainJointTag(
			ServiceConfig serviceConfig, Func<String> searchData,
			Func1<String, String[]> getParticipled) throws Exception {
		return ElasticGetMajorDomainJointTagLvl2(
				serviceConfig.ElasticAPIUrls, serviceConfig.SymbolConfig,
				searchData, getParticipled);
	}

	/**
	 * Returns the TERM of each hit's _source in hit order, for up to fetchCount hits across as
	 * many pages as needed.
	 */
	public static Iterable<String> ElasticGetMajorTermByDomainLvl1(
			ElasticAPIUrls _ElasticAPIUrls, Func<String> searchData,
			long pageSize, long fetchCount) throws Exception {
		List<String> items = new ArrayList<String>();
		for (final Map<String, Object> item : (StreamHelper
				.AsStream(
						ElasticGetIndex(_ElasticAPIUrls, searchData, pageSize,
								fetchCount))
				.Select(new Func1<Map<String, Object>, Map<String, Object>>() {
					@Override
					public Map<String, Object> apply(Map<String, Object> i)
							throws Exception {
						return (Map<String, Object>) i.get("_source");
					}
				}))._items) {
			items.add((String) item.get("TERM"));
		}
		return items;
	}

	public static Iterable<String> ElasticGetMajorTermByDomain(
			ElasticAPIUrls _ElasticAPIUrls, Func<String> searchData,
			long pageSize, long fetchCount) throws Exception {
		return ElasticGetMajorTermByDomainLvl1(_ElasticAPIUrls, searchData,
				pageSize, fetchCount);
	}

	/**
	 * Reads only the first page of at most 20 hits and returns their TERM values in order, with
	 * totalCount receiving the hit total; a hit without _source yields a null entry.
	 */
	@SuppressWarnings("unchecked")
	public static Iterable<String> ElasticGetMajorTermByDomainLvl1(
			ElasticAPIUrls _ElasticAPIUrls, Func<String> searchData,
			Changeable totalCount) throws Exception {
		Map<String, Object> indexerResponse = ElasticGetIndex(_ElasticAPIUrls,
				searchData, totalCount);
		return StreamHelper
				.AsStream(
						(ArrayList<Map<String, Object>>) ((Map<String, Object>) indexerResponse
								.get("hits")).get("hits"))
				.Select(new Func1<Map<String, Object>, String>() {
					@Override
					public String apply(Map<String, Object> sourceDictionary)
							throws Exception {
						// each hit carries the indexed document under "_source"
						Map<String, Object> source = (Map<String, Object>) sourceDictionary
								.get("_source");
						return source == null ? null : (String) source.get("TERM");
					}
				})._items;
	}

	public static Iterable<String> ElasticGetMajorTermByDomain(
			ElasticAPIUrls _ElasticAPIUrls, Func<String> searchData,
			Changeable totalCount) throws Exception {
		return ElasticGetMajorTermByDomainLvl1(_ElasticAPIUrls, searchData,
				totalCount);
	}

}
