/*
 * Static test drivers that set up a SQL Server term database and a local Elasticsearch index, then
 * run the splitter and search entry points against catalogue tables. Most tests follow the same
 * order. They build the Elasticsearch URLs, make a TermDbContext through a factory, call
 * TruncateLogger and then SaveChanges, hand the source clusters to SplitLogger or
 * ElasticPutNewIndex, and call Dispose in a finally block. The search tests instead build a JSON
 * query body inside a Delegate.Func and pass Changeable holders that FilterByIfWhat and FindIfWhat
 * fill. The methods share no static state, so each one can run alone or be called repeatedly by
 * the _2X drivers.
 */
package com.belravan.UX.search.BDNA.PUBLISH;

import com.belravan.UX.search.ElasticSearchSplitter;
import com.belravan.UX.search.EntitySplitter.EntitySplitter;
import com.belravan.UX.search.EntitySplitter.EntitySplitterContext;
import com.belravan.UX.search.EntityTerm.TermDbContext;
import com.belravan.UX.search.config.DTO.ElasticAPIUrls;
import com.belravan.UX.search.config.DTO.ServiceConfig;
import com.belravan.UX.search.config.DTO.SourceConfig;
import com.belravan.UX.search.config.DTO.SymbolConfig;
import com.belravan.UX.search.config.DTO.TransferConfig;
import com.belravan.sys.tools.Data.entity.Core.Objects.ObjectContext;
import com.belravan.sys.tools.Delegate;
import com.belravan.sys.tools.JREHelper.Changeable;
import com.belravan.sys.tools.StringHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Every member is a public static test method that takes no arguments and lets any exception
 * propagate to its caller; state lives only in locals, so one test's context and configs never
 * reach another.
 */
