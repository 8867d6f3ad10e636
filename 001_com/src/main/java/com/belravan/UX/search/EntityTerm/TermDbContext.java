/*
 * A DbContext subclass for term data whose constructors both pass false for contextOwnsConnection.
 * Its five public lists are typed by the TermDb entity classes and stay null, because neither
 * constructor assigns them.
 */
package com.belravan.UX.search.EntityTerm;

import com.belravan.sys.tools.Data.entity.DbContext;
import com.belravan.sys.tools.Delegate;

import java.sql.Connection;
import java.util.List;

public class TermDbContext extends DbContext
{
    public List<TermDbWordTransfer>  WordTransfer;
    public List<TermDbTermTransfer>  TermTransfer;
    public List<TermDbTermJointTag>  TermJointTag;
    public List<TermDbTermTransCount>TermTransCount;
    public List<TermDbCacheTaskLog>	 TermCacheTaskLog;

    public TermDbContext(String existingConnection) throws Exception
    {
    	super(existingConnection, false);
    }
    public TermDbContext(Delegate.Func<Connection> factorConnection) throws Exception
    {
        super(factorConnection, false);
    }

}
