/*
 * Resolves each term already loaded in a local term map back to its text, splits that text into
 * words and adds each word's stored score to both the term's local logger and its global-domain
 * logger. Two fetchers of the same shape can only hand back existing loggers: their lookup returns
 * null, their creator throws and their hooks do nothing. SymbolSplitLogger builds both fetchers
 * once, snapshots the term map's keys, and calls PopulateCounterLog for each key. The maps are
 * shared with other code, so reads of them happen inside blocks synchronized on the map object.
 */
package com.belravan.UX.search.EntitySplitter;

import com.belravan.UX.search.EntityTerm.TermDbContext;
import com.belravan.UX.search.EntityTerm.TermDbSymbolTransfer;
import com.belravan.UX.search.EntityTerm.TermDbTermTransfer;
import com.belravan.UX.search.EntityTerm.TermDbWordTransfer;
import com.belravan.sys.tools.Delegate;
import java.util.function.IntFunction;
import com.belravan.sys.tools.JREHelper.StreamHelper;
import com.belravan.sys.tools.StringHelper;

import java.util.Map;

public class EntitySymbolSplitLogger {
    /**
     * Builds a fetcher for term loggers keyed by domain and symbol hash; the symbol text argument
     * is accepted but not passed on. With a lookup that returns null and a creator that throws,
     * any logger it returns comes from localFastTermMap or from GetTransLogger itself.
     */
    public static Delegate.Func3<String, String, Integer, TermDbTermTransfer>FactorGetTermLog
            (
                    final TermDbContext uniqueTermDbContext,
                    final Map<Integer, TermDbSymbolTransfer> localFastTermMap
            ){

        return new Delegate.Func3<String,String,Integer,TermDbTermTransfer>(){

            @Override
            public TermDbTermTransfer apply(String domainName, String symbol, Integer symbolHash) throws Exception {
                return (TermDbTermTransfer) EntitySplitter.GetTransLogger(
                        uniqueTermDbContext,
                        new Delegate.Func2<String, Integer, TermDbSymbolTransfer>() {
                            @Override
                            public TermDbSymbolTransfer apply(String domainName, Integer symbolHash) throws Exception {
                                // Context lookup is switched off: no database-side term is
                                // searched for.
                                return null;
                            }
                        },
                        new Delegate.Func<TermDbSymbolTransfer>() {
                            @Override
                            public TermDbSymbolTransfer apply() throws Exception {
                                // Reaching the creator means the requested domain and hash had no
                                // logger yet, which this pass treats as an error and fails with
                                // IllegalArgumentException.
                                throw new IllegalArgumentException("logger should be already exists");
                            }
                        },
                        new Delegate.Action1<TermDbSymbolTransfer>() {
                            @Override
                            public void apply(TermDbSymbolTransfer transLogger) throws Exception {
                            }
                        },
                        new Delegate.Action1<TermDbSymbolTransfer>() {
                            @Override
                            public void apply(TermDbSymbolTransfer transLogger) throws Exception {
                            }
                        },
                        localFastTermMap,
                        new Delegate.Func2<String, Integer, Integer>() {
                            @Override
                            public Integer apply(String domainName, Integer symbolHash) throws Exception {
                                // Map keys combine the domain name with the symbol hash, so one
                                // word or term in two domains gets two separate loggers.
                                return EntitySplitter.FastGetTransHash(domainName, symbolHash);
                            }
                        },
                        domainName,
                        symbolHash
                );
            }
        };
    }

    /**
     * Same construction as FactorGetTermLog, but it resolves word loggers through
     * localFastWordMap, so a word missing from that map ends in IllegalArgumentException.
     */
    public static Delegate.Func3<String, String, Integer, TermDbWordTransfer>FactorGetWordLogger
            (
                    final TermDbContext uniqueTermDbContext,
                    final Map<Integer, TermDbSymbolTransfer> localFastWordMap
            ){

        return new Delegate.Func3<String,String,Integer,TermDbWordTransfer>(){

            @Override
            public TermDbWordTransfer apply(String domainName, String symbol, Integer symbolHash) throws Exception {
                return (TermDbWordTransfer) EntitySplitter.GetTransLogger(
                        uniqueTermDbContext,
                        new Delegate.Func2<String, Integer, TermDbSymbolTransfer>() {
                            @Override
                            public TermDbSymbolTransfer apply(String domainName, Integer symbolHash) throws Exception {
                                return null;
                            }
                        },
                        new Delegate.Func<TermDbSymbolTransfer>() {
                            @Override
                            public TermDbSymbolTransfer apply() throws Exception {
                                throw new IllegalArgumentException("logger should be already exists");
                            }
                        },
                        new Delegate.Action1<TermDbSymbolTransfer>() {
                            @Override
                            public void apply(TermDbSymbolTransfer transLogger) throws Exception {
                            }
                        },
                        new Delegate.Action1<TermDbSymbolTransfer>() {
                            @Override
                            public void apply(TermDbSymbolTransfer transLogger) throws Exception {
                            }
                        },
                        localFastWordMap,
                        new Delegate.Func2<String, Integer, Integer>() {
                            @Override
                            public Integer apply(String domainName, Integer symbolHash) throws Exception {
                                return EntitySplitter.FastGetTransHash(domainName, symbolHash);
                            }
                        },
                        domainName,
                        symbolHash
                );
            }
        };
    }

