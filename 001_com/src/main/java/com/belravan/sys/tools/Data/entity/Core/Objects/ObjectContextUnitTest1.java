/*
 * Static test method with no test annotations: it builds a DbContext from a JSON connection
 * string, which opens one connection at once, then truncates a table through ExecuteStoreCommand.
 */
package com.belravan.sys.tools.Data.entity.Core.Objects;

import com.belravan.sys.tools.Data.entity.DbContext;

public class ObjectContextUnitTest1
{

    public static void Test_ExecuteStoreCommand() throws Exception
    {
        DbContext objCtx = new DbContext(
                "{\"URL\":\"jdbc:sqlserver://localhost;databaseName=DomainizeSearchUnitTest1;integratedSecurity=true;\"}",
                true);

        objCtx.getObjectContext().ExecuteStoreCommand("TRUNCATE TABLE[test_table_01]");

    }

}