public class BDNAPUBLISHSplitterUnitTest1 {
	/**
	 * Runs the full indexing path over ten catalogue clusters. It calls ElasticDeleteExistingIndex
	 * with the URLs, opens a context, runs TruncateLogger and SaveChanges, then
	 * ElasticPutNewIndex, then SaveChanges again when isLogAll holds.
	 */
	public static void Test_ElasticSearchPutIndex_Baseline()throws Exception
	{
		// The double-brace form makes an anonymous ElasticAPIUrls subclass whose instance
		// initializer assigns the fields. The variable must be final because the anonymous
		// ServiceConfig initializer further down reads it.
		final ElasticAPIUrls _ElasticAPIUrls = new ElasticAPIUrls(){{
			ServiceRule                 = "http://localhost:9200/";
			DefaultPutRule              = "http://localhost:9200/bdnapublishsplitter/unittest1/";
			DefaultGetRule              = "http://localhost:9200/bdnapublishsplitter/unittest1/_search?size=20";
		}};
		// This runs before any database context exists and outside the try block, so if it throws
		// there is nothing to dispose and the test ends at once.
		ElasticSearchSplitter.ElasticDeleteExistingIndex(_ElasticAPIUrls);

        // Each apply call builds a new TermDbContext from a JSON string holding a SQL Server JDBC
        // URL; integratedSecurity=true tells that driver to use the Windows login instead of a
        // user and password.
        Delegate.Func<TermDbContext>  
        factorTermDbContext = new Delegate.Func<TermDbContext>(){
        	public TermDbContext apply() throws Exception{return new TermDbContext("{\"URL\":\"jdbc:sqlserver://localhost;databaseName=BDNAPUBLISHSplitterUnitTest1;integratedSecurity=true;\"}");}
        };
        // The first context is created outside the try block: if the factory throws here, the
        // finally never runs and Dispose is not called on a half-built object.
        final TermDbContext uniqueTermDbContext=factorTermDbContext.apply();
        // The inner braces form a plain nested block inside the try; they add a scope and nothing
        // else.
        try{{

        	// Declared final because every anonymous TransferConfig initializer below reads it.
        	// One switch drives seven of the eight log flags per cluster, while IsLogTagsSource is
        	// set to false on its own.
        	final Boolean isLogAll=true;

			ObjectContext objCtx=uniqueTermDbContext.getObjectContext();

			// TruncateLogger works on the ObjectContext, and SaveChanges is then called on the
			// TermDbContext that owns it. This pair comes before any splitting or indexing in
			// every test that opens a database context.
			EntitySplitter.TruncateLogger(objCtx);
        	uniqueTermDbContext.SaveChanges();
        	
			if(!isLogAll){
				objCtx=uniqueTermDbContext.getObjectContext();
				objCtx.ExecuteStoreCommand("SELECT top 1 [MODEL], from [BDNA_PUBLISH].[dbo].[DISC_CPUS]");
			}

			// ElasticPutNewIndex receives the ServiceConfig, the open context and the factory that
			// built it. Both are passed, so the callee has the shared context and also a way to
			// build more contexts with the same connection JSON.
			ElasticSearchSplitter.ElasticPutNewIndex(
			new ServiceConfig(){{
				ElasticAPIUrls              = _ElasticAPIUrls;
				SourceConfig                = new SourceConfig(){{
					// Ten TransferConfig entries, in list order. Each one pairs a bracketed
					// SourceName with a SELECT that must yield a Symbol column and a JointTag
					// column.
					Clusters                = new ArrayList<TransferConfig>(){{
                add(new TransferConfig(){{
					SourceName=                 "[CAT_MANUFACTURER]";
					// Symbol is the readable text column, and JointTag is the row id cast to
					// NVARCHAR(64), so every source hands back two string columns. For example, a
					// manufacturer row with id 42 yields JointTag '42'. Rows whose text is null
					// are dropped by the WHERE clause.
					SrcSelectCommand =          "SELECT [MANUFACTURER] as Symbol, CAST([CAT_MANUFACTURER_ID] as NVARCHAR(64)) as JointTag from [BDNA_PUBLISH].[dbo].[CAT_MANUFACTURER] where [MANUFACTURER] is not null";
					IsLogWordEntry=             isLogAll;
					IsLogWordSource=            isLogAll;
					IsLogTermEntry=             isLogAll;
					IsLogTermSource=            isLogAll;
					IsLogTagsEntry=             isLogAll;
					// Unlike the other seven flags, this one is fixed at false in every cluster of
					// this test, whatever isLogAll holds.
					IsLogTagsSource=            false;
					IsLogCountEntry=            isLogAll;
					IsLogCountSource=           isLogAll;
				}});
                add(new TransferConfig(){{
					SourceName=                 "[CAT_SW_PRODUCT]";
					SrcSelectCommand =          " SELECT [SOFTWARE] as Symbol, CAST([CAT_SW_PRODUCT_ID] as NVARCHAR(64)) as JointTag from [BDNA_PUBLISH].[dbo].[CAT_SW_PRODUCT] where [SOFTWARE] is not null";
					IsLogWordEntry=             isLogAll;
					IsLogWordSource=            isLogAll;
					IsLogTermEntry=             isLogAll;
					IsLogTermSource=            isLogAll;
					IsLogTagsEntry=             isLogAll;
					IsLogTagsSource=            false;
					IsLogCountEntry=            isLogAll;
					IsLogCountSource=           isLogAll;
				}});
                add(new TransferConfig(){{
					SourceName=                 "[CAT_SW_EDITION]";
					SrcSelectCommand =          "SELECT [EDITION] as Symbol, CAST([CAT_SW_EDITION_ID] as NVARCHAR(64)) as JointTag from [BDNA_PUBLISH].[dbo].[CAT_SW_EDITION] where [EDITION] is not null";
					IsLogWordEntry=             isLogAll;
					IsLogWordSource=            isLogAll;
					IsLogTermEntry=             isLogAll;
					IsLogTermSource=            isLogAll;
					IsLogTagsEntry=             isLogAll;
					IsLogTagsSource=            false;
					IsLogCountEntry=            isLogAll;
					IsLogCountSource=           isLogAll;
				}});
                add(new TransferConfig(){{
					SourceName=                 "[CAT_SW_VERSION]";
					SrcSelectCommand =          "SELECT [VERSION] as Symbol, CAST([CAT_SW_VERSION_ID] as NVARCHAR(64)) as JointTag from [BDNA_PUBLISH].[dbo].[CAT_SW_VERSION] where [VERSION] is not null";
					IsLogWordEntry=             isLogAll;
					IsLogWordSource=            isLogAll;
					IsLogTermEntry=             isLogAll;
					IsLogTermSource=            isLogAll;
					IsLogTagsEntry=             isLogAll;
					IsLogTagsSource=            false;
					IsLogCountEntry=            isLogAll;
					IsLogCountSource=           isLogAll;
				}});
                add(new TransferConfig(){{
					SourceName=                 "[CAT_SW_RELEASE]";
					SrcSelectCommand =          "SELECT [RELEASE] as Symbol, CAST([CAT_SW_RELEASE_ID] as NVARCHAR(64)) as JointTag from [BDNA_PUBLISH].[dbo].[CAT_SW_RELEASE] where [RELEASE] is not null";
					IsLogWordEntry=             isLogAll;
					IsLogWordSource=            isLogAll;
					IsLogTermEntry=             isLogAll;
					IsLogTermSource=            isLogAll;
					IsLogTagsEntry=             isLogAll;
					IsLogTagsSource=            false;
					IsLogCountEntry=            isLogAll;
					IsLogCountSource=           isLogAll;
				}});
                add(new TransferConfig(){{
					SourceName=                 "[CAT_SW_SUITE]";
					SrcSelectCommand =          "SELECT [SUITE] as Symbol, CAST([CAT_SW_SUITE_ID] as NVARCHAR(64)) as JointTag from [BDNA_PUBLISH].[dbo].[CAT_SW_SUITE] where [SUITE] is not null";
					IsLogWordEntry=             isLogAll;
					IsLogWordSource=            isLogAll;
					IsLogTermEntry=             isLogAll;
					IsLogTermSource=            isLogAll;
					IsLogTagsEntry=             isLogAll;
					IsLogTagsSource=            false;
					IsLogCountEntry=            isLogAll;
					IsLogCountSource=           isLogAll;
				}});
                add(new TransferConfig(){{
					SourceName=                 "[CAT_HW_PRODUCT]";
					SrcSelectCommand =          "SELECT [PRODUCT] as Symbol, CAST([CAT_HW_PRODUCT_ID] as NVARCHAR(64)) as JointTag from [BDNA_PUBLISH].[dbo].[CAT_HW_PRODUCT] where [PRODUCT] is not null";
					IsLogWordEntry=             isLogAll;
					IsLogWordSource=            isLogAll;
					IsLogTermEntry=             isLogAll;
					IsLogTermSource=            isLogAll;
					IsLogTagsEntry=             isLogAll;
					IsLogTagsSource=            false;
					IsLogCountEntry=            isLogAll;
					IsLogCountSource=           isLogAll;
				}});
                add(new TransferConfig(){{
					SourceName=                 "[CAT_HW_MODEL]";
					// Both this cluster and the next select a column named MODEL, each from a
					// different table. The two rows stay apart only through their SourceName
					// values.
					SrcSelectCommand =          "SELECT [MODEL] as Symbol, CAST([CAT_HW_MODEL_ID] as NVARCHAR(64)) as JointTag from [BDNA_PUBLISH].[dbo].[CAT_HW_MODEL] where [MODEL] is not null";
					IsLogWordEntry=             isLogAll;
					IsLogWordSource=            isLogAll;
					IsLogTermEntry=             isLogAll;
					IsLogTermSource=            isLogAll;
					IsLogTagsEntry=             isLogAll;
					IsLogTagsSource=            false;
					IsLogCountEntry=            isLogAll;
					IsLogCountSource=           isLogAll;
				}});
                add(new TransferConfig(){{
					SourceName=                 "[CAT_CPU_MODEL]";
					SrcSelectCommand =          "SELECT [MODEL] as Symbol, CAST([CAT_CPU_MODEL_ID] as NVARCHAR(64)) as JointTag from [BDNA_PUBLISH].[dbo].[CAT_CPU_MODEL] where [MODEL] is not null";
					IsLogWordEntry=             isLogAll;
					IsLogWordSource=            isLogAll;
					IsLogTermEntry=             isLogAll;
					IsLogTermSource=            isLogAll;
					IsLogTagsEntry=             isLogAll;
					IsLogTagsSource=            false;
					IsLogCountEntry=            isLogAll;
					IsLogCountSource=           isLogAll;
				}});
                add(new TransferConfig(){{
					SourceName=                 "[CAT_TAXONOMY2012]";
					SrcSelectCommand =          "SELECT [TAXONOMY2012] as Symbol, CAST([CAT_TAXONOMY2012_ID] as NVARCHAR(64)) as JointTag from [BDNA_PUBLISH].[dbo].[CAT_TAXONOMY2012] where [TAXONOMY2012] is not null";
					IsLogWordEntry=             isLogAll;
					IsLogWordSource=            isLogAll;
					IsLogTermEntry=             isLogAll;
					IsLogTermSource=            isLogAll;
					IsLogTagsEntry=             isLogAll;
					IsLogTagsSource=            false;
					IsLogCountEntry=            isLogAll;
					IsLogCountSource=           isLogAll;
				}});
			}};
				}};
				}},
				uniqueTermDbContext,
				factorTermDbContext);

			// The second SaveChanges follows the indexing call and is guarded by the same switch
			// that turns the log flags on.
			if(isLogAll)
				uniqueTermDbContext.SaveChanges();

        }}finally{uniqueTermDbContext.Dispose();}
	}

