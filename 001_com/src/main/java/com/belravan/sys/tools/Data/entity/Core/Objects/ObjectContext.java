/*
 * Runs SQL on connections from the FactorConnection factory, taking one connection per call and
 * closing it before returning. Each of the two ...AsResultSet methods runs an optional INIT block
 * of marker-separated statements, then one main command whose rows or update count go to
 * syncAction, then an optional FINAL block, all on that one connection. Once the connection is
 * open, the method closes it and calls finalizeAction on every exit. A negative
 * requestItem.SharedStatus stops the INIT block, the main command and row reading, but never the
 * FINAL block. ExecuteStoreQueryAsString wraps the query variant with debug logging and the first
 * column of each row.
 */
package com.belravan.sys.tools.Data.entity.Core.Objects;

import com.belravan.UX.inter.RequestItem;
import com.belravan.sys.tools.Data.entity.DbContext;
import com.belravan.sys.tools.Delegate;
import com.belravan.sys.tools.JREHelper.Changeable;
import com.belravan.utils.LogUtil;
import com.belravan.utils.ObjectAccessor;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

public class ObjectContext
{
    /**
     * Set by DbContext. Each SQL-running method calls it once and closes the connection it gets,
     * so the factory must return a new connection on every call.
     */
    public Delegate.Func<Connection> FactorConnection;

    /**
     * Returns Statement.executeUpdate's count from a fresh connection; the finally block closes
     * the statement, then the connection, even when the update throws.
     */
    public int ExecuteStoreCommand(String commandText, Object... parameters) throws Exception
    {
        Connection conn = FactorConnection.apply();
        Statement comm = null;
        try
        {
            comm = conn.createStatement();
            return comm.executeUpdate(commandText);
        }
        finally
        {
            if (comm != null)
                comm.close();
            DbContext.closeConnection(conn);
        }
    }

    public <T> Iterable<T> ExecuteStoreQuery(String commandText,
            @SuppressWarnings("rawtypes") Class outputClass,
            Object... parameters) throws Exception
    {
        throw new Exception("BeanUtils removed");
    }

    public <T> void ExecuteStoreQuery(String commandText, Delegate.Action1<T> syncAction,
            @SuppressWarnings("rawtypes") Class outputClass,
            Object... parameters) throws Exception
    {
        throw new Exception("BeanUtils removed");
    }

    /**
     * Runs commandText with no INIT or FINAL block, logs it at debug level, and passes column 1 of
     * each row as a string; rows "x" then "y" give syncAction("x") then syncAction("y").
     * requestItem must be non-null because the main command reads SharedStatus.
     */
    public void ExecuteStoreQueryAsString(RequestItem requestItem, String commandText,
            Delegate.Action1<String> syncAction,
            Delegate.Action finalizeAction)
            throws Exception
    {
        ExecuteStoreQueryAsResultSet(requestItem, commandText,
                null,null,new Delegate.Action1<String>() {
                    @Override
                    public void apply(String commandText) throws Exception {
                        LogUtil.getLogger(). debug(commandText);
                    }
                }, new Delegate.Action1<ResultSet>()
                {
                    @Override
                    public void apply(ResultSet rs) throws Exception
                    {
                        // JDBC columns are 1-based, so this is the first column; a SQL NULL
                        // arrives as null.
                        syncAction.apply(rs.getString(1));
                    }
                }, finalizeAction);

    }

