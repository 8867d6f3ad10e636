-- Tables that the engine itself writes, in the database that the catalogue source connection points at.
-- UX_REQUEST (Instructions KEYTableNameREQUEST): one status row per queued storage command (Request.saveSnapshot2DB).
CREATE TABLE [dbo].[UX_REQUEST] ([ID] NVARCHAR(64) PRIMARY KEY, [COMMAND] NVARCHAR(4000), [COMMAND_ORDER] INT,
  [MESSAGE] NVARCHAR(255), [STATUS] NVARCHAR(16), [STATUS_TIME] DATETIME);