	/**
	 * Calls SplitLogger directly with two clusters and makes no Elasticsearch call. It builds the
	 * same context lifecycle as the indexing test and calls SaveChanges once after the split.
	 */
	public static void Test_SplitLogger_PerfCounter_Baseline()throws Exception
	{
		final ElasticAPIUrls _ElasticAPIUrls = new ElasticAPIUrls(){{
			ServiceRule                 = "http://localhost:9200/";
			DefaultPutRule              = "http://localhost:9200/bdnapublishsplitter/unittest1/";
			DefaultGetRule              = "http://localhost:9200/bdnapublishsplitter/unittest1/_search?size=20";
		}};

        Delegate.Func<TermDbContext>  
        factorTermDbContext = new Delegate.Func<TermDbContext>(){
        	public TermDbContext apply() throws Exception{return new TermDbContext("{\"URL\":\"jdbc:sqlserver://localhost;databaseName=BDNAPUBLISHSplitterUnitTest1;integratedSecurity=true;\"}");}
        };
        final TermDbContext  uniqueTermDbContext=factorTermDbContext.apply();
        try{{
        	
        	final boolean  isLogAll = true;

			ObjectContext objCtx=uniqueTermDbContext.getObjectContext();

			EntitySplitter.TruncateLogger(objCtx);
        	uniqueTermDbContext.SaveChanges();
        	
			// Arguments in order: an empty SymbolConfig, a SourceConfig holding two clusters, the
			// shared context, its factory, and a trailing false that every SplitLogger call in
			// this class passes.
			EntitySplitter.SplitLogger( 
			new SymbolConfig(){{ }},
			new SourceConfig(){{
				Clusters                = new ArrayList<TransferConfig>(){{
                add(new TransferConfig(){{
					SourceName=                 "[CAT_MANUFACTURER]";
					SrcSelectCommand =          "SELECT [MANUFACTURER] as Symbol, CAST([CAT_MANUFACTURER_ID] as NVARCHAR(64)) as JointTag from [BDNA_PUBLISH].[dbo].[CAT_MANUFACTURER] where [MANUFACTURER] is not null";
					// Flags are literals here rather than isLogAll, but they match the pattern of
					// the first test: all true except IsLogTagsSource.
					IsLogWordEntry=             true;
					IsLogWordSource=            true;
					IsLogTermEntry=             true;
					IsLogTermSource=            true;
					IsLogTagsEntry=             true;
					IsLogTagsSource=            false;
					IsLogCountEntry=            true;
					IsLogCountSource=           true;
				}});
                add(new TransferConfig(){{
					SourceName=                 "[CAT_SW_PRODUCT]";
					SrcSelectCommand =          "SELECT [SOFTWARE] as Symbol, CAST([CAT_SW_PRODUCT_ID] as NVARCHAR(64)) as JointTag from [BDNA_PUBLISH].[dbo].[CAT_SW_PRODUCT] where [SOFTWARE] is not null";
					IsLogWordEntry=             true;
					IsLogWordSource=            true;
					IsLogTermEntry=             true;
					IsLogTermSource=            true;
					IsLogTagsEntry=             true;
					IsLogTagsSource=            false;
					IsLogCountEntry=            true;
					IsLogCountSource=           true;
				}});
				}};
				}},

			uniqueTermDbContext,
			factorTermDbContext,false);

        	// SaveChanges runs once, after SplitLogger has returned.
        	uniqueTermDbContext.SaveChanges();

        }}finally{uniqueTermDbContext.Dispose();}
	}

