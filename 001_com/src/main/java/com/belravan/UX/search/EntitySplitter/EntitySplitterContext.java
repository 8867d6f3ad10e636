/*
 * Carries the caches filled by EntitySplitter.SplitLogger, together with the context factory, so
 * later steps can reuse the logged words, terms and tags.
 */
package com.belravan.UX.search.EntitySplitter;

import com.belravan.UX.search.EntityTerm.TermDbContext;
import com.belravan.UX.search.EntityTerm.TermDbSymbolTransfer;
import com.belravan.sys.tools.Delegate;

import java.util.List;
import java.util.Map;

public class EntitySplitterContext
{
	/**
	 * Factory for new TermDbContext instances, passed through from SplitLogger.
	 */
	public Delegate.Func<TermDbContext> factorTermDbContext;
	
	//缓存
	public Map<Integer, TermDbSymbolTransfer> WordLogMap; 
	public Map<Integer, TermDbSymbolTransfer> TermLogMap;
	public Map<Integer, TermDbSymbolTransfer> CountLogMap;
	public Map<Integer, String> TermSrcSymbolMapByTransKey;
	public Map<Integer, String> TermSrcSymbolMapBySymbol;
	/**
	 * Each key maps to itself, so a lookup by Symbol, Domain and Counter returns the stored tag.
	 */
	public Map<EntitySymbolCountTag, EntitySymbolCountTag> TermCountTagLogList;
	public List<TermDbSymbolTransfer> TermJointTagLogList; //必须在完成拼接后才能输入到数据库中

	public EntitySplitterContext(Delegate.Func<TermDbContext> factorTermDbContext)
	{
		this.factorTermDbContext = factorTermDbContext;
	}
}
