/*
 * Builds the word, term and tag logs that split entity symbols into words, running a fixed
 * sequence of passes over configured source clusters. SplitLogger creates shared in-memory caches
 * and fills them per cluster through EntityTransSplitLogger. It then runs the joint pass and the
 * symbol rewrite pass over the same caches and returns them in an EntitySplitterContext.
 * GetTransLogger looks up or creates a transfer record keyed by FastGetTransHash. TruncateLogger
 * empties the four log tables before a fresh run.
 */
package com.belravan.UX.search.EntitySplitter;

import com.belravan.UX.search.EntityTerm.TermDbContext;
import com.belravan.UX.search.EntityTerm.TermDbSymbolTransfer;
import com.belravan.UX.search.EntityTerm.TermDbTermJointTag;
import com.belravan.UX.search.EntityTerm.TermDbTermTransCount;
import com.belravan.UX.search.EntityTerm.TermDbTermTransfer;
import com.belravan.UX.search.EntityTerm.TermDbWordTransfer;
import com.belravan.UX.search.config.DTO.SourceConfig;
import com.belravan.UX.search.config.DTO.SymbolConfig;
import com.belravan.UX.search.config.DTO.TransferConfig;
import com.belravan.sys.tools.Data.entity.Core.Objects.ObjectContext;
import com.belravan.sys.tools.Delegate;
import java.util.function.IntFunction;
import com.belravan.sys.tools.JREHelper.ParallelHelper;
import com.belravan.sys.tools.JREHelper.StreamHelper;
import com.belravan.sys.tools.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EntitySplitter
{	
	//清表
	public static void TruncateLogger(ObjectContext objCtx) throws Exception
	{
		//清表
		objCtx.ExecuteStoreCommand("TRUNCATE TABLE [" + TermDbWordTransfer.class.getSimpleName() + "s]");
		// Table names are the entity class name plus "s" in brackets, e.g. TermDbTermTransfer
		// clears [TermDbTermTransfers].
		objCtx.ExecuteStoreCommand("TRUNCATE TABLE [" + TermDbTermTransfer.class.getSimpleName() + "s]");
		objCtx.ExecuteStoreCommand("TRUNCATE TABLE [" + TermDbTermJointTag.class.getSimpleName() + "s]");
		objCtx.ExecuteStoreCommand("TRUNCATE TABLE [" + TermDbTermTransCount.class.getSimpleName() + "s]");
	}

	//读取转移记录
	public static TermDbSymbolTransfer GetTransLogger(
			TermDbContext uniqueTermDbContext,
			Delegate.Func2<String, Integer, TermDbSymbolTransfer> retrieveTransFromSrc, 
			Delegate.Func<TermDbSymbolTransfer> factorTransLogger, 
			Delegate.Action1<TermDbSymbolTransfer> refineTransLogger, 
			Delegate.Action1<TermDbSymbolTransfer> addTransLoggerToSrc, 
			Map<Integer, TermDbSymbolTransfer> localFastTransMap,
			Delegate.Func2<String, Integer, Integer> fastGetTransHash, 
			String domainName, 
			int symbolHash) throws Exception
	{
		//读取 DB
		TermDbSymbolTransfer transLogger = retrieveTransFromSrc.apply(domainName, symbolHash);

		//若为空，读本地
		synchronized(localFastTransMap)
		{
			// The lock covers the local check, the creation and both inserts, so two threads
			// asking for the same domain and symbol share one new record instead of making two;
			// the source lookup above runs outside it.
			if(transLogger == null)
			{
				// The key is the hash of "domain@symbol", e.g. domain "[CAT_SW_PRODUCT]" with
				// symbol 42 hashes the string "[CAT_SW_PRODUCT]@42".
				int transLoggerKey = FastGetTransHash(domainName, symbolHash);
				transLogger = localFastTransMap.containsKey(transLoggerKey) ? localFastTransMap.get(transLoggerKey) : null;
			}
			//若为空，创建新
			if(transLogger == null)
			{
				// Domain and Symbol are set before refineTransLogger runs. The record is cached
				// locally before it is handed to addTransLoggerToSrc, so later callers holding the
				// lock find it here even when the source lookup does not return it.
				transLogger = factorTransLogger.apply();
				//设置符号信息
				transLogger.Domain = domainName;
				transLogger.Symbol = symbolHash;
				//扩展其他信息
				refineTransLogger.apply(transLogger);
				//directly add and save
				localFastTransMap.put(FastGetTransHash(transLogger.Domain, transLogger.Symbol), transLogger);
				addTransLoggerToSrc.apply(transLogger);
			}
			return transLogger;
		}
	}
	
	//生成字母数字哈希
	static public int FastGetHashCode(String value)
	{
		// This is plain String.hashCode, so distinct values can share a key, and maps indexed by
		// this int treat them as one entry.
		return value.hashCode();
	}
	public static int FastGetTransHash(String domainName, int symbolHash)
	{
		// The "@" separator keeps the domain and the number apart in the hashed text; a null
		// domain becomes "null@..." through string concatenation.
		return FastGetHashCode(domainName + "@" + symbolHash);
	}
	
	//生成字
	public static String[] GetParticipled(String term) throws Exception
	{
		// Splits with StringHelper.Split and drops null or whitespace-only pieces, so a term made
		// only of spaces yields an empty array.
		return StreamHelper.AsStream(StringHelper.Split(term)).Where(new Delegate.Func1<String, Boolean>() { public Boolean apply(String w) { return !StringHelper.isNullOrWhitespace(w); } }).ToArray(new IntFunction<String[]>() { public String[] apply(int value) { return new String[value]; } });
	}

	//无 Domain 时填入这个符号
	public static String NameOfGlobalDomain = "[@@@GLOBAL]";

	//分词器
	public static EntitySplitterContext SplitLogger(
			final SymbolConfig symbolServiceConfig, 
			final SourceConfig clusterConfig, 
			final TermDbContext uniqueTermDbContext, 
			final Delegate.Func<TermDbContext> factorTermDbContext, 
			final boolean isCheckFromContext) throws Exception
	{
		// Memoizes GetParticipled per input string. The lock lets the per-cluster pass below share
		// it, and each distinct term is split once per SplitLogger call.
		final Map<String, String[]> participleCache = new HashMap<String, String[]>();
		final Delegate.Func1<String, String[]> getParticipled = new Delegate.Func1<String, String[]>() {
			public String[] apply(String value) throws Exception
			{ 
				synchronized(participleCache)
				{
					if(participleCache.containsKey(value))
						return participleCache.get(value);
					else
					{
						String[] participled = EntitySplitter.GetParticipled(value);
						participleCache.put(value, participled);
						return participled;
					}
				}
			}
		};
	
		//缓存字表
		final Map<Integer, TermDbSymbolTransfer> localFastWordMap = new HashMap<Integer, TermDbSymbolTransfer>(); 
		//缓存词表
		final Map<Integer, TermDbSymbolTransfer> localFastTermMap = new HashMap<Integer, TermDbSymbolTransfer>();
		//缓存符号表
		final Map<Integer, TermDbSymbolTransfer> localFastCountMap = new HashMap<Integer, TermDbSymbolTransfer>();
		//缓存初始词对应符号
		final Map<Integer, String> localTermSrcSymbolMapByTransKey = new HashMap<Integer, String>();
		// A second view of the source-symbol cache, keyed by symbol instead of by transfer key;
		// both views go to the passes and are returned in the context.
		final Map<Integer, String> localTermSrcSymbolMapBySymbol = new HashMap<Integer, String>();
		//缓存映射表
		final Map<EntitySymbolCountTag, EntitySymbolCountTag> localTermCountTagList = new HashMap<EntitySymbolCountTag, EntitySymbolCountTag>(); 
		//词标签记录。必须在完成拼接后才能输入到数据库中 词(从各种JointTag, 拼接Joint, 主动Joint) --> 源标签(输入词表, TaskId@DomainId, 拼接)
		final List<TermDbSymbolTransfer> uniqueTermJointTagList = new ArrayList<TermDbSymbolTransfer>(); //单词，主动，Tag不为空
		final List<TermDbSymbolTransfer> piecingTermJointTagList = new ArrayList<TermDbSymbolTransfer>(); //单词，拼接
		final List<TermDbSymbolTransfer> localTermJointTagList = new ArrayList<TermDbSymbolTransfer>(); //单词，最终结果
		//最终结果存入
		final List<TermDbWordTransfer> logListTermDbWordTransfer = new ArrayList<TermDbWordTransfer>(); //单词，最终结果
		final List<TermDbTermTransfer> logListTermDbTermTransfer = new ArrayList<TermDbTermTransfer>(); //词，最终结果
		final List<TermDbTermJointTag> logListTermDbTermJointTag = new ArrayList<TermDbTermJointTag>(); //词标签记录。流水，标签(主动，拼接，聚合)
		final List<TermDbTermTransCount> logListTermDbTermTransCount = new ArrayList<TermDbTermTransCount>(); //词计数。简单，JOINT Tag（聚合后的数字，排除了Job）

		//主上下文
		ObjectContext objCtx = uniqueTermDbContext.getObjectContext();
		
		////////////////////////////////////
		//逐句读取，主动拆分信息，并且记录位置 
		ParallelHelper.ForEach(clusterConfig.Clusters, new Delegate.Action1<TransferConfig>() { public void apply(TransferConfig transferConfig) throws Exception
		{
			// Runs once per cluster through ParallelHelper, with every cluster writing into the
			// same shared maps and lists.
			EntityTransSplitLogger.TransSplitLogger(
					symbolServiceConfig, 
					uniqueTermDbContext, 
					factorTermDbContext, 
					transferConfig, 
					getParticipled, 
					isCheckFromContext, 
					logListTermDbWordTransfer, 
					localFastWordMap, 
					localTermSrcSymbolMapByTransKey, 
					localTermSrcSymbolMapBySymbol,
					logListTermDbTermTransfer, 
					localFastTermMap, 
					localTermCountTagList, 
					uniqueTermJointTagList);
		} });
		
		///////////////////////////////////////
		//逐句读取，考虑拆分信息（被动填表），并且记录位置
		EntityJointSplitLogger.JointSplitLogger(
				symbolServiceConfig,
				clusterConfig, 
				uniqueTermDbContext, 
				getParticipled, 
				isCheckFromContext, 
				localFastWordMap, 
				localFastTermMap, 
				localFastCountMap, 
				localTermSrcSymbolMapByTransKey,
				localTermSrcSymbolMapBySymbol,
				localTermCountTagList, 
				uniqueTermJointTagList, 
				piecingTermJointTagList, 
				localTermJointTagList, 
				logListTermDbWordTransfer, 
				logListTermDbTermTransfer, 
				logListTermDbTermJointTag, 
				logListTermDbTermTransCount);

		////////////////////////////////////
		//逐句读取，重写主动拆分记录
		EntitySymbolSplitLogger.SymbolSplitLogger(
				uniqueTermDbContext, 
				getParticipled, 
				localFastWordMap, 
				localFastTermMap, 
				localTermSrcSymbolMapByTransKey);

		// The four log lists are handed only to WriteLogStorage and are not part of the returned
		// context.
		WriteLogStorage(
				uniqueTermDbContext,
				logListTermDbWordTransfer,
				logListTermDbTermTransfer,
				logListTermDbTermJointTag,
				logListTermDbTermTransCount);

		//返回结果
		return new EntitySplitterContext(factorTermDbContext) { { 
			// The context receives these same map and list instances, so its caller sees what the
			// passes wrote; of the three joint tag lists, only the final one is exposed.
			WordLogMap = localFastWordMap;
			TermLogMap = localFastTermMap;
			CountLogMap = localFastCountMap;
			TermSrcSymbolMapByTransKey = localTermSrcSymbolMapByTransKey;
			TermSrcSymbolMapBySymbol = localTermSrcSymbolMapBySymbol;
			TermCountTagLogList = localTermCountTagList;
			TermJointTagLogList = localTermJointTagList;
		}};
	}

	private static void WriteLogStorage(
			TermDbContext uniqueTermDbContext,
			List<TermDbWordTransfer> logListTermDbWordTransfer,
			List<TermDbTermTransfer> logListTermDbTermTransfer,
			List<TermDbTermJointTag> logListTermDbTermJointTag,
			List<TermDbTermTransCount> logListTermDbTermTransCount
			)
	{
		synchronized (uniqueTermDbContext) 
		{
		}
	}

}