	/**
	 * The same two clusters as the baseline, with all eight flags false, including
	 * IsLogTagsSource. No SaveChanges follows SplitLogger, so the only save in this test is the
	 * one after TruncateLogger.
	 */
	public static void Test_SplitLogger_PerfCounter_LogOff()throws Exception
	{
		final ElasticAPIUrls _ElasticAPIUrls = new ElasticAPIUrls(){{
			ServiceRule                 = "http://localhost:9200/";
			DefaultPutRule              = "http://localhost:9200/bdnapublishsplitter/unittest1/";
			DefaultGetRule              = "http://localhost:9200/bdnapublishsplitter/unittest1/_search?size=20";
		}};

        Delegate.Func<TermDbContext>  
        factorTermDbContext = new Delegate.Func<TermDbContext>(){
        	public TermDbContext apply() throws Exception{return new TermDbContext("{\"URL\":\"jdbc:sqlserver://localhost;databaseName=BDNAPUBLISHSplitterUnitTest1;integratedSecurity=true;\"}");}
        };
        final TermDbContext  uniqueTermDbContext=factorTermDbContext.apply();
        try{{
        	
        	final boolean  isLogAll = false;

			ObjectContext objCtx=uniqueTermDbContext.getObjectContext();

			EntitySplitter.TruncateLogger(objCtx);
        	uniqueTermDbContext.SaveChanges();
        	
			// The ObjectContext is fetched again after SaveChanges and used to run a single-row
			// SELECT against DISC_CPUS before splitting. The statement's result is not read here.
			objCtx=uniqueTermDbContext.getObjectContext();
			objCtx.ExecuteStoreCommand("SELECT top 1 [MODEL] from [BDNA_PUBLISH].[dbo].[DISC_CPUS]");

			EntitySplitter.SplitLogger( 
			new SymbolConfig(){{ }},
			new SourceConfig(){{
				Clusters                = new ArrayList<TransferConfig>(){{
                add(new TransferConfig(){{
					SourceName=                 "[CAT_MANUFACTURER]";
					SrcSelectCommand =          "SELECT [MANUFACTURER] as Symbol, CAST([CAT_MANUFACTURER_ID] as NVARCHAR(64)) as JointTag from [BDNA_PUBLISH].[dbo].[CAT_MANUFACTURER] where [MANUFACTURER] is not null";
					IsLogWordEntry=             isLogAll;
					IsLogWordSource=            isLogAll;
					IsLogTermEntry=             isLogAll;
					IsLogTermSource=            isLogAll;
					IsLogTagsEntry=             isLogAll;
					// This is the only test where IsLogTagsSource follows the switch; because
					// isLogAll is false, it ends up false as in the other tests.
					IsLogTagsSource=            isLogAll;
					IsLogCountEntry=            isLogAll;
					IsLogCountSource=           isLogAll;
				}});
                add(new TransferConfig(){{
					SourceName=                 "[CAT_SW_PRODUCT]";
					SrcSelectCommand =          "SELECT [SOFTWARE] as Symbol, CAST([CAT_SW_PRODUCT_ID] as NVARCHAR(64)) as JointTag from [BDNA_PUBLISH].[dbo].[CAT_SW_PRODUCT] where [SOFTWARE] is not null";
					IsLogWordEntry=             isLogAll;
					IsLogWordSource=            isLogAll;
					IsLogTermEntry=             isLogAll;
					IsLogTermSource=            isLogAll;
					IsLogTagsEntry=             isLogAll;
					IsLogTagsSource=            isLogAll;
					IsLogCountEntry=            isLogAll;
					IsLogCountSource=           isLogAll;
				}});
				}};
				}},

			uniqueTermDbContext,
			factorTermDbContext,false);

        }}finally{uniqueTermDbContext.Dispose();}
	}

	/**
	 * Keeps the three Source flags that isLogAll sets (Word, Term and Count) and turns off all
	 * five Entry flags, so that this run can be compared with the baseline, where the Entry flags
	 * are on.
	 */
	public static void Test_SplitLogger_PerfCounter_EntityItemAddOff()throws Exception
	{
		final ElasticAPIUrls _ElasticAPIUrls = new ElasticAPIUrls(){{
			ServiceRule                 = "http://localhost:9200/";
			DefaultPutRule              = "http://localhost:9200/bdnapublishsplitter/unittest1/";
			DefaultGetRule              = "http://localhost:9200/bdnapublishsplitter/unittest1/_search?size=20";
		}};

        Delegate.Func<TermDbContext>  
        factorTermDbContext = new Delegate.Func<TermDbContext>(){
        	public TermDbContext apply() throws Exception{return new TermDbContext("{\"URL\":\"jdbc:sqlserver://localhost;databaseName=BDNAPUBLISHSplitterUnitTest1;integratedSecurity=true;\"}");}
        };
        final TermDbContext  uniqueTermDbContext=factorTermDbContext.apply();
        try{{
        	
        	final boolean  isLogAll = true;

			ObjectContext objCtx=uniqueTermDbContext.getObjectContext();

			EntitySplitter.TruncateLogger(objCtx);
        	uniqueTermDbContext.SaveChanges();
        	
			EntitySplitter.SplitLogger( 
			new SymbolConfig(){{ }},
			new SourceConfig(){{
				Clusters                = new ArrayList<TransferConfig>(){{
                add(new TransferConfig(){{
					SourceName=                 "[CAT_MANUFACTURER]";
					SrcSelectCommand =          "SELECT [MANUFACTURER] as Symbol, CAST([CAT_MANUFACTURER_ID] as NVARCHAR(64)) as JointTag from [BDNA_PUBLISH].[dbo].[CAT_MANUFACTURER] where [MANUFACTURER] is not null";
					// Pattern per cluster: WordEntry, TermEntry, TagsEntry and CountEntry are
					// false, while WordSource, TermSource and CountSource take isLogAll.
					// TagsSource stays false as in the baseline.
					IsLogWordEntry=             false;
					IsLogWordSource=            isLogAll;
					IsLogTermEntry=             false;
					IsLogTermSource=            isLogAll;
					IsLogTagsEntry=             false;
					IsLogTagsSource=            false;
					IsLogCountEntry=            false;
					IsLogCountSource=           isLogAll;
				}});
                add(new TransferConfig(){{
					SourceName=                 "[CAT_SW_PRODUCT]";
					SrcSelectCommand =          "SELECT [SOFTWARE] as Symbol, CAST([CAT_SW_PRODUCT_ID] as NVARCHAR(64)) as JointTag from [BDNA_PUBLISH].[dbo].[CAT_SW_PRODUCT] where [SOFTWARE] is not null";
					IsLogWordEntry=             false;
					IsLogWordSource=            isLogAll;
					IsLogTermEntry=             false;
					IsLogTermSource=            isLogAll;
					IsLogTagsEntry=             false;
					IsLogTagsSource=            false;
					IsLogCountEntry=            false;
					IsLogCountSource=           isLogAll;
				}});
				}};
				}},
			uniqueTermDbContext,
			factorTermDbContext,false);
        	
        	uniqueTermDbContext.SaveChanges();

        }}finally{uniqueTermDbContext.Dispose();}
	}

