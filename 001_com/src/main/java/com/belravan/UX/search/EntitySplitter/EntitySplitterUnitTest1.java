/*
 * Runs SplitLogger end to end against a local SQL Server test database. The four log tables are
 * truncated and the truncation saved, two clusters are split, and the changes are saved. The
 * context is disposed even when a step fails.
 */
package com.belravan.UX.search.EntitySplitter;

import com.belravan.UX.search.EntityTerm.TermDbContext;
import com.belravan.UX.search.config.DTO.SourceConfig;
import com.belravan.UX.search.config.DTO.SymbolConfig;
import com.belravan.UX.search.config.DTO.TransferConfig;
import com.belravan.sys.tools.Data.entity.Core.Objects.ObjectContext;
import com.belravan.sys.tools.Delegate;

import java.util.ArrayList;

public class EntitySplitterUnitTest1
{
	public static void Test_SplitLogger_Baseline() throws Exception
	{
		//1st init
		final Delegate.Func<TermDbContext> factorTermDbContext = new Delegate.Func<TermDbContext>() { public TermDbContext apply() throws Exception{ return new TermDbContext ( "{\"URL\":\"jdbc:sqlserver://localhost;databaseName=DomainizeSearchUnitTest1;integratedSecurity=true;\"}" ); } };
		// This one context is shared with the splitter, and the same factory is passed on for any
		// further contexts it needs.
		final TermDbContext uniqueTermDbContext = factorTermDbContext.apply();
		try
		{
			// A single switch drives the logging flags; every entry and source flag follows it
			// except IsLogTagsSource, which both clusters set to false.
			boolean isLogAll = true;

			//DbContext 共享 ObjCtx
			ObjectContext objCtx = uniqueTermDbContext.getObjectContext();
			
			//DB 清空
			EntitySplitter.TruncateLogger(objCtx);
			// Saves the truncation before splitting begins.
			uniqueTermDbContext.SaveChanges();

			//test
			EntitySplitter.SplitLogger(new SymbolConfig() {},
						new SourceConfig() { { this.Clusters = new ArrayList<TransferConfig>(){{
							
							//配置1 
							//这个 MODEL 与 MODEL_ID 相同，出现了 JOINT。这些字不拆分，保留，但计数 -1 
							this.add(new TransferConfig(){{
								this.SourceName = "[DISC_CPUS_MODEL]";
								// Each source query returns Symbol, CountTag and JointTag columns;
								// "top 1" limits the run to one row per cluster, and here JointTag
								// joins three ids with commas.
								this.SrcSelectCommand = "SELECT top 1 [MODEL] as Symbol, '' as CountTag, CAST([CPU_ID] as NVARCHAR(64))+','+CAST([INVENTORY_ID] as NVARCHAR(64))+','+CAST([TASK_ID] as NVARCHAR(64)) as JointTag from [BDNA_PUBLISH].[dbo].[DISC_CPUS] where [MODEL] is not null";
								
								this.IsLogWordEntry = isLogAll;
								this.IsLogWordSource = isLogAll;
								
								this.IsLogTermEntry = isLogAll;
								this.IsLogTermSource = isLogAll;
								
								this.IsLogTagsEntry = isLogAll;
								this.IsLogTagsSource = false;
								
								this.IsLogCountEntry = isLogAll;
								this.IsLogCountSource = isLogAll;
							}});
							
							//配置2 
							//标准字符
							this.add(new TransferConfig(){{
								this.SourceName = "[DISC_NICS_NAME]";
								// Same column shape, with an empty CountTag and a single id as the
								// JointTag.
								this.SrcSelectCommand = "SELECT top 1 [NIC_NAME] as Symbol, '' as CountTag, CAST([NIC_ID] as NVARCHAR(64)) as JointTag from [BDNA_PUBLISH].[dbo].[DISC_NICS] where [NIC_NAME] is not null";
								
								this.IsLogWordEntry = isLogAll;
								this.IsLogWordSource = isLogAll;
								
								this.IsLogTermEntry = isLogAll;
								this.IsLogTermSource = isLogAll;
								
								this.IsLogTagsEntry = isLogAll;
								this.IsLogTagsSource = false;
								
								this.IsLogCountEntry = isLogAll;
								this.IsLogCountSource = isLogAll;
							}});
						}}; } }, 
						
						
						uniqueTermDbContext, 
						factorTermDbContext, 
						false);
			// Persists what the passes added to the shared context; the false argument above turns
			// isCheckFromContext off.
			uniqueTermDbContext.SaveChanges();
		}
		finally
		{
			// Disposal sits in finally so the context is released even when truncation or
			// splitting throws.
			uniqueTermDbContext.Dispose();
		}
	}
}