    /**
     * Runs after the term and word maps are filled. For every term logger in localFastTermMap it
     * adds the scores of the term's words. The source text for each key must be present in
     * localTermSrcSymbolMapByTransKey.
     */
    public static void SymbolSplitLogger
    (TermDbContext uniqueTermDbContext,
             Delegate.Func1<String, String[]> getParticipled,
             Map<Integer, TermDbSymbolTransfer> localFastWordMap,
             Map<Integer, TermDbSymbolTransfer> localFastTermMap,
             Map<Integer, String> localTermSrcSymbolMapByTransKey
    ) throws Exception {

        // Shared word fetcher
        Delegate.Func3<String,String,Integer,TermDbWordTransfer> getWordLogger
                = FactorGetWordLogger(uniqueTermDbContext, localFastWordMap);

        // Shared term fetcher
        Delegate.Func3<String,String,Integer,TermDbTermTransfer> getTermLog
                = FactorGetTermLog(uniqueTermDbContext, localFastTermMap);


        Integer[] termLogKeys;
        // The keys are copied to an array under the map's lock, so the loop below does not walk
        // the live key set while other code may be changing it.
        synchronized (localFastTermMap) {
            termLogKeys = StreamHelper.AsStream(localFastTermMap.keySet())
                    .ToArray(new IntFunction<Integer[]>() {
                        @Override
                        public Integer[] apply(int value) {
                            // Sized by the stream so ToArray can fill a fresh Integer array with
                            // every key.
                            return new Integer[value];
                        }
                    });
        }

        for (final int termLogKey : termLogKeys) {
            PopulateCounterLog(termLogKey,
            localFastTermMap,
            localTermSrcSymbolMapByTransKey,
            getParticipled,
            getWordLogger,
            getTermLog);
        }
    }

    /**
     * Looks up the term's text by key, fetches its global-domain logger, and when that is a
     * different object from the local logger, adds each word's score to both loggers.
     */
    public static void PopulateCounterLog
    (
     final int termLogKey,
     Map<Integer, TermDbSymbolTransfer> localFastTermMap,
     Map<Integer, String>localTermSrcSymbolMapByTransKey,
     Delegate.Func1<String, String[]> getParticipled,
     Delegate.Func3<String,String,Integer,TermDbWordTransfer> getWordLogger,
     Delegate.Func3<String,String,Integer,TermDbTermTransfer> getTermLog) throws Exception {
        // A key with no text here leaves term null, and the hash and participle calls below then
        // get null.
        final String term =  localTermSrcSymbolMapByTransKey.get(termLogKey);
        int termHash = EntitySplitter.FastGetHashCode(term);

        // Obtain a reference to the global term logger
        TermDbTermTransfer globalTermLog = getTermLog.apply(EntitySplitter.NameOfGlobalDomain, term, termHash);

        TermDbTermTransfer localTermLog;

        synchronized (localFastTermMap ) {
            // The local logger is the one stored under the key itself, so its Domain is the source
            // domain that the word scores are read from.
            localTermLog = (TermDbTermTransfer) localFastTermMap.get(termLogKey);
        }

        // Only execute an update if the local term differs from the global term
        // (If it does not differ, we'd be incrementing the score twice)
        if (globalTermLog != localTermLog) {
            // Participle the term into words
            for (String word : getParticipled.apply(term)) {
                // Get a logger instance for the current word
                String wordInvariant = StringHelper.ToUpperInvariant(word);
                int wordHash = EntitySplitter.FastGetHashCode(wordInvariant);
                // Uses the local term's domain, so the scores come from words logged under the
                // same source. The symbol passed is the original word, but the hash comes from the
                // upper-cased form.
                TermDbWordTransfer wordLogger = getWordLogger.apply(localTermLog.Domain, word, wordHash);
                long score = wordLogger.Score;
                // Store the accumulated score value to the local and global term logger instances
                // (Compound the global and local score values)

                synchronized (localTermLog) {
                    // Example: a term split into two words with scores 3 and 5 raises both the
                    // local and the global term Score by 8 in total.
                    localTermLog.Score += score;
                }

                synchronized (globalTermLog) {
                    globalTermLog.Score += score;
                }
            }

        }
    }
}