	/**
	 * Same input as the baseline, but it keeps the EntitySplitterContext that SplitLogger returns
	 * and empties six of its collections at the end.
	 */
	public static void Test_SplitLogger_PerfCounter_Clear()throws Exception
	{
		final ElasticAPIUrls _ElasticAPIUrls = new ElasticAPIUrls(){{
			ServiceRule                 = "http://localhost:9200/";
			DefaultPutRule              = "http://localhost:9200/bdnapublishsplitter/unittest1/";
			DefaultGetRule              = "http://localhost:9200/bdnapublishsplitter/unittest1/_search?size=20";
		}};

        Delegate.Func<TermDbContext>  
        factorTermDbContext = new Delegate.Func<TermDbContext>(){
        	public TermDbContext apply() throws Exception{return new TermDbContext("{\"URL\":\"jdbc:sqlserver://localhost;databaseName=BDNAPUBLISHSplitterUnitTest1;integratedSecurity=true;\"}");}
        };
        final TermDbContext uniqueTermDbContext=factorTermDbContext.apply();
        try{{
        	
        	final boolean isLogAll=true;

			ObjectContext objCtx=uniqueTermDbContext.getObjectContext();

			EntitySplitter.TruncateLogger(objCtx);
        	uniqueTermDbContext.SaveChanges();
        	
			
			// The return value is held so that its collections can be reached after SaveChanges.
			EntitySplitterContext context=EntitySplitter.SplitLogger( 
			new SymbolConfig(){{ }},
			new SourceConfig(){{
				Clusters                = new ArrayList<TransferConfig>(){{
                add(new TransferConfig(){{
					SourceName=                 "[CAT_MANUFACTURER]";
					SrcSelectCommand =          "SELECT [MANUFACTURER] as Symbol, CAST([CAT_MANUFACTURER_ID] as NVARCHAR(64)) as JointTag from [BDNA_PUBLISH].[dbo].[CAT_MANUFACTURER] where [MANUFACTURER] is not null";
					IsLogWordEntry=             isLogAll;
					IsLogWordSource=            isLogAll;
					IsLogTermEntry=             isLogAll;
					IsLogTermSource=            isLogAll;
					IsLogTagsEntry=             isLogAll;
					IsLogTagsSource=            false;
					IsLogCountEntry=            isLogAll;
					IsLogCountSource=           isLogAll;
				}});
                add(new TransferConfig(){{
					SourceName=                 "[CAT_SW_PRODUCT]";
					SrcSelectCommand =          "SELECT [SOFTWARE] as Symbol, CAST([CAT_SW_PRODUCT_ID] as NVARCHAR(64)) as JointTag from [BDNA_PUBLISH].[dbo].[CAT_SW_PRODUCT] where [SOFTWARE] is not null";
					IsLogWordEntry=             isLogAll;
					IsLogWordSource=            isLogAll;
					IsLogTermEntry=             isLogAll;
					IsLogTermSource=            isLogAll;
					IsLogTagsEntry=             isLogAll;
					IsLogTagsSource=            false;
					IsLogCountEntry=            isLogAll;
					IsLogCountSource=           isLogAll;
				}});
				}};
				}},
			uniqueTermDbContext,
			factorTermDbContext,false);

        	uniqueTermDbContext.SaveChanges();

			// The six collections are cleared only after SaveChanges has returned, and before
			// Dispose runs in the finally block.
			context.CountLogMap.clear();
			context.TermJointTagLogList.clear();
			context.TermLogMap.clear();
			context.TermSrcSymbolMapBySymbol.clear();
			context.TermSrcSymbolMapByTransKey.clear();
			context.WordLogMap.clear();
        }}finally{uniqueTermDbContext.Dispose();}
	}

	/**
	 * Runs the baseline twice in a row; each run opens its own context and repeats TruncateLogger
	 * and SaveChanges before splitting, so the second run starts in the same order as the first.
	 */
	public static void Test_SplitLogger_PerfCounter_Baseline_2X()throws Exception
	{
		Test_SplitLogger_PerfCounter_Baseline();
		Test_SplitLogger_PerfCounter_Baseline();
	}

	/**
	 * Runs the Clear test twice back to back, each time with a fresh context and a fresh
	 * EntitySplitterContext.
	 */
	public static void Test_SplitLogger_PerfCounter_Clear_2X()throws Exception
	{
		Test_SplitLogger_PerfCounter_Clear();
		Test_SplitLogger_PerfCounter_Clear();
	}