    /**
     * requestItem is read whenever INIT has statements or commandText is non-null, so it must then
     * be non-null; syncAction is needed as soon as the query yields a row, while outputCommand and
     * finalizeAction may be null.
     */
    public void ExecuteStoreQueryAsResultSet(
            final RequestItem requestItem, final String commandText,
            String commandTemplateINIT,
            String commandTemplateFINAL,

            Delegate.Action1<String> outputCommand,
            Delegate.Action1<ResultSet> syncAction,
            Delegate.Action finalizeAction)
            throws Exception
    {

        // The no-op fallback lets outputCommandFinal be called unconditionally; it receives each
        // statement's text just before that statement runs.
        final Delegate.Action1<String> outputCommandFinal = (outputCommand == null ? new Delegate.Action1<String>()
        {
            @Override
            public void apply(String commandText) throws Exception
            {
            }
        } : outputCommand);

        // Taken before the try, so a factory failure skips finalizeAction; INIT, the query and
        // FINAL share this connection and therefore its session state.
        final Connection conn = FactorConnection.apply();

        // runs each marker-separated statement of a block; comment-only single-line entries are skipped
        Delegate.Action2<String, Boolean> executeAsCallable = new Delegate.Action2<String, Boolean>()
        {
            @Override
            public void apply(String commandBlock, Boolean stopWhenInterrupted) throws Exception
            {
                if (commandBlock == null || commandBlock.length() == 0)
                    return;

                // Example: "A/-----DO_NOT_DELETE -- x" splits into "A" and " -- x"; after
                // trimming, "A" runs and "-- x" is skipped. String.split drops trailing empty
                // pieces.
                for (String statement : commandBlock.split("/-----DO_NOT_DELETE"))
                {
                    // Checked before each statement, so statements already run stay run and only
                    // the rest of the block is skipped.
                    if (stopWhenInterrupted && requestItem.SharedStatus < 0)
                    {
                        LogUtil.getLogger().debug("stopping any commands as interrupt");
                        break;
                    }
                    if (statement == null)
                        continue;
                    statement = statement.trim();

                    // An entry that starts with -- is skipped only when it is a single line; with
                    // \r or \n line ends the SQL after the comment runs.
                    if (statement.length() == 0 || (statement.startsWith("--") && !statement.contains("\r") && !statement.contains("\n")))
                        continue;

                    outputCommandFinal.apply(statement);
                    try
                    {
                        final CallableStatement callableStatement = conn.prepareCall(statement);

                        // Only execute() goes through ObjectAccessor.RetryAction; prepareCall
                        // above runs once per statement.
                        ObjectAccessor.RetryAction(new Delegate.Action()
                        {
                            @Override
                            public void apply() throws Exception
                            {
                                callableStatement.execute();
                            }
                        });
                        callableStatement.close();

                    }
                    catch (Exception ex)
                    {
                        // Rethrowing ends the block at the failing statement, so later statements
                        // in it never run; the outer finally still closes the connection.
                        LogUtil.getLogger().error("SQL execute error.\r\n" + statement, ex);
                        throw ex;
                    }
                }
            }
        };

        try
        {
            Statement comm;
            ResultSet rs;

            // Interrupt checks are on, so a request already interrupted runs none of its INIT
            // statements.
            executeAsCallable.apply(commandTemplateINIT, true);

            if (commandText != null)
            {
                if (requestItem.SharedStatus < 0)
                {
                    LogUtil.getLogger().debug("stopping rows command as interrupt");
                }
                else
                {
                    outputCommandFinal.apply(commandText);

                    comm = conn.createStatement();

                    // Anonymous classes may capture only effectively final locals, so the query
                    // result is passed out through this holder's Value field.
                    final Changeable rsPointer = new Changeable();
                    try
                    {
                        final Statement finalComm = comm;
                        ObjectAccessor.RetryAction(new Delegate.Action()
                        {
                            @Override
                            public void apply() throws Exception
                            {
                                rsPointer.Value = finalComm.executeQuery(commandText);
                            }
                        });
                    }
                    catch (Exception ex)
                    {
                        // Only the command text is logged before rethrowing; the finally block
                        // then closes the connection and calls finalizeAction.
                        LogUtil.getLogger().error(commandText);
                        throw ex;
                    }
                    rs = (ResultSet) rsPointer.Value;

                    // Rows are handed over on the live cursor one at a time, so syncAction should
                    // read the current row and not advance or close rs.
                    while (rs.next())
                    {
                        // The check happens before each row is handed over, so after an interrupt
                        // no further rows reach syncAction.
                        if (requestItem.SharedStatus < 0)
                        {
                            LogUtil.getLogger().debug("stopping any rows as interrupt");
                            break;
                        }

                        syncAction.apply(rs);
                    }
                    rs.close();
                    comm.close();
                }

            }

            // Interrupt checks are off here, so FINAL still runs after an interrupt stopped INIT
            // or the query; it does not run if anything above threw.
            executeAsCallable.apply(commandTemplateFINAL, false);

        }

        finally
        {
            // closeConnection prints close errors without throwing, so finalizeAction runs after
            // the close on both normal and exceptional exits.
            DbContext.closeConnection(conn);
            if (finalizeAction != null)
                finalizeAction.apply();
        }

    }

