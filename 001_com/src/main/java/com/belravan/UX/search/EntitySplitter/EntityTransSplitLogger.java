/*
 * Reads rows from a configured source query and records, per row, word and term loggers in the
 * source domain and in the global domain, along with count tags and joint tags. Which steps run is
 * chosen by flags in SymbolConfig and TransferConfig. Two fetcher factories wrap
 * EntitySplitter.GetTransLogger with an optional context lookup, a creator, and hooks that copy
 * source text or append new loggers to log lists. TransSplitLogger builds the fetchers, runs the
 * query and sends each row to LogWord, LogTerm, AddCountTagList and AddJointTagList. The maps and
 * lists passed in are written inside blocks synchronized on the collection itself.
 */
package com.belravan.UX.search.EntitySplitter;

import com.belravan.UX.search.EntityTerm.TermDbContext;
import com.belravan.UX.search.EntityTerm.TermDbSymbolTransfer;
import com.belravan.UX.search.EntityTerm.TermDbTermJointTag;
import com.belravan.UX.search.EntityTerm.TermDbTermTransfer;
import com.belravan.UX.search.EntityTerm.TermDbWordTransfer;
import com.belravan.UX.search.TransTagSelection;
import com.belravan.UX.search.config.DTO.SymbolConfig;
import com.belravan.UX.search.config.DTO.TransferConfig;
import com.belravan.sys.tools.Data.entity.structure.IObjectContextAdapter;
import com.belravan.sys.tools.Delegate;
import com.belravan.sys.tools.JREHelper.StreamHelper;
import com.belravan.sys.tools.StringHelper;
import com.belravan.sys.tools.StringSplitOptions;
import com.belravan.utils.ObjectAccessor;

import java.util.List;
import java.util.Map;

public class EntityTransSplitLogger {