	/**
	 * Two single-table clusters as in the baseline, plus a third that joins three tables so that
	 * one row carries a composite Symbol and a composite JointTag. SaveChanges follows
	 * SplitLogger.
	 */
	public static void Test_ElasticSearchPutIndex_Piecing()throws Exception
	{
		final ElasticAPIUrls _ElasticAPIUrls = new ElasticAPIUrls(){{
			ServiceRule                 = "http://localhost:9200/";
			DefaultPutRule              = "http://localhost:9200/bdnapublishsplitter/unittest1/";
			DefaultGetRule              = "http://localhost:9200/bdnapublishsplitter/unittest1/_search?size=20";
		}};

        Delegate.Func<TermDbContext>  
        factorTermDbContext = new Delegate.Func<TermDbContext>(){
        	public TermDbContext apply() throws Exception{return new TermDbContext("{\"URL\":\"jdbc:sqlserver://localhost;databaseName=BDNAPUBLISHSplitterUnitTest1;integratedSecurity=true;\"}");}
        };
        final TermDbContext  uniqueTermDbContext=factorTermDbContext.apply();
        try{{
        	
        	final boolean isLogAll = true;

			ObjectContext objCtx=uniqueTermDbContext.getObjectContext();

			EntitySplitter.TruncateLogger(objCtx);
        	uniqueTermDbContext.SaveChanges();
        	
			EntitySplitter.SplitLogger( 
			new SymbolConfig(){{ }},
			new SourceConfig(){{
				Clusters                = new ArrayList<TransferConfig>(){{
                add(new TransferConfig(){{
					SourceName=                 "[CAT_MANUFACTURER]";
					SrcSelectCommand =          "SELECT [MANUFACTURER] as Symbol, CAST([CAT_MANUFACTURER_ID] as NVARCHAR(64)) as JointTag from [BDNA_PUBLISH].[dbo].[CAT_MANUFACTURER] where [MANUFACTURER] is not null";
					IsLogWordEntry=             true;
					IsLogWordSource=            true;
					IsLogTermEntry=             true;
					IsLogTermSource=            true;
					IsLogTagsEntry=             true;
					IsLogTagsSource=            false;
					IsLogCountEntry=            true;
					IsLogCountSource=           true;
				}});
                add(new TransferConfig(){{
					SourceName=                 "[CAT_SW_PRODUCT]";
					SrcSelectCommand =          "SELECT [SOFTWARE] as Symbol, CAST([CAT_SW_PRODUCT_ID] as NVARCHAR(64)) as JointTag from [BDNA_PUBLISH].[dbo].[CAT_SW_PRODUCT] where [SOFTWARE] is not null";
					IsLogWordEntry=             true;
					IsLogWordSource=            true;
					IsLogTermEntry=             true;
					IsLogTermSource=            true;
					IsLogTagsEntry=             true;
					IsLogTagsSource=            false;
					IsLogCountEntry=            true;
					IsLogCountSource=           true;
				}});
                add(new TransferConfig(){{
					SourceName=                 "[CAT_SW_EDITION]";
					// The query is built by Java string concatenation of the fragments below into
					// one SQL statement.
					SrcSelectCommand =          
					"SELECT DM.[MANUFACTURER]+' '+ DP.[SOFTWARE] + ' ' + DE.[EDITION] as Symbol,"+
					"'[CAT_SW_EDITION]'+':::'+DE.[EDITION]+':::'+CAST(DE.[CAT_SW_EDITION_ID] as NVARCHAR(64)) +',,,'+"+
					"        '[CAT_SW_PRODUCT]'+':::'+DP.[SOFTWARE]+':::'+CAST(DP.[CAT_SW_PRODUCT_ID] as NVARCHAR(64)) +',,,'+"+
					"        '[CAT_MANUFACTURER]'+':::'+DM.[MANUFACTURER]+':::'+CAST(DM.[CAT_MANUFACTURER_ID] as NVARCHAR(64))as JointTag"+
					" from        [BDNA_PUBLISH].[dbo].[CAT_SW_EDITION] as DE join"+
					"        [BDNA_PUBLISH].[dbo].[CAT_SW_PRODUCT] as DP on DP.[CAT_SW_PRODUCT_ID]=DE.[CAT_SW_PRODUCT_ID] join"+
					"        [BDNA_PUBLISH].[dbo].[CAT_MANUFACTURER] as DM on DM.[CAT_MANUFACTURER_ID]=DP.[CAT_MANUFACTURER_ID]"+
					"where DE.[EDITION] is not null and DP.[SOFTWARE] is not null and DM.[MANUFACTURER] is not null"
					;
					IsLogWordEntry=             true;
					IsLogWordSource=            true;
					IsLogTermEntry=             true;
					IsLogTermSource=            true;
					IsLogTagsEntry=             true;
					IsLogTagsSource=            false;
					IsLogCountEntry=            true;
					IsLogCountSource=           true;
                }});
                
				}};
				}},
				uniqueTermDbContext,
				factorTermDbContext,false);

        	uniqueTermDbContext.SaveChanges();

        }}finally{uniqueTermDbContext.Dispose();}
	}

