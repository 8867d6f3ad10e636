/*
 * Caches term joint-tag rows loaded through a TermDbContext factory and regroups them under a hash
 * of domain and symbol. On first use, getTermTagGroupMap pulls the flat list through
 * getTermJointTagLogList and builds the map. It then clears and drops that list. Either cache can
 * be replaced or reset through its setter.
 */
package com.belravan.UX.search;

import com.belravan.UX.search.EntitySplitter.EntitySplitter;
import com.belravan.UX.search.EntityTerm.TermDbContext;
import com.belravan.UX.search.EntityTerm.TermDbSymbolTransfer;
import com.belravan.UX.search.EntityTerm.TermDbTermJointTag;
import com.belravan.sys.tools.Delegate;
import java.util.function.IntFunction;
import com.belravan.sys.tools.JREHelper.StreamHelper;
import com.belravan.sys.tools.Linq.IGrouping;

import java.util.List;
import java.util.Map;

public class ElasticSplitterContext
{
    /**
     * Called once per lazy load; each context it makes is disposed inside the same getter.
     */
    private Delegate.Func<TermDbContext> factorTermDbContext;

    public Delegate.Func<TermDbContext> getFactorTermDbContext()
    {
        return factorTermDbContext;
    }

    private List<TermDbSymbolTransfer> termJointTagLogList;
    public List<TermDbSymbolTransfer> getTermJointTagLogList() throws Exception
    {
        // A null list, including after getTermTagGroupMap has consumed it, triggers a fresh
        // database read.
        if (termJointTagLogList == null)
        {
            TermDbContext termDbContext = factorTermDbContext.apply();
            try
            {
                // Rows are copied into an array before the context is disposed, then cast to
                // TermDbSymbolTransfer.
                termJointTagLogList = StreamHelper.AsStream(StreamHelper.AsStream(termDbContext.TermJointTag).ToArray(new IntFunction<TermDbTermJointTag[]>()
                {
                    public TermDbTermJointTag[] apply(int value)
                    {
                        return new TermDbTermJointTag[value];
                    }
                })).Cast().ToList();
            }
            finally
            {
                termDbContext.Dispose();
            }
        }
        return termJointTagLogList;
    }

    public void setTermJointTagLogList(List<TermDbSymbolTransfer> value)
    {
        termJointTagLogList = value;
    }

    private Map<Integer, TermDbSymbolTransfer[]> termTagGroupMap;

    public Map<Integer, TermDbSymbolTransfer[]> getTermTagGroupMap() throws Exception
    {
        if (termTagGroupMap == null)
        {
            // Rows giving equal FastGetTransHash(Domain, Symbol) values end up in one array under
            // that integer key.
            termTagGroupMap = StreamHelper.AsStream(getTermJointTagLogList()).GroupBy(new Delegate.Func1<TermDbSymbolTransfer, Integer>()
            {
                public Integer apply(TermDbSymbolTransfer log)
                {
                    return EntitySplitter.FastGetTransHash(log.Domain, log.Symbol);
                }
            })
            .ToDictionary(new Delegate.Func1<IGrouping<Integer, TermDbSymbolTransfer>, Integer>()
            {
                public Integer apply(IGrouping<Integer, TermDbSymbolTransfer> g)
                {
                    return g.Key();
                }
            },
            new Delegate.Func1<IGrouping<Integer, TermDbSymbolTransfer>, TermDbSymbolTransfer[]>()
            {
                public TermDbSymbolTransfer[] apply(IGrouping<Integer, TermDbSymbolTransfer> g) throws Exception
                {
                    return StreamHelper.AsStream(g).ToArray(new IntFunction<TermDbSymbolTransfer[]>()
                    {
                        public TermDbSymbolTransfer[] apply(int value)
                        {
                            return new TermDbSymbolTransfer[value];
                        }
                    });
                }
            });

            // the flat log list is no longer needed once grouped
            getTermJointTagLogList().clear();
            // The earlier clear() also empties any list reference callers got before. With the
            // field null, a later getTermJointTagLogList call reads the database again.
            setTermJointTagLogList(null);
        }
        return termTagGroupMap;
    }

    public void setTermTagGroupMap(Map<Integer, TermDbSymbolTransfer[]> value)
    {
        termTagGroupMap = value;
    }

    /**
     * Nothing is loaded here; both caches start null and fill on the first getter call.
     */
    public ElasticSplitterContext(Delegate.Func<TermDbContext> factorTermDbContext)
    {
        this.factorTermDbContext = factorTermDbContext;
    }
}
