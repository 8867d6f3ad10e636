/*
 * Turns joint-tag records into per-domain and global transfer log entries for words, terms, joint
 * tags and counts. JointSplitLogger builds a config map keyed by source name, adds an entry for
 * the global domain, and creates three logger functions that fetch or create records through
 * EntitySplitter.GetTransLogger. It then calls PopulatePiecingLog, AddJointList and
 * PopulateCounterLog in that order. Each step reads what the one before it wrote: the piecing
 * list, the local joint-tag list and the symbol-to-source map. The shared maps and lists are
 * locked on themselves whenever they are read or written here.
 */
package com.belravan.UX.search.EntitySplitter;

import com.belravan.UX.search.EntityTerm.TermDbContext;
import com.belravan.UX.search.EntityTerm.TermDbSymbolTransfer;
import com.belravan.UX.search.EntityTerm.TermDbTermJointTag;
import com.belravan.UX.search.EntityTerm.TermDbTermTransCount;
import com.belravan.UX.search.EntityTerm.TermDbTermTransfer;
import com.belravan.UX.search.EntityTerm.TermDbWordTransfer;
import com.belravan.UX.search.TagUnion;
import com.belravan.UX.search.config.DTO.SourceConfig;
import com.belravan.UX.search.config.DTO.SymbolConfig;
import com.belravan.UX.search.config.DTO.TransferConfig;
import com.belravan.sys.tools.Delegate.Action1;
import com.belravan.sys.tools.Delegate.Func;
import com.belravan.sys.tools.Delegate.Func1;
import com.belravan.sys.tools.Delegate.Func2;
import com.belravan.sys.tools.Delegate.Func3;
import java.util.function.IntFunction;
import com.belravan.sys.tools.JRE8.Interface.java.util.stream.Stream;
import com.belravan.sys.tools.JREHelper.StreamHelper;
import com.belravan.sys.tools.Linq.Enumerable;
import com.belravan.sys.tools.Linq.IGrouping;
import com.belravan.sys.tools.StringHelper;
import com.belravan.sys.tools.StringSplitOptions;
import com.belravan.utils.ObjectAccessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EntityJointSplitLogger {
	/**
	 * Splits jointTag on ",,," into groups and each group on ":::" into parts. A group with three
	 * or more parts becomes a TagUnion of domain, symbol and joint tag, and any parts after the
	 * third are ignored. A one-part group is passed to getDefault, and the union it returns is
	 * kept only when getDefault is non-null and its result is non-null. A two-part group throws.
	 * Example: "d:::s:::j,,,x" yields the union (Domain d, Symbol s, JointTag j) followed by
	 * whatever getDefault("x") returns.
	 */
	public static Iterable<TagUnion> GetTagUnions(final String jointTag, final Func1<String, TagUnion> getDefault,
		final String token) throws Exception {
		final ArrayList<TagUnion> items = new ArrayList<TagUnion>();
		for (final String group : StreamHelper.AsStream(StringHelper.Split(jointTag, new String[] { ",,," }, StringSplitOptions.RemoveEmptyEntries))
			.Where(new Func1<String, Boolean>() {
				@Override
				public Boolean apply(String p) {
					return !StringHelper.IsNullOrEmpty(p);
				}
			})._items) {
			final String[] parts = StreamHelper.AsStream(StringHelper.Split(group, new String[] { ":::" }, StringSplitOptions.RemoveEmptyEntries))
				.Where(new Func1<String, Boolean>() {
					@Override
					public Boolean apply(String t) {
						return !StringHelper.IsNullOrEmpty(t);
					}
				}).ToArray(new IntFunction<String[]>() {
					@Override
					public String[] apply(int value) {
						return new String[value];
					}
				});

			// One part means a bare value with no domain or join, so it goes to the default
			// factory instead of being parsed.
			if (parts.length < 2) {
				if (getDefault != null) {
					TagUnion defaultUnion = getDefault.apply(parts[0]);
					if (defaultUnion != null) {
						items.add(defaultUnion);
					}
				}
				continue;
			}
			if (parts.length < 3) {
				throw new IllegalArgumentException("JointTag should be formed as domain:::symbol:::join");
			}
			// Every union built from this jointTag gets the same token as its UserToken.
			items.add(new TagUnion() {{
				Symbol = parts[1];
				Domain = parts[0];
				JointTag = parts[2];
				UserToken = token;
			}});
		}
		return items;
	}


	/**
	 * Flattens the JointTag strings of all records into unions. No default factory is passed, so
	 * one-part groups are dropped. Each union's UserToken is the source text recorded for the
	 * record's Symbol hash, or null when the map has no entry for that hash.
	 */
	public static Iterable<TagUnion> GetTagUnions(List<TermDbSymbolTransfer> uniqueTermJointTagList,
											   final Map<Integer, String> localTermSrcSymbolMapBySymbol) {
		return StreamHelper.AsStream(uniqueTermJointTagList).SelectMany(new Func1<TermDbSymbolTransfer, Stream<TagUnion>>() {
			@Override
			public Stream<TagUnion> apply(TermDbSymbolTransfer jointTagLog) throws Exception {
				return StreamHelper.AsStream(GetTagUnions(jointTagLog.JointTag, null,
					localTermSrcSymbolMapBySymbol.containsKey(jointTagLog.Symbol) ?
						localTermSrcSymbolMapBySymbol.get(jointTagLog.Symbol) : null));
			}
		})._items;
	}


	/**
	 * Returns a function that, given a domain, a word's text and its hash, yields the word
	 * transfer record from GetTransLogger. The callbacks it passes are a lookup in the context, a
	 * constructor, a source-text setter and an entry logger. It also passes localFastWordMap and
	 * FastGetTransHash as the key function.
	 */
	public static Func3<String, String, Integer, TermDbWordTransfer> FactorGetWordLogger(final TermDbContext uniqueTermDbContext,
																					 final boolean isCheckFromContext, final Map<Integer, TermDbSymbolTransfer> localFastWordMap,
																					 final List<TermDbWordTransfer> logListTermDbWordTransfer, final Map<String, TransferConfig> transferConfigMap) {
		return new Func3<String, String, Integer, TermDbWordTransfer>() {
			@Override
			public TermDbWordTransfer apply(final String domainName, final String symbol, final Integer symbolHash) throws Exception {
				return (TermDbWordTransfer) EntitySplitter.GetTransLogger(uniqueTermDbContext, new Func2<String, Integer, TermDbSymbolTransfer>() {

					@Override
					public TermDbSymbolTransfer apply(final String domainNameInner, final Integer symbolHashInner) throws Exception {
						// The context is searched only when isCheckFromContext is set; otherwise
						// the lookup reports nothing found. SingleOrDefault expects at most one
						// record per domain and hash pair.
						return isCheckFromContext ? StreamHelper.AsStream(uniqueTermDbContext.WordTransfer)
							.Where(new Func1<TermDbWordTransfer, Boolean>() {
								@Override
								public Boolean apply(TermDbWordTransfer t) {
									return t.Domain.compareTo(domainNameInner) == 0 && t.Symbol == symbolHashInner;
								}
							}).SingleOrDefault() : null;
					}

				}, new Func<TermDbSymbolTransfer>() {

					@Override
					public TermDbSymbolTransfer apply() {
						return new TermDbWordTransfer();
					}

				}, new Action1<TermDbSymbolTransfer>() {

					@Override
					public void apply(TermDbSymbolTransfer transLogger) {
						// transferConfigMap must hold an entry for every domain passed in,
						// including the global domain that JointSplitLogger adds; a missing one
						// makes get return null and throws NullPointerException.
						if (transferConfigMap.get(domainName).IsLogWordSource) {
							transLogger.SrcSymbol = symbol;
						}
					}

				}, new Action1<TermDbSymbolTransfer>() {

					@Override
					public void apply(TermDbSymbolTransfer transLogger) {
						if (transferConfigMap.get(domainName).IsLogWordEntry) {
							// The log list is shared by every logger call, so each add takes its
							// lock.
							synchronized (logListTermDbWordTransfer) {
								logListTermDbWordTransfer.add(((TermDbWordTransfer) transLogger));
							}
						}
					}

				}, localFastWordMap, new Func2<String, Integer, Integer>() {

					@Override
					public Integer apply(String domainName, Integer symbolHash) throws Exception {
						return EntitySplitter.FastGetTransHash(domainName, symbolHash);
					}

				}, domainName, symbolHash);
			}
		};
	}


	/**
	 * Same shape as the word logger, but for term records. Its creation callback also records the
	 * term's source text in the two side maps that PopulatePiecingLog and PopulateCounterLog read
	 * later.
	 */
	public static Func3<String, String, Integer, TermDbTermTransfer> FactorGetTermLogger(final TermDbContext uniqueTermDbContext,
																					  final boolean isCheckFromContext, final Map<Integer, TermDbSymbolTransfer> localFastTermMap,
																					  final Map<Integer, String> localTermSrcSymbolMapByTransKey,
																					  final Map<Integer, String> localTermSrcSymbolMapBySymbol, final List<TermDbTermTransfer> logListTermDbTermTransfer, final Map<String, TransferConfig> transferConfigMap) {
		return new Func3<String, String, Integer, TermDbTermTransfer>() {

			@Override
			public TermDbTermTransfer apply(final String domainName, final String symbol, final Integer symbolHash) throws Exception {
				return (TermDbTermTransfer) EntitySplitter.GetTransLogger(uniqueTermDbContext, new Func2<String, Integer, TermDbSymbolTransfer>() {

					@Override
					public TermDbSymbolTransfer apply(final String domainNameInner, final Integer symbolHashInner) throws Exception {
						return isCheckFromContext ? StreamHelper.AsStream(uniqueTermDbContext.TermTransfer)
							.Where(new Func1<TermDbTermTransfer, Boolean>() {

								@Override
								public Boolean apply(TermDbTermTransfer t) throws Exception {
									return t.Domain.compareTo(domainNameInner) == 0 && t.Symbol == symbolHashInner;
								}

							}).SingleOrDefault() : null;
					}

				}, new Func<TermDbSymbolTransfer>() {

					@Override
					public TermDbSymbolTransfer apply() {
						// Keyed by the combined domain-and-hash key, so each domain keeps its own
						// entry, and a later write for the same key overwrites the earlier one.
						synchronized (localTermSrcSymbolMapByTransKey) {
							localTermSrcSymbolMapByTransKey.put(EntitySplitter.FastGetTransHash(domainName,
								symbolHash), symbol);
						}
						synchronized (localTermSrcSymbolMapBySymbol) {
							// Keyed by the hash alone, so the first source text seen for a hash is
							// kept and later ones are ignored.
							if (!localTermSrcSymbolMapBySymbol.containsKey(symbolHash)) {
								localTermSrcSymbolMapBySymbol.put(symbolHash, symbol);
							}
						}

						return new TermDbTermTransfer();
					}

				}, new Action1<TermDbSymbolTransfer>() {

					@Override
					public void apply(TermDbSymbolTransfer transLogger) {
						if (transferConfigMap.get(domainName).IsLogWordSource) {
							transLogger.SrcSymbol = symbol;
						}
					}

				}, new Action1<TermDbSymbolTransfer>() {

					@Override
					public void apply(TermDbSymbolTransfer transLogger) {
						// The config map is locked first and the log list second. Keeping this
						// order in every nested lock in this class avoids two threads each holding
						// one lock and waiting for the other.
						synchronized (transferConfigMap) {
							if (transferConfigMap.get(domainName).IsLogTermEntry) {
								synchronized (logListTermDbTermTransfer) {
									logListTermDbTermTransfer.add((TermDbTermTransfer) transLogger);
								}
							}
						}
					}

				}, localFastTermMap, new Func2<String, Integer, Integer>() {

					@Override
					public Integer apply(String domainName, Integer symbolHash) throws Exception {
						return EntitySplitter.FastGetTransHash(domainName, symbolHash);
					}

				}, domainName, symbolHash);
			}

		};
	}


	/**
	 * Returns the count-record logger, built like the word logger. The source text is stored only
	 * under the domain's IsLogCountSource flag, and the record is added to the log only under its
	 * IsLogCountEntry flag.
	 */
	public static Func3<String, String, Integer, TermDbTermTransCount> GetCountLogger(final TermDbContext uniqueTermDbContext,
																				   final boolean isCheckFromContext, final Map<Integer, TermDbSymbolTransfer> localFastCountMap,
																				   final List<TermDbTermTransCount> logListTermDbTermTransCount, final Map<String, TransferConfig> transferConfigMap) {
		return new Func3<String, String, Integer, TermDbTermTransCount>() {

			@Override
			public TermDbTermTransCount apply(final String domainName, final String symbol, final Integer symbolHash) throws Exception {
				return (TermDbTermTransCount) EntitySplitter.GetTransLogger(uniqueTermDbContext, new Func2<String, Integer, TermDbSymbolTransfer>() {

					@Override
					public TermDbSymbolTransfer apply(final String domainNameInner, final Integer symbolHashInner) throws Exception {
						return isCheckFromContext ? StreamHelper.AsStream(uniqueTermDbContext.TermTransCount)
							.Where(new Func1<TermDbTermTransCount, Boolean>() {

								@Override
								public Boolean apply(TermDbTermTransCount t) {
									return t.Domain.compareTo(domainNameInner) == 0 && t.Symbol == symbolHashInner;
								}

							}).SingleOrDefault() : null;
					}

				}, new Func<TermDbSymbolTransfer>() {

					@Override
					public TermDbSymbolTransfer apply() {
						return new TermDbTermTransCount();
					}

				}, new Action1<TermDbSymbolTransfer>() {

					@Override
					public void apply(TermDbSymbolTransfer transLogger) {
						if (transferConfigMap.get(domainName).IsLogCountSource) {
							transLogger.SrcSymbol = symbol;
						}
					}

				}, new Action1<TermDbSymbolTransfer>() {

					@Override
					public void apply(TermDbSymbolTransfer transLogger) {
						synchronized (transferConfigMap) {
							if (transferConfigMap.get(domainName).IsLogCountEntry) {
								synchronized (logListTermDbTermTransCount) {
									logListTermDbTermTransCount.add((TermDbTermTransCount) transLogger);
								}
							}
						}
					}

				}, localFastCountMap, new Func2<String, Integer, Integer>() {

					@Override
					public Integer apply(String domainName, Integer symbolHash) throws Exception {
						return EntitySplitter.FastGetTransHash(domainName, symbolHash);
					}

				}, domainName, symbolHash);
			}

		};
	}


	/**
	 * @param localTermSrcSymbolMapByTransKey   : <transformed(src(symbol)) , src(symbol)>
	 * @param localTermSrcSymbolMapBySymbol     : <symbol, src(symbol)>
	 */

	public static void JointSplitLogger(final SymbolConfig symbolServiceConfig, final SourceConfig clusterConfig, final TermDbContext uniqueTermDbContext,
										Func1<String, String[]> getParticipled,
										final boolean isCheckFromContext, final Map<Integer, TermDbSymbolTransfer> localFastWordMap,
										final Map<Integer, TermDbSymbolTransfer> localFastTermMap,
										final Map<Integer, TermDbSymbolTransfer> localFastCountMap,
										final Map<Integer, String> localTermSrcSymbolMapByTransKey,
										final Map<Integer, String> localTermSrcSymbolMapBySymbol,
										final Map<EntitySymbolCountTag, EntitySymbolCountTag> localTermCountTagList,
										final List<TermDbSymbolTransfer> uniqueTermJointTagList,
										final List<TermDbSymbolTransfer> piecingTermJointTagList,
										final List<TermDbSymbolTransfer> localTermJointTagList,
										final List<TermDbWordTransfer> logListTermDbWordTransfer,
										final List<TermDbTermTransfer> logListTermDbTermTransfer,
										final List<TermDbTermJointTag> logListTermDbTermJointTag,
										final List<TermDbTermTransCount> logListTermDbTermTransCount) throws Exception {

		// Maps each configured source to its TransferConfig by SourceName; the domain names
		// carried by the records are looked up in this map.
		final Map<String, TransferConfig> transferConfigMap = StreamHelper.AsStream(clusterConfig.Clusters).ToDictionary(
			new Func1<TransferConfig, String>() {
				@Override
				public String apply(TransferConfig t) {
					return t.SourceName;
				}
			}, new Func1<TransferConfig, TransferConfig>() {
				@Override
				public TransferConfig apply(TransferConfig t) {
					return t;
				}
			});

		// The arguments are evaluated before put runs, so the Any checks cover only the real
		// sources. Example: if one of three sources logs count entries, the global domain does
		// too. Flags not set here keep whatever TransferConfig gives them by default.
		transferConfigMap.put(EntitySplitter.NameOfGlobalDomain, new TransferConfig() {{
			IsLogCountEntry = StreamHelper.AsStream(transferConfigMap.values()).Any(new Func1<TransferConfig, Boolean>() {
				@Override
				public Boolean apply(TransferConfig c) {
					return c.IsLogCountEntry;
				}
			});
			IsLogCountSource = StreamHelper.AsStream(transferConfigMap.values()).Any(new Func1<TransferConfig, Boolean>() {
				@Override
				public Boolean apply(TransferConfig c) {
					return c.IsLogCountSource;
				}
			});
		}});

		// All three loggers share transferConfigMap, so the global entry must already be in it.
		final Func3<String, String, Integer, TermDbTermTransCount> getCountLogger = GetCountLogger(uniqueTermDbContext, isCheckFromContext, localFastCountMap, logListTermDbTermTransCount, transferConfigMap);
		final Func3<String, String, Integer, TermDbWordTransfer> getWordLogger = FactorGetWordLogger(uniqueTermDbContext, isCheckFromContext, localFastWordMap, logListTermDbWordTransfer, transferConfigMap);
		final Func3<String, String, Integer, TermDbTermTransfer> getTermLogger = FactorGetTermLogger(uniqueTermDbContext, isCheckFromContext, localFastTermMap, localTermSrcSymbolMapByTransKey, localTermSrcSymbolMapBySymbol, logListTermDbTermTransfer, transferConfigMap);

		// PopulatePiecingLog must run first: it fills piecingTermJointTagList and, through the
		// term logger, localTermSrcSymbolMapBySymbol, which the next two steps read.
		PopulatePiecingLog(symbolServiceConfig, localTermSrcSymbolMapBySymbol, localTermCountTagList, transferConfigMap,
			uniqueTermJointTagList, piecingTermJointTagList, getParticipled, getWordLogger, getTermLogger);

		AddJointList(transferConfigMap, uniqueTermJointTagList, piecingTermJointTagList, localTermJointTagList, logListTermDbTermJointTag);

		PopulateCounterLog(localTermSrcSymbolMapBySymbol, localTermJointTagList, getCountLogger);

	}


	/**
	 * Appends the unique records and then the piecing records to localTermJointTagList. It then
	 * logs each record whose domain has IsLogTagsEntry set. Because of the cast, every record in
	 * the local list must be a TermDbTermJointTag.
	 */
	public static void AddJointList(final Map<String, TransferConfig> transferConfigMap, final List<TermDbSymbolTransfer> uniqueTermJointTagList,
								   final List<TermDbSymbolTransfer> piecingTermJointTagList, final List<TermDbSymbolTransfer> localTermJointTagList,
								   final List<TermDbTermJointTag> logListTermDbTermJointTag) {
		// The locks nest in a fixed order, unique then piecing then local, so the sources cannot
		// change while they are copied.
		synchronized (uniqueTermJointTagList) {
			synchronized (piecingTermJointTagList) {
				synchronized (localTermJointTagList) {
					localTermJointTagList.addAll(uniqueTermJointTagList);
					localTermJointTagList.addAll(piecingTermJointTagList);
				}
			}
		}

		synchronized (transferConfigMap) {
			synchronized (logListTermDbTermJointTag) {
				synchronized (localTermJointTagList) {
					for (TermDbSymbolTransfer jointTagLog : localTermJointTagList) {
						// A record whose domain has no config entry throws NullPointerException
						// here.
						if (transferConfigMap.get(jointTagLog.Domain).IsLogTagsEntry) {
							logListTermDbTermJointTag.add((TermDbTermJointTag) jointTagLog);
						}
					}
				}
			}
		}
	}


	/**
	 * Counts joint-tag records per symbol hash, first per domain and then in total. Each count is
	 * written as the Score of that domain's count record, and the total goes to the global record.
	 * Example: records for hash 42 in domains A, A and B give A a score of 2, B a score of 1 and
	 * the global record 3. Scores are assigned rather than added, so a rerun overwrites them.
	 */
	public static void PopulateCounterLog(final Map<Integer, String> localTermSrcSymbolMapBySymbol,
										  final List<TermDbSymbolTransfer> localTermJointTagList, final Func3<String, String, Integer, TermDbTermTransCount> getCountLogger) throws Exception {

		IGrouping<Integer, TermDbSymbolTransfer>[] termGroups;
		synchronized (localTermJointTagList) {
			// The groups are taken as an array while the list is locked; the loop below works on
			// that array and does not read the list again.
			termGroups = StreamHelper.AsStream(localTermJointTagList).GroupBy(new Func1<TermDbSymbolTransfer, Integer>() {
				@Override
				public Integer apply(TermDbSymbolTransfer tagLog) {
					return tagLog.Symbol;
				}
			}).ToArray(new IntFunction<IGrouping<Integer, TermDbSymbolTransfer>[]>() {
				@Override
				public IGrouping<Integer, TermDbSymbolTransfer>[] apply(int value) {
					return new IGrouping[value];
				}
			});
		}

		IGrouping<Integer, TermDbSymbolTransfer>[] termGroupsCopy = Arrays.copyOf(termGroups, termGroups.length);
		synchronized (termGroupsCopy) {
			for (IGrouping<Integer, TermDbSymbolTransfer> termGroup : termGroupsCopy) {
				// Reset for each symbol, so the global total covers only this symbol's records
				// across its domains.
				int srcCountOfGlobalDomain = 0;
				synchronized (termGroup) {
					for (IGrouping<String, TermDbSymbolTransfer> domainGroup : StreamHelper.AsStream(termGroup).GroupBy(new Func1<TermDbSymbolTransfer, String>() {
						@Override
						public String apply(TermDbSymbolTransfer tagLog) {
							return tagLog.Domain;
						}
					})._items) {
						// Counted before the source-text check, so the global total includes
						// domains even when no count record is written for them.
						int srcCountOfLocalDomain = Enumerable.Count(domainGroup);
						srcCountOfGlobalDomain += srcCountOfLocalDomain;
						synchronized (localTermSrcSymbolMapBySymbol) {
							// A count record is made only when the hash has source text, because
							// that text is passed to the count logger as the record's symbol.
							if (localTermSrcSymbolMapBySymbol.containsKey(termGroup.Key())) {
								TermDbTermTransCount countLogger = getCountLogger.apply(domainGroup.Key(),
									localTermSrcSymbolMapBySymbol.get(termGroup.Key()), termGroup.Key());
								synchronized (countLogger) {
									countLogger.Score = srcCountOfLocalDomain;
								}
							}
						}
					}
				}

				synchronized (localTermSrcSymbolMapBySymbol) {
					if (localTermSrcSymbolMapBySymbol.containsKey(termGroup.Key())) {
						TermDbTermTransCount countLogger = getCountLogger.apply(EntitySplitter.NameOfGlobalDomain,
							localTermSrcSymbolMapBySymbol.get(termGroup.Key()), termGroup.Key());
						synchronized (countLogger) {
							countLogger.Score = srcCountOfGlobalDomain;
						}
					}
				}
			}
		}
	}


	/**
	 * Builds an index of count tags by symbol text when IsIndexingCOUNTEROfTERM is set; when it is
	 * not, the index stays empty and no counters are copied. For each union from the unique list,
	 * it copies the counters found under the union's UserToken onto the union's symbol, then adds
	 * the union's word, term and joint-tag entries.
	 */
	public static void PopulatePiecingLog(SymbolConfig symbolServiceConfig, final Map<Integer, String> localTermSrcSymbolMapBySymbol,
										 final Map<EntitySymbolCountTag, EntitySymbolCountTag> localTermCountTagList,
										 final Map<String, TransferConfig> transferConfigMap, final List<TermDbSymbolTransfer> uniqueTermJointTagList,
										 final List<TermDbSymbolTransfer> piecingTermJointTagList, Func1<String, String[]> getParticipled,
										 final Func3<String, String, Integer, TermDbWordTransfer> getWordLogger,
										 final Func3<String, String, Integer, TermDbTermTransfer> getTermLogger) throws Exception {

		Map<String, EntitySymbolCountTag[]> termCountersMap = new HashMap<String, EntitySymbolCountTag[]>();
		if (symbolServiceConfig.IsIndexingCOUNTEROfTERM) {
			synchronized (localTermCountTagList) {
				// Groups the count tags by their Symbol text, so every tag recorded for one source
				// text can be found from that text.
				termCountersMap = StreamHelper.AsStream(localTermCountTagList.values())
					.GroupBy(new Func1<EntitySymbolCountTag, String>() {
						@Override
						public String apply(EntitySymbolCountTag counter) {
							return counter.Symbol;
						}
					}).ToDictionary(new Func1<IGrouping<String, EntitySymbolCountTag>, String>() {

						@Override
						public String apply(IGrouping<String, EntitySymbolCountTag> g) {
							return g.Key();
						}

					}, new Func1<IGrouping<String, EntitySymbolCountTag>, EntitySymbolCountTag[]>() {

						@Override
						public EntitySymbolCountTag[] apply(IGrouping<String, EntitySymbolCountTag> g) throws Exception {
							return StreamHelper.AsStream(g).ToArray(new IntFunction<EntitySymbolCountTag[]>() {
								@Override
								public EntitySymbolCountTag[] apply(int value) {
									return new EntitySymbolCountTag[value];
								}
							});
						}

					});
			}
		}

		for (final TagUnion tagUnion : GetTagUnions(uniqueTermJointTagList, localTermSrcSymbolMapBySymbol)) {
			synchronized (localTermCountTagList) {
				// UserToken holds the source text for the record's hash, so it finds the counters
				// collected under that text.
				if (tagUnion.UserToken != null && termCountersMap.containsKey(tagUnion.UserToken)) {
					for (final EntitySymbolCountTag counter : termCountersMap.get(tagUnion.UserToken)) {
						// Each counter's Value is added to the entry that GetAsListItem returns
						// for the key (union symbol, counter domain, counter kind). Example: token
						// "abc" with a counter of value 5 in domain D adds 5 to the entry for
						// (union symbol, D, that counter kind).
						ObjectAccessor.GetAsListItem(localTermCountTagList,
							new EntitySymbolCountTag() {{
								Symbol = tagUnion.Symbol;
								Domain = counter.Domain;
								Counter = counter.Counter;
							}}
						).Value += counter.Value;
					}
				}
			}

			AddPiecingList(tagUnion, transferConfigMap,
				piecingTermJointTagList,
				getParticipled, getWordLogger, getTermLogger);
		}
	}

	/**
	 * Splits the union's symbol into words with getParticipled and raises the score of each word
	 * by one, in the union's domain and in the global domain. It then fetches the term records for
	 * both domains and queues a joint-tag record for the term in the piecing list.
	 */
	private static void AddPiecingList(TagUnion tagUnion, final Map<String, TransferConfig> transferConfigMap,
										final List<TermDbSymbolTransfer> piecingTermJointTagList,
									   Func1<String, String[]> getParticipled, final Func3<String, String, Integer, TermDbWordTransfer> getWordLogger, final Func3<String, String, Integer, TermDbTermTransfer> getTermLogger) throws Exception {
		final String symbol = tagUnion.Symbol;
		final String domainName = tagUnion.Domain;
		final String jointTag = tagUnion.JointTag;

		final String term = symbol;
		for (String word : getParticipled.apply(term)) {
			// The hash is taken from the upper-cased word, so words differing only in case share a
			// hash. The text passed to the logger keeps its original case.
			String wordInvariant = StringHelper.ToUpperInvariant(word);
			final int wordHash = EntitySplitter.FastGetHashCode(wordInvariant);

			// A word that appears twice in the term is counted twice, because each occurrence adds
			// one.
			TermDbWordTransfer wordLogger = getWordLogger.apply(domainName, word, wordHash);
			synchronized (wordLogger) {
				wordLogger.Score++;
			}
			TermDbWordTransfer globalWordLogger = getWordLogger.apply(EntitySplitter.NameOfGlobalDomain, word, wordHash);
			synchronized (globalWordLogger) {
				globalWordLogger.Score++;
			}
		}

		// Unlike word hashes, the term hash is taken from the text as given, without changing its
		// case.
		final int termHash = EntitySplitter.FastGetHashCode(term);
		TermDbTermTransfer termLogger = getTermLogger.apply(domainName, term, termHash);
		synchronized (termLogger) {
			// Fetching the record is the part that matters here: a new record triggers the term
			// logger's creation callback and registration. Adding zero leaves the score unchanged.
			termLogger.Score += 0;
		}
		TermDbTermTransfer globalTermLogger = getTermLogger.apply(EntitySplitter.NameOfGlobalDomain, term, termHash);
		synchronized (globalTermLogger) {
			globalTermLogger.Score += 0;
		}

		synchronized (piecingTermJointTagList) {
			synchronized (transferConfigMap) {
				piecingTermJointTagList.add(new TermDbTermJointTag() {{
					Domain = domainName;
					Symbol = termHash;
					// The term text is stored only when the domain's IsLogTagsSource flag is set;
					// otherwise the record keeps just the hash.
					SrcSymbol = transferConfigMap.get(domainName).IsLogTagsSource ? term : null;
					JointTag = jointTag;
				}});
			}
		}
	}
}