	/**
	 * Indexes with the splitter's default source, gateway and symbol configs, replacing only the
	 * URLs. It calls the index-delete entry point first, then TruncateLogger, SaveChanges and
	 * ElasticPutNewIndex, with no save afterwards.
	 */
	public static void Test_ElasticSearchPutIndex_BDNAPUBLISH()throws Exception
	{
		final ElasticAPIUrls _ElasticAPIUrls = new ElasticAPIUrls(){{
			ServiceRule                 = "http://localhost:9200/";
			DefaultPutRule              = "http://localhost:9200/bdnapublishsplitter/unittest1/";
			DefaultGetRule              = "http://localhost:9200/bdnapublishsplitter/unittest1/_search?size=20";
		}};

		ElasticSearchSplitter.ElasticDeleteExistingIndex(_ElasticAPIUrls);

        Delegate.Func<TermDbContext>  
        factorTermDbContext = new Delegate.Func<TermDbContext>(){
        	public TermDbContext apply() throws Exception{return new TermDbContext("{\"URL\":\"jdbc:sqlserver://localhost;databaseName=BDNAPUBLISHSplitterUnitTest1;integratedSecurity=true;\"}");}
        };
        final TermDbContext uniqueTermDbContext=factorTermDbContext.apply();
        try{{

			ObjectContext objCtx=uniqueTermDbContext.getObjectContext();

			EntitySplitter.TruncateLogger(objCtx);
        	uniqueTermDbContext.SaveChanges();
        	
			ElasticSearchSplitter.ElasticPutNewIndex(
			new ServiceConfig(){{
				ElasticAPIUrls              = _ElasticAPIUrls;
				// Plain field assignments, so the new ServiceConfig refers to the same config
				// objects that BDNAPUBLISHSplitter.DefaultServiceConfig holds.
				SourceConfig                = BDNAPUBLISHSplitter.DefaultServiceConfig.SourceConfig;
				GateWayConfig               = BDNAPUBLISHSplitter.DefaultServiceConfig.GateWayConfig;
				SymbolConfig                = BDNAPUBLISHSplitter.DefaultServiceConfig.SymbolConfig;
				}},
				uniqueTermDbContext,
				factorTermDbContext);
        	
        }}finally{uniqueTermDbContext.Dispose();}
	}

	/**
	 * Calls FindIfWhat with the default configs, a Func that builds the JSON search body, and a
	 * Changeable holder for the reduced text. The holder is not read after the call.
	 */
	public static void Test_FindIfWhat_Baseline()throws Exception
	{
	    final ElasticAPIUrls _ElasticAPIUrls = new ElasticAPIUrls()
		{{
			ServiceRule                 = "http://localhost:9200/";
			DefaultPutRule              = "http://localhost:9200/bdnapublishsplitter/unittest1/";
			// Search size is 15 here, against 20 in the indexing tests.
			DefaultGetRule              = "http://localhost:9200/bdnapublishsplitter/unittest1/_search?size=15";
			// In the pattern, {0} fills the size parameter and {1} the from parameter. Filling it
			// with 15 and 30 gives size=15&from=30.
			FormatGetPageSizeFromItem   = "http://localhost:9200/bdnapublishsplitter/unittest1/_search?size={0}&from={1}";
		}};

		String question = "14.0";

		// Changeable serves as an out parameter: the callee can set its Value, and the caller
		// reads it afterwards.
		Changeable<String> reduced = new Changeable<String>();

		BDNAPUBLISHSplitter.FindIfWhat( 
		new ServiceConfig(){{
			ElasticAPIUrls                  = _ElasticAPIUrls;
			SourceConfig                    = BDNAPUBLISHSplitter.DefaultServiceConfig.SourceConfig;
			GateWayConfig                   = BDNAPUBLISHSplitter.DefaultServiceConfig.GateWayConfig;
			SymbolConfig                    = BDNAPUBLISHSplitter.DefaultServiceConfig.SymbolConfig;
			}},

		new Delegate.Func<String>(){public String apply() throws Exception{
		 // The body is built only when apply is called, and LinkedHashMap keeps insertion order.
		 // The result is
		 // {"sort":["_score",{"SCORE:DOMAIN[@@@GLOBAL]:WORDHOT":"desc","COUNT:DOMAIN[@@@GLOBAL]:TERMSRC":"desc"}],"query":{"filtered":{"query":{"query_string":{"query":"14.0","fields":["TERM"]}},"filter":{}}}}.
		 return new ObjectMapper().writeValueAsString(
				new LinkedHashMap<String, Object>(){{
					// Elasticsearch applies sort keys in array order: relevance score first, with
					// ties broken by the two stored fields in descending order.
					put("sort", new ArrayList<Object>(){{
						    add("_score"); 
						    add(new LinkedHashMap<String, Object>(){{
						        put("SCORE:DOMAIN[@@@GLOBAL]:WORDHOT","desc");
						        put("COUNT:DOMAIN[@@@GLOBAL]:TERMSRC","desc");
							    }});
						    }});
					put("query",new LinkedHashMap<String, Object>(){{
						put("filtered", new LinkedHashMap<String, Object>(){{
							put("query", new LinkedHashMap<String, Object>(){{
								put("query_string", new LinkedHashMap<String, Object>(){{
									// The query text is a literal that repeats the question local
									// rather than reading it, so editing question alone does not
									// change the search.
									put("query", "14.0");
									put("fields", new ArrayList<Object>(){{
									    add("TERM"); 
								    }});
								}});
							}});
							// An anonymous empty LinkedHashMap subclass, which Jackson writes as
							// an empty object {}.
							put("filter", new LinkedHashMap<String, Object>(){});
						}});
					}});
				}});
		}},

		reduced
		);
	}

