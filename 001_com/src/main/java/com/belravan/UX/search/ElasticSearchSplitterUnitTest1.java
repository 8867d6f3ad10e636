/*
 * Manual baseline routines that drive ElasticSearchSplitter against a search service on
 * localhost:9200 and a local SQL Server database. The put routine clears the target index and
 * resets logging through a TermDbContext. It then indexes rows from two SQL sources described by
 * TransferConfig entries. The get routines build a JSON search body with Jackson and read the
 * results back. Each routine builds its own ElasticAPIUrls, so they share no objects, but the
 * first get routine reads from the same indexnameterms/indextypeterm path the put routine writes
 * to.
 */
package com.belravan.UX.search;

import com.belravan.UX.search.EntitySplitter.EntitySplitter;
import com.belravan.UX.search.EntityTerm.TermDbContext;
import com.belravan.UX.search.config.DTO.ElasticAPIUrls;
import com.belravan.UX.search.config.DTO.ServiceConfig;
import com.belravan.UX.search.config.DTO.SourceConfig;
import com.belravan.UX.search.config.DTO.TransferConfig;
import com.belravan.sys.tools.Data.entity.Core.Objects.ObjectContext;
import com.belravan.sys.tools.Delegate;
import java.util.function.IntFunction;
import com.belravan.sys.tools.JREHelper.Changeable;
import com.belravan.sys.tools.JREHelper.StreamHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class ElasticSearchSplitterUnitTest1
{
    /**
     * Order matters here. The old index is removed first, and the logger tables are truncated and
     * saved before the put. The shared context is saved once more after ElasticPutNewIndex
     * returns, and the finally block disposes it.
     */
    public static void Test_ElasticPutIndex_Baseline() throws Exception
    {
        // Double-brace initialization: an anonymous ElasticAPIUrls subclass whose instance
        // initializer sets the public fields. ServiceRule is the server root and DefaultPutRule is
        // the index/type path with a trailing slash. DefaultGetRule is a _search path with
        // size=15.
        ElasticAPIUrls _ElasticAPIUrls = new ElasticAPIUrls()
        {{
            ServiceRule = "http://localhost:9200/";
            DefaultPutRule = "http://localhost:9200/indexnameterms/indextypeterm/";
            DefaultGetRule = "http://localhost:9200/indexnameterms/indextypeterm/_search?size=15";

        }};
        // The existing index is removed before any database work, using only the URLs object.
        ElasticSearchSplitter.ElasticDeleteExistingIndex(_ElasticAPIUrls);

        // A factory rather than a single instance: this routine keeps uniqueTermDbContext for its
        // own steps and also hands the factory to ElasticPutNewIndex. That call can then open more
        // contexts from the same configuration.
        Delegate.Func<TermDbContext> factorTermDbContext = new Delegate.Func<TermDbContext>()
        {
            public TermDbContext apply() throws Exception
            {
                // The constructor takes a JSON object whose URL field is a SQL Server JDBC URL
                // using integrated security, so no user name or password appears in it.
                return new TermDbContext("{\"URL\":\"jdbc:sqlserver://localhost;databaseName=DomainizeSearchUnitTest1;integratedSecurity=true;\"}");
            }
        };
        // Created at once and released in the finally block, so it is disposed even if truncation
        // or indexing throws.
        TermDbContext uniqueTermDbContext = factorTermDbContext.apply();
        try
        {
            // One switch drives the truncate-and-save steps and most of the per-source log flags
            // below. It is final so the anonymous initializers can read it.
            final Boolean isLogAll = true;
            if (isLogAll)
            {
                // TruncateLogger works through the context's ObjectContext, and SaveChanges
                // commits the truncation before indexing starts.
                ObjectContext objCtx = uniqueTermDbContext.getObjectContext();
                EntitySplitter.TruncateLogger(objCtx);
                uniqueTermDbContext.SaveChanges();
            }
            if (!isLogAll)
            {
                ObjectContext objCtx = uniqueTermDbContext.getObjectContext();
                objCtx.ExecuteStoreCommand("SELECT top 1 [MODEL], from [BDNA_PUBLISH].[dbo].[DISC_CPUS]");
            }

            // The ServiceConfig is built inline: its ElasticAPIUrls points at the index just
            // deleted, and its SourceConfig lists the two clusters to read. The open context and
            // the factory go in as the second and third arguments.
            ElasticSearchSplitter.ElasticPutNewIndex(new ServiceConfig()
                                                     {{
                                                             ElasticAPIUrls = _ElasticAPIUrls;
                                                             SourceConfig = new SourceConfig()
                                                                            {{
                                                                                    // Both SELECTs alias their columns as Symbol and
                                                                                    // JointTag, so the two sources produce rows of the
                                                                                    // same shape.
                                                                                    Clusters = new ArrayList<TransferConfig>()
                                                                                               {{
                                                                                                       add(new TransferConfig()
                                                                                                           {{
                                                                                                                   SourceName = "[DISC_CPUS_MODEL]";
                                                                                                                   // JointTag joins three ids with commas after casting
                                                                                                                   // each one to NVARCHAR(64). For CPU_ID 12,
                                                                                                                   // INVENTORY_ID 34 and TASK_ID 56 the value is
                                                                                                                   // 12,34,56. Rows with a null MODEL are excluded by
                                                                                                                   // the where clause.
                                                                                                                   SrcSelectCommand = "SELECT /*top 1*/ [MODEL] as Symbol, CAST([CPU_ID] as NVARCHAR(64))+','+CAST([INVENTORY_ID] as NVARCHAR(64))+','+CAST([TASK_ID] as NVARCHAR(64)) as JointTag from [BDNA_PUBLISH].[dbo].[DISC_CPUS] where [MODEL] is not null";
                                                                                                                   IsLogWordEntry = isLogAll;
                                                                                                                   IsLogWordSource = isLogAll;
                                                                                                                   IsLogTermEntry = isLogAll;
                                                                                                                   IsLogTermSource = isLogAll;
                                                                                                                   IsLogTagsEntry = isLogAll;
                                                                                                                   // IsLogTagsSource is the one flag kept false
                                                                                                                   // whatever isLogAll is, in both clusters.
                                                                                                                   IsLogTagsSource = false;
                                                                                                                   IsLogCountEntry = isLogAll;
                                                                                                                   IsLogCountSource = isLogAll;
                                                                                                               }});
                                                                                                       add(new TransferConfig()
                                                                                                           {{
                                                                                                                   SourceName = "[DISC_NICS_NAME]";
                                                                                                                   // Single-id variant: JointTag is NIC_ID as text, for
                                                                                                                   // example 7, and rows with a null NIC_NAME are
                                                                                                                   // excluded.
                                                                                                                   SrcSelectCommand = "SELECT /*top 1*/ [NIC_NAME] as Symbol, CAST([NIC_ID] as NVARCHAR(64)) as JointTag from [BDNA_PUBLISH].[dbo].[DISC_NICS] where [NIC_NAME] is not null";
                                                                                                                   IsLogWordEntry = isLogAll;
                                                                                                                   IsLogWordSource = isLogAll;
                                                                                                                   IsLogTermEntry = isLogAll;
                                                                                                                   IsLogTermSource = isLogAll;
                                                                                                                   IsLogTagsEntry = isLogAll;
                                                                                                                   IsLogTagsSource = false;
                                                                                                                   IsLogCountEntry = isLogAll;
                                                                                                                   IsLogCountSource = isLogAll;
                                                                                                               }});
                                                                                               }};
                                                                            }};
                                                     }}, uniqueTermDbContext, factorTermDbContext);
            // A second save after the put, so anything added to uniqueTermDbContext during
            // ElasticPutNewIndex is committed before disposal.
            if (isLogAll)
            {
                uniqueTermDbContext.SaveChanges();
            }
        }
        finally
        {
            uniqueTermDbContext.Dispose();
        }
    }

    /**
     * Nothing is deleted or written here; the same three URLs as the put routine are rebuilt
     * locally.
     */
    public static void Test_ElasticGetIndex_Baseline() throws Exception
    {
        ElasticAPIUrls elasticAPIUrls = new ElasticAPIUrls()
        {{
                ServiceRule = "http://localhost:9200/";
                DefaultPutRule = "http://localhost:9200/indexnameterms/indextypeterm/";
                DefaultGetRule = "http://localhost:9200/indexnameterms/indextypeterm/_search?size=15";
            }};

        // The full processor name is sent as query_string text against the TERM field.
        String question = "Intel(R) Xeon(R) CPU E5-2609 0 @ 2.40GHz";

        Changeable totalCount = new Changeable();
        // The request body is supplied as a Delegate.Func, so the JSON is produced only when
        // ElasticGetIndex applies it. The returned map is read below as hits, then hits, then a
        // list.
        Map<String, Object> indexerResponse = ElasticSearchSplitter.ElasticGetIndex(elasticAPIUrls
                                                                                    , new Delegate.Func<String>()
                                                                                    {
                                                                                        public String apply() throws Exception
                                                                                        {
                                                                                            // LinkedHashMap keeps insertion order, so Jackson
                                                                                            // writes sort before query and the two sort fields
                                                                                            // in the order they are put. The body becomes
                                                                                            // {"sort":["_score",{WORDHOT field:"desc",TERMSRC
                                                                                            // field:"desc"}],"query":{"filtered":{"query":{"query_string":{"query":question,"fields":["TERM"]}},"filter":{}}}}.
                                                                                            return new ObjectMapper().writeValueAsString(new LinkedHashMap<String, Object>()
                                                                                            {{
                                                                                                    // Hits are ranked by relevance score first; equal
                                                                                                    // scores are then ordered by the two stored fields,
                                                                                                    // each descending.
                                                                                                    put("sort", new ArrayList<Object>()
                                                                                                    {{
                                                                                                            add("_score");
                                                                                                            add(new LinkedHashMap<String, Object>()
                                                                                                                {{
                                                                                                                        put("SCORE:DOMAIN[@@@GLOBAL]:WORDHOT", "desc");
                                                                                                                        put("COUNT:DOMAIN[@@@GLOBAL]:TERMSRC", "desc");
                                                                                                                    }});
                                                                                                        }});

                                                                                                    put("query", new LinkedHashMap<String, Object>()
                                                                                                    {{
                                                                                                            put("filtered", new LinkedHashMap<String, Object>()
                                                                                                            {{
                                                                                                                    put("query", new LinkedHashMap<String, Object>()
                                                                                                                    {{
                                                                                                                            put("query_string", new LinkedHashMap<String, Object>()
                                                                                                                            {{
                                                                                                                                    put("query", question);
                                                                                                                                    put("fields", new ArrayList<Object>()
                                                                                                                                    {{
                                                                                                                                            add("TERM");
                                                                                                                                        }});
                                                                                                                                }});
                                                                                                                        }});
                                                                                                                    // An empty filter object is written, so the filtered
                                                                                                                    // query adds no restriction beyond query_string.
                                                                                                                    put("filter", new LinkedHashMap<String, Object>()
                                                                                                                    {{
                                                                                                                        }});
                                                                                                                }});
                                                                                                        }});
                                                                                                }});
                                                                                        }
                                                                                    }
                                                                                    , totalCount);
        {
            // Walks the response as nested maps: hits is an object whose own hits entry is a list,
            // and item 0 is the top-ranked hit. With zero hits, get(0) throws
            // IndexOutOfBoundsException.
            Map<String, Object> sourceDictionary = (Map<String, Object>) ((ArrayList<Object>) ((Map<String, Object>) indexerResponse.get("hits")).get("hits")).get(0);
            Map<String, Object> _source = (Map<String, Object>) sourceDictionary.get("_source");
            // If the field is absent, unboxing the null throws NullPointerException; a value that
            // is not an Integer fails the cast.
            int score = (Integer) _source.get("SORT:DOMAIN:SCORE:WORDHOT");
        }
    }

    public static void Test_ElasticGetCountMap_Baseline()
    {
    }

    public static void Test_ElasticGetCountMap_All()
    {
    }

    public static void Test_ElasticGetCountMap_All_Cache()
    {
    }

    public static void Test_ElasticGetCountMap_Cache()
    {
    }

    /**
     * Searches a second index path with the same request body as the get routine, plus a splitter
     * function, and collects the domain joint tags returned.
     */
    public static void Test_ElasticGetMajorDomainJointTag_Baseline() throws Exception
    {
        // '/bdnapublishsplitter/unittest1'
        ElasticAPIUrls _ElasticAPIUrls = new ElasticAPIUrls()
        {{
                ServiceRule = "http://localhost:9200/";
                DefaultPutRule = "http://localhost:9200/bdnapublishsplitter/unittest1/";
                DefaultGetRule = "http://localhost:9200/bdnapublishsplitter/unittest1/_search?size=15";
                // Paging template: {0} takes the size and {1} takes the from offset, as the query
                // parameters show.
                FormatGetPageSizeFromItem = "http://localhost:9200/bdnapublishsplitter/unittest1/_search?size={0}&from={1}";
            }};
        // Declared final so the anonymous body builder below can read it.
        final String question = "OneNote Microsoft Office";
        // Only ElasticAPIUrls is set on this ServiceConfig. The result is streamed into a
        // TagUnion[] and stored as TagUnion2[], which Java array covariance allows because
        // TagUnion extends TagUnion2.
        TagUnion2[] domainJointTags = StreamHelper.AsStream(ElasticSearchSplitter.ElasticGetMajorDomainJointTag(new ServiceConfig()
                                                                                                                   {{
                                                                                                                           ElasticAPIUrls = _ElasticAPIUrls;
                                                                                                                       }}
                                                                                                                   , new Delegate.Func<String>()
                                                                                                                   {
                                                                                                                       public String apply() throws Exception
                                                                                                                       {
                                                                                                                           return new ObjectMapper().writeValueAsString(new LinkedHashMap<String, Object>()
                                                                                                                           {{
                                                                                                                                   put("sort", new ArrayList<Object>()
                                                                                                                                   {{
                                                                                                                                           add("_score");
                                                                                                                                           add(new LinkedHashMap<String, Object>()
                                                                                                                                               {{
                                                                                                                                                       // Same sort and query structure as the get routine
                                                                                                                                                       // above, so hits are ranked the same way.
                                                                                                                                                       put("SCORE:DOMAIN[@@@GLOBAL]:WORDHOT", "desc");
                                                                                                                                                       put("COUNT:DOMAIN[@@@GLOBAL]:TERMSRC", "desc");
                                                                                                                                                   }});
                                                                                                                                       }});

                                                                                                                                   put("query", new LinkedHashMap<String, Object>()
                                                                                                                                   {{
                                                                                                                                           put("filtered", new LinkedHashMap<String, Object>()
                                                                                                                                           {{
                                                                                                                                                   put("query", new LinkedHashMap<String, Object>()
                                                                                                                                                   {{
                                                                                                                                                           put("query_string", new LinkedHashMap<String, Object>()
                                                                                                                                                           {{
                                                                                                                                                                   put("query", question);
                                                                                                                                                                   put("fields", new ArrayList<Object>()
                                                                                                                                                                   {{
                                                                                                                                                                           add("TERM");
                                                                                                                                                                       }});
                                                                                                                                                               }});
                                                                                                                                                       }});
                                                                                                                                                   put("filter", new LinkedHashMap<String, Object>()
                                                                                                                                                   {{
                                                                                                                                                       }});
                                                                                                                                               }});
                                                                                                                                       }});
                                                                                                                               }});
                                                                                                                       }
                                                                                                                   }
                                                                                                                   , new Delegate.Func1<String, String[]>()
                                                                                                                   {
                                                                                                                       // Splits each piece of text that
                                                                                                                       // ElasticGetMajorDomainJointTag passes in, using
                                                                                                                       // EntitySplitter.GetParticipled.
                                                                                                                       public String[] apply(String t) throws Exception
                                                                                                                       {
                                                                                                                           return EntitySplitter.GetParticipled(t);
                                                                                                                       }
                                                                                                                   }
        )
        )
                                               .ToArray(new IntFunction<TagUnion[]>()
                                               {
                                                   // Array factory for ToArray, sized by the count it
                                                   // is given.
                                                   public TagUnion[] apply(int value)
                                                   {
                                                       return new TagUnion[value];
                                                   }
                                               });
    }
}