    /**
     * Same flow as ExecuteStoreQueryAsResultSet, except the main command uses executeUpdate and
     * syncAction gets its single count; with no row loop, the interrupt is checked only before the
     * command.
     */
    public void ExecuteStoreUpdateAsResultSet(
            final RequestItem requestItem, final String commandText,
            String commandTemplateINIT,
            String commandTemplateFINAL,

            Delegate.Action1<String> outputCommand,
            Delegate.Action1<Integer> syncAction,
            Delegate.Action finalizeAction)
            throws Exception
    {

        final Delegate.Action1<String> outputCommandFinal = (outputCommand == null ? new Delegate.Action1<String>()
        {
            @Override
            public void apply(String commandText) throws Exception
            {
            }
        } : outputCommand);

        final Connection conn = FactorConnection.apply();

        // runs each marker-separated statement of a block; comment-only single-line entries are skipped
        Delegate.Action2<String, Boolean> executeAsCallable = new Delegate.Action2<String, Boolean>()
        {
            @Override
            public void apply(String commandBlock, Boolean stopWhenInterrupted) throws Exception
            {
                if (commandBlock == null || commandBlock.length() == 0)
                    return;

                // Example: "DELETE A/-----DO_NOT_DELETE/-----DO_NOT_DELETE UPDATE B" yields
                // "DELETE A", an empty piece that is skipped, and " UPDATE B".
                for (String statement : commandBlock.split("/-----DO_NOT_DELETE"))
                {
                    if (stopWhenInterrupted && requestItem.SharedStatus < 0)
                    {
                        LogUtil.getLogger().debug("stopping any commands as interrupt");
                        break;
                    }
                    if (statement == null)
                        continue;
                    statement = statement.trim();

                    if (statement.length() == 0 || (statement.startsWith("--") && !statement.contains("\r") && !statement.contains("\n")))
                        continue;

                    outputCommandFinal.apply(statement);
                    try
                    {
                        final CallableStatement callableStatement = conn.prepareCall(statement);

                        ObjectAccessor.RetryAction(new Delegate.Action()
                        {
                            @Override
                            public void apply() throws Exception
                            {
                                callableStatement.execute();
                            }
                        });
                        callableStatement.close();

                    }
                    catch (Exception ex)
                    {
                        // For FINAL, a failure here means the later cleanup statements do not run.
                        LogUtil.getLogger().error("SQL execute error.\r\n" + statement, ex);
                        throw ex;
                    }
                }
            }
        };

        try
        {
            Statement comm;
            Integer updateCount;

            executeAsCallable.apply(commandTemplateINIT, true);

            if (commandText != null)
            {
                if (requestItem.SharedStatus < 0)
                {
                    LogUtil.getLogger().debug("stopping rows command as interrupt");
                }
                else
                {
                    outputCommandFinal.apply(commandText);

                    comm = conn.createStatement();

                    // The int from executeUpdate is stored boxed in Value and cast back to Integer
                    // below.
                    final Changeable updateCountPointer = new Changeable();
                    try
                    {
                        final Statement finalComm = comm;
                        ObjectAccessor.RetryAction(new Delegate.Action()
                        {
                            @Override
                            public void apply() throws Exception
                            {
                                updateCountPointer.Value = finalComm.executeUpdate(commandText);
                            }
                        });
                    }
                    catch (Exception ex)
                    {
                        LogUtil.getLogger().error(commandText);
                        throw ex;
                    }
                    updateCount = (Integer) updateCountPointer.Value;

                    // Called once per run, for example with 3 when three rows changed; it is not
                    // called when commandText is null or the request was already interrupted.
                    syncAction.apply(updateCount);
                    comm.close();
                }

            }

            executeAsCallable.apply(commandTemplateFINAL, false);

        }

        finally
        {
            DbContext.closeConnection(conn);
            if (finalizeAction != null)
                finalizeAction.apply();
        }

    }

    public <T> void ExecuteStoreQueryAsStringWithHibernate(
            String commandText,
            Delegate.Action1<T> syncAction,
            @SuppressWarnings("rawtypes") Class outputClass,
            Object... parameters) throws Exception
    {
        throw new Exception("Hibernate removed");
    }

}