	/**
	 * Calls FilterByIfWhat with the same body shape, passing two holders: a list for reduced
	 * results and a map for grouped results. Neither holder is read after the call.
	 */
	public static void Test_FilterByIfWhat_Baseline()throws Exception
	{
	    final ElasticAPIUrls _ElasticAPIUrls = new ElasticAPIUrls()
		{{
			ServiceRule                 = "http://localhost:9200/";
			DefaultPutRule              = "http://localhost:9200/bdnapublishsplitter/unittest1/";
			DefaultGetRule              = "http://localhost:9200/bdnapublishsplitter/unittest1/_search?size=15";
			FormatGetPageSizeFromItem   = "http://localhost:9200/bdnapublishsplitter/unittest1/_search?size={0}&from={1}";
		}};

		// In query_string syntax, the trailing * makes III a prefix wildcard, and the default OR
		// operator joins it with Pentium.
		String question = "Pentium III*";

		// Holder for a list result, filled by FilterByIfWhat.
		Changeable<List<Object>> reduced = new Changeable<List<Object>>();

		// Holder for a map result, filled by FilterByIfWhat and passed on in the next test.
		Changeable<Map<String, Object>> grouped = new Changeable<Map<String, Object>>();

		BDNAPUBLISHSplitter.FilterByIfWhat( 
		new ServiceConfig(){{
			ElasticAPIUrls                  = _ElasticAPIUrls;
			SourceConfig                    = BDNAPUBLISHSplitter.DefaultServiceConfig.SourceConfig;
			GateWayConfig                   = BDNAPUBLISHSplitter.DefaultServiceConfig.GateWayConfig;
			SymbolConfig                    = BDNAPUBLISHSplitter.DefaultServiceConfig.SymbolConfig;
			}},

		new Delegate.Func<String>(){public String apply() throws Exception{
		 return new ObjectMapper().writeValueAsString(
				new LinkedHashMap<String, Object>(){{
					put("sort", new ArrayList<Object>(){{
						    add("_score"); 
						    add(new LinkedHashMap<String, Object>(){{
						        put("SCORE:DOMAIN[@@@GLOBAL]:WORDHOT","desc");
						        put("COUNT:DOMAIN[@@@GLOBAL]:TERMSRC","desc");
							    }});
						    }});
					put("query",new LinkedHashMap<String, Object>(){{
						put("filtered", new LinkedHashMap<String, Object>(){{
							put("query", new LinkedHashMap<String, Object>(){{
								put("query_string", new LinkedHashMap<String, Object>(){{
									// This literal repeats question, so both must change together
									// to alter the search.
									put("query", "Pentium III*");
									put("fields", new ArrayList<Object>(){{
									    add("TERM"); 
								    }});
								}});
							}});
							put("filter", new LinkedHashMap<String, Object>(){});
						}});
					}});
				}});
		}},

		reduced ,
		grouped
		);
	}

	/**
	 * Chains two calls. FilterByIfWhat returns a key and fills the grouped holder, then
	 * GetMajorFormattedByGrouped receives the separately built service config, that key and the
	 * grouped map.
	 */
	public static void Test_GetMajorFormattedByGrouped_Baseline()throws Exception
	{
	    final ElasticAPIUrls _ElasticAPIUrls = new ElasticAPIUrls()
		{{
			ServiceRule                 = "http://localhost:9200/";
			DefaultPutRule              = "http://localhost:9200/bdnapublishsplitter/unittest1/";
			DefaultGetRule              = "http://localhost:9200/bdnapublishsplitter/unittest1/_search?size=15";
			FormatGetPageSizeFromItem   = "http://localhost:9200/bdnapublishsplitter/unittest1/_search?size={0}&from={1}";
		}};

		String question = "microsoft";

		// This instance is passed to GetMajorFormattedByGrouped. FilterByIfWhat gets a separate
		// ServiceConfig that holds the same default objects.
		ServiceConfig service =
		new ServiceConfig(){{
			ElasticAPIUrls                  = _ElasticAPIUrls;
			SourceConfig                    = BDNAPUBLISHSplitter.DefaultServiceConfig.SourceConfig;
			GateWayConfig                   = BDNAPUBLISHSplitter.DefaultServiceConfig.GateWayConfig;
			SymbolConfig                    = BDNAPUBLISHSplitter.DefaultServiceConfig.SymbolConfig;
			}};

		Changeable<List<Object>> reduced = new Changeable<List<Object>>();

		Changeable<Map<String, Object>> grouped = new Changeable<Map<String, Object>>();

		// The returned string is kept as the key for the second call.
		String key =
		BDNAPUBLISHSplitter.FilterByIfWhat( 
		new ServiceConfig(){{
			ElasticAPIUrls                  = _ElasticAPIUrls;
			SourceConfig                    = BDNAPUBLISHSplitter.DefaultServiceConfig.SourceConfig;
			GateWayConfig                   = BDNAPUBLISHSplitter.DefaultServiceConfig.GateWayConfig;
			SymbolConfig                    = BDNAPUBLISHSplitter.DefaultServiceConfig.SymbolConfig;
			}},

		new Delegate.Func<String>(){public String apply() throws Exception{
		 return new ObjectMapper().writeValueAsString(
				new LinkedHashMap<String, Object>(){{
					put("sort", new ArrayList<Object>(){{
						    add("_score"); 
						    add(new LinkedHashMap<String, Object>(){{
						        put("SCORE:DOMAIN[@@@GLOBAL]:WORDHOT","desc");
						        put("COUNT:DOMAIN[@@@GLOBAL]:TERMSRC","desc");
							    }});
						    }});
					put("query",new LinkedHashMap<String, Object>(){{
						put("filtered", new LinkedHashMap<String, Object>(){{
							put("query", new LinkedHashMap<String, Object>(){{
								put("query_string", new LinkedHashMap<String, Object>(){{
									// This literal repeats question, as in the earlier search
									// tests.
									put("query", "microsoft");
									put("fields", new ArrayList<Object>(){{
									    add("TERM"); 
								    }});
								}});
							}});
							put("filter", new LinkedHashMap<String, Object>(){});
						}});
					}});
				}});
		}},

		reduced             ,
		grouped
		);

		// A null or empty key ends the test before GetMajorFormattedByGrouped. Otherwise
		// grouped.Value is read only after FilterByIfWhat has returned, and is passed on with the
		// key.
		if(StringHelper.IsNullOrEmpty(key))
    		return;

		// The raw (Map) cast passes grouped.Value without generic checks, so its contents reach
		// the callee unchecked.
		BDNAPUBLISHSplitter.GetMajorFormattedByGrouped(
			service,
			key,
			(Map) grouped.Value);
	}
}