    /**
     * Builds a word-logger fetcher. It can look up existing words in the context's WordTransfer,
     * creates new TermDbWordTransfer objects, and applies the word source and entry logging flags
     * to them.
     */
    public static Delegate.Func3<String, String, Integer, TermDbWordTransfer> FactorGetWordLogger
    (
            final TermDbContext uniqueTermDbContext,
            final TransferConfig transferConfig,
            final boolean isCheckFromContext,
            final List<TermDbWordTransfer>logListTermDbWordTransfer,
            final Map<Integer, TermDbSymbolTransfer> localFastWordMap
    ){

        return new Delegate.Func3<String,String,Integer,TermDbWordTransfer>(){

            @Override
            public TermDbWordTransfer apply(String domainName, String symbol, Integer symbolHash) throws Exception {
                return (TermDbWordTransfer) EntitySplitter.GetTransLogger(
                        uniqueTermDbContext,
                        new Delegate.Func2<String, Integer, TermDbSymbolTransfer>() {
                            @Override
                            public TermDbSymbolTransfer apply(String domainNameInner, Integer symbolHashInner) throws Exception {
                                // When isCheckFromContext is false the lookup yields null.
                                // Otherwise it scans every WordTransfer row for one whose Domain
                                // equals the name and whose Symbol equals the hash.
                                return isCheckFromContext ? StreamHelper.AsStream(uniqueTermDbContext.WordTransfer)
                                        .Where(new Delegate.Func1<TermDbWordTransfer, Boolean>() {
                                            @Override
                                            public Boolean apply(TermDbWordTransfer t) {
                                                return t.Domain.compareTo(domainNameInner) == 0 && t.Symbol == symbolHashInner.intValue();
                                            }
                                        }).SingleOrDefault() : null;
                            }
                        },
                        new Delegate.Func<TermDbSymbolTransfer>() {
                            @Override
                            public TermDbSymbolTransfer apply() throws Exception {
                                // Creates a new empty word logger; filling its fields is left to
                                // GetTransLogger and the hooks below.
                                return new TermDbWordTransfer();
                            }
                        },
                        new Delegate.Action1<TermDbSymbolTransfer>() {
                            @Override
                            public void apply(TermDbSymbolTransfer transLogger) throws Exception {
                                // Copies the readable word text only when the config asks for word
                                // source text to be kept.
                                if (transferConfig.IsLogWordSource) {
                                    transLogger.SrcSymbol = symbol;
                                }
                            }
                        },
                        new Delegate.Action1<TermDbSymbolTransfer>() {
                            @Override
                            public void apply(TermDbSymbolTransfer transLogger) throws Exception {
                                if (transferConfig.IsLogWordEntry) {
                                    // The list is locked because the same list object is shared
                                    // with the caller and with every fetcher built from it.
                                    synchronized (logListTermDbWordTransfer){
                                        logListTermDbWordTransfer.add((TermDbWordTransfer) transLogger);
                                    }

                                }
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
     * Builds the term-logger fetcher. Beyond what the word version does, its creator records the
     * term text in two maps: one keyed by domain-and-hash, one keyed by hash alone.
     * EntitySymbolSplitLogger.PopulateCounterLog later reads the first map to turn term keys back
     * into text.
     */
    public static Delegate.Func3<String, String, Integer, TermDbTermTransfer> FactorGetTermLogger
    (
            final TermDbContext uniqueTermDbContext,
            final TransferConfig transferConfig,
            final boolean isCheckFromContext,
            final Map<Integer, String> localTermSrcSymbolMapByTransKey,
            final Map<Integer, String> localTermSrcSymbolMapBySymbol,
            final List<TermDbTermTransfer> logListTermDbTermTransfer,
            final Map<Integer, TermDbSymbolTransfer>localFastTermMap
    ){

        return new Delegate.Func3<String,String,Integer,TermDbTermTransfer>(){

            @Override
            public TermDbTermTransfer apply(String domainName, String symbol, Integer symbolHash) throws Exception {
                return (TermDbTermTransfer) EntitySplitter.GetTransLogger(
                        uniqueTermDbContext,
                        new Delegate.Func2<String, Integer, TermDbSymbolTransfer>() {
                            @Override
                            public TermDbSymbolTransfer apply(String domainNameInner, Integer symbolHashInner) throws Exception {
                                return isCheckFromContext ? StreamHelper.AsStream(uniqueTermDbContext.TermTransfer)
                                        .Where(new Delegate.Func1<TermDbTermTransfer, Boolean>() {
                                            @Override
                                            public Boolean apply(TermDbTermTransfer t) {
                                                return t.Domain.compareTo(domainNameInner) == 0 && t.Symbol == symbolHashInner.intValue();
                                            }
                                        }).SingleOrDefault() : null;
                            }
                        },
                        new Delegate.Func<TermDbSymbolTransfer>() {
                            @Override
                            public TermDbSymbolTransfer apply() throws Exception {
                                // The key here is FastGetTransHash of the domain and hash, the
                                // same value used as the key of localFastTermMap, so each created
                                // term logger has its text under a matching key.
                                synchronized (localTermSrcSymbolMapByTransKey){
                                    localTermSrcSymbolMapByTransKey.put(EntitySplitter.FastGetTransHash(domainName, symbolHash), symbol);
                                }

                                synchronized (localTermSrcSymbolMapBySymbol){
                                    // Only populate the specific symbol to be the first time encountered
                                    if (!localTermSrcSymbolMapBySymbol.containsKey(symbolHash)) {
                                        localTermSrcSymbolMapBySymbol.put(symbolHash, symbol);
                                    }
                                }

                                // Creates a new term logger with no score set.
                                return new TermDbTermTransfer();
                            }
                        },
                        new Delegate.Action1<TermDbSymbolTransfer>() {
                            @Override
                            public void apply(TermDbSymbolTransfer transLogger) throws Exception {
                                if (transferConfig.IsLogTermSource) {
                                    transLogger.SrcSymbol = symbol;
                                }
                            }
                        },
                        new Delegate.Action1<TermDbSymbolTransfer>() {
                            @Override
                            public void apply(TermDbSymbolTransfer transLogger) throws Exception {
                                if (transferConfig.IsLogTermEntry) {
                                    synchronized (logListTermDbTermTransfer){
                                        logListTermDbTermTransfer.add((TermDbTermTransfer) transLogger);
                                    }
                                }
                            }
                        },
                        localFastTermMap,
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
     * Runs the configured source query and handles each returned row on its own: word scores, term
     * loggers, count tags and joint tags, each behind its own config flag. Results collect in the
     * maps and lists passed in; nothing is returned.
     */
    public static void TransSplitLogger
    (SymbolConfig symbolServiceConfig,
    TermDbContext uniqueTermDbContext,
    Delegate.Func<TermDbContext> factorTermDbContext,
    TransferConfig transferConfig,
    Delegate.Func1<String, String[]> getParticipled,
    boolean isCheckFromContext,
    List<TermDbWordTransfer> logListTermDbWordTransfer,
    Map<Integer, TermDbSymbolTransfer> localFastWordMap,
    Map<Integer, String> localTermSrcSymbolMapByTransKey,
    Map<Integer, String> localTermSrcSymbolMapBySymbol,
    List<TermDbTermTransfer> logListTermDbTermTransfer,
    Map<Integer, TermDbSymbolTransfer> localFastTermMap,
    Map<EntitySymbolCountTag, EntitySymbolCountTag> termCountTagList,
    List<TermDbSymbolTransfer> uniqueTermJointTagList
    ) throws Exception {

        // Compose the word logging delegate
        Delegate.Func3<String,String,Integer, TermDbWordTransfer> getWordLogger
                = FactorGetWordLogger(
                uniqueTermDbContext,
                transferConfig,
                isCheckFromContext,
                logListTermDbWordTransfer,
                localFastWordMap
        );

        Delegate.Func3<String,String,Integer, TermDbTermTransfer> getTermLogger
                = FactorGetTermLogger(
                uniqueTermDbContext,
                transferConfig,
                isCheckFromContext,
                localTermSrcSymbolMapByTransKey,
                localTermSrcSymbolMapBySymbol,
                logListTermDbTermTransfer,
                localFastTermMap
        );

        // Obtain a data context
        IObjectContextAdapter adapter
                = factorTermDbContext.apply();

        // Each row is mapped to TransTagSelection and handed to the action below; rows are not
        // held in memory by this method.
        adapter.getObjectContext().ExecuteStoreQuery(transferConfig.SrcSelectCommand,
                new Delegate.Action1<TransTagSelection>() {
                    @Override
                    public void apply(TransTagSelection transform) throws Exception {
                        final String term = transform.getSymbol();

                        // Words are scored only for rows with a non-empty joint tag; every word
                        // produced by the participler is logged against that tag.
                        if (symbolServiceConfig.IsIndexingSCOREOfWORDHOT
                                && !StringHelper.IsNullOrEmpty(transform.getJointTag())) {
                            for (String word : getParticipled.apply(term)) {
                                LogWord(transferConfig, getWordLogger, transform.getJointTag(), word);
                            }
                        }

                        // The term hash is computed from the text as given, not upper-cased the
                        // way word hashes are.
                        int termHash = EntitySplitter.FastGetHashCode(term);

                        if (symbolServiceConfig.IsIndexingCOUNTOfTERMSRC) {
                            LogTerm(transferConfig, getTermLogger, term, termHash);
                        }

                        // Rows without a count tag add nothing to termCountTagList.
                        if (symbolServiceConfig.IsIndexingCOUNTEROfTERM
                                && !StringHelper.IsNullOrEmpty(transform.getCountTag())) {
                            AddCountTagList(termCountTagList, transform.getCountTag(), term);
                        }

                        if (symbolServiceConfig.IsIndexingJointTagsOfTermObject) {
                            AddJointTagList(transferConfig, uniqueTermJointTagList, transform, term, termHash);
                        }
                    }
                },
                TransTagSelection.class);


    }

    /**
     * Parses a count tag into entries and adds each entry's number to the counter for that term,
     * domain and counter name. Example: "A:::B:::3,,,C:::D:::2" adds 3 under (term, A, B) and 2
     * under (term, C, D).
     */
    public static void AddCountTagList
    (
            Map<EntitySymbolCountTag, EntitySymbolCountTag> termCountTagList,
            String countTag,
            final String term
    ) throws Exception {


        // The whole parse runs under the map's lock, so all entries from one tag are added
        // together.
        synchronized (termCountTagList){
            for (String tagUnions : StringHelper.Split(
                    countTag, new String[]{",,,"}, StringSplitOptions.RemoveEmptyEntries)) {

                // Each entry needs at least three parts. Fewer causes an
                // ArrayIndexOutOfBoundsException, and a third part that is not an integer makes
                // Integer.parseInt throw NumberFormatException.
                final String[] tagUnion = StringHelper.Split(
                        tagUnions, new String[]{":::"}, StringSplitOptions.RemoveEmptyEntries);

                ((EntitySymbolCountTag) ObjectAccessor.GetAsListItem(
                        termCountTagList,
                        new EntitySymbolCountTag() {{
                            this.Symbol = term;
                            this.Domain = tagUnion[0];
                            this.Counter = tagUnion[1];
                        }}
                )).Value
                        += Integer.parseInt(tagUnion[2]);

            }
        }



    }

    public static void AddJointTagList
    (
            TransferConfig transferConfig,
            List<TermDbSymbolTransfer> uniqueTermJointTagList,
            TransTagSelection transform,
            String term,
            int termHash
    ) throws Exception {

        // A new joint-tag logger is made for every row, even repeated terms; it is added to the
        // list before its fields are set.
        TermDbTermJointTag transLogger = new TermDbTermJointTag();
        synchronized (uniqueTermJointTagList){
            uniqueTermJointTagList.add(transLogger);
        }


        // Populate the domain, symbol and joint-tag fields
        transLogger.Domain = transferConfig.SourceName;
        // The term is stored by its hash; the text is kept only when IsLogTagsSource is on.
        transLogger.Symbol = termHash;

        if (transferConfig.IsLogTagsSource) {
            transLogger.SrcSymbol = term;
        }

        if (transferConfig.IsLogTagsEntry) {
        }

        transLogger.JointTag = transform.getJointTag();
    }

    /**
     * Fetches the term's logger in the source domain and then in the global domain. Fetching is
     * what makes both exist; their scores stay the same.
     */
    public static void LogTerm
    (
            TransferConfig transferConfig,
            Delegate.Func3<String,String,Integer, TermDbTermTransfer> getTermLogger,
            String term,
            int termHash
    ) throws Exception {

        TermDbTermTransfer termLogger
                = getTermLogger.apply(transferConfig.SourceName, term, termHash);

        synchronized (termLogger){
            // Adding 0 leaves Score unchanged; the lock and fetch still take place.
            termLogger.Score += 0;
        }


        // Repeat logging the term, this time into the global term logger instance
        TermDbTermTransfer globalTermLogger
                = getTermLogger.apply(EntitySplitter.NameOfGlobalDomain, term, termHash);

        synchronized (globalTermLogger){
            globalTermLogger.Score += 0;
        }




    }

    /**
     * Fetches the word's logger in the source domain and in the global domain. It adds 1 to both
     * scores unless the joint tag contains ":::", in which case both are left unchanged. Example:
     * a word seen in three plain-tag rows ends with Score 3 in the source logger and also 3 added
     * to the global one.
     */
    public static void LogWord
    (
            TransferConfig transferConfig,
            Delegate.Func3<String,String,Integer, TermDbWordTransfer> getWordLogger,
            String jointTag,
            String word
    ) throws Exception {

        // The upper-cased form is hashed so words that differ only in letter case share one
        // logger, while the original spelling is what gets passed as the symbol text.
        String wordInvariant = StringHelper.ToUpperInvariant(word);
        // Hash the word to a code value
        int wordHash = EntitySplitter.FastGetHashCode(wordInvariant);
        // Joint tags containing ":::" leave the score unchanged
        if (jointTag.contains(":::")) {

            TermDbWordTransfer wordLogger
                    = getWordLogger.apply(transferConfig.SourceName, word, wordHash);
            synchronized (wordLogger){
                wordLogger.Score += 0;
            }


            TermDbWordTransfer globalWordLogger
                    = getWordLogger.apply(EntitySplitter.NameOfGlobalDomain, word, wordHash);

            synchronized (globalWordLogger){
                globalWordLogger.Score += 0;
            }


        } else {
            // Plain joint tags count each occurrence of the word once per row.
            TermDbWordTransfer wordLogger
                    = getWordLogger.apply(transferConfig.SourceName, word, wordHash);
            // Increment the score value by 1 (plus one)
            synchronized (wordLogger){
                wordLogger.Score += 1;
            }


            TermDbWordTransfer globalWordLogger
                    = getWordLogger.apply(EntitySplitter.NameOfGlobalDomain, word, wordHash);

            synchronized (globalWordLogger){
                globalWordLogger.Score += 1;
            }
        }


    }
}
