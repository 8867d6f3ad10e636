/*
 * Holds a default search configuration and runs a staged search over an Elasticsearch index.
 * FindIfWhat and ReduceDefinition get TagUnion items for the query text and reduce their domains
 * to one phrase key, such as "If a user click Software.". FilterByIfWhat and FilterByKey use the
 * function stored under that key in DomainClusterFilterExistingMap to search the index once for
 * each result group it returns. GetClausedByGrouped then fetches each hit's stored clause groups
 * by document id and formats them through DomainClusterOutputDefineMap. GetMajorFormattedByGrouped
 * keeps the distinct formatted text for each group. The stages share state only through Changeable
 * holders and returned maps, so reduced must be filled before FilterByKey reads it.
 */
package com.belravan.UX.search.BDNA.PUBLISH;

import com.belravan.UX.search.DomainClusterHelper;
import com.belravan.UX.search.ElasticSearchSplitter;
import com.belravan.UX.search.EntitySplitter.EntitySplitter;
import com.belravan.UX.search.FormatedByMajored;
import com.belravan.UX.search.SampleByDomain;
import com.belravan.UX.search.SampleBySummary;
import com.belravan.UX.search.SummaryByMapping;
import com.belravan.UX.search.TagUnion;
import com.belravan.UX.search.TagUnion2;
import com.belravan.UX.search.TagUnionExternal;
import com.belravan.UX.search.config.DTO.DomainConfig;
import com.belravan.UX.search.config.DTO.FilterConfig;
import com.belravan.UX.search.config.DTO.RequestConfig;
import com.belravan.UX.search.config.DTO.ResponseConfig;
import com.belravan.UX.search.config.DTO.ServiceConfig;
import com.belravan.UX.search.config.DTO.SourceConfig;
import com.belravan.UX.search.config.DTO.SymbolConfig;
import com.belravan.UX.search.config.DTO.TransferConfig;
import com.belravan.sys.tools.Delegate;
import java.util.function.IntFunction;
import com.belravan.sys.tools.JREHelper.Changeable;
import com.belravan.sys.tools.JREHelper.StreamHelper;
import com.belravan.sys.tools.StringHelper;
import com.belravan.sys.tools.Web.Helpers.Json;
import com.belravan.sys.tools.coll.generic.IComparer;
import com.belravan.utils.FuncEqualityComparer;
import com.belravan.utils.FunctionalComparerHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Only static members, so callers use the class without an instance. Every search method takes a
 * ServiceConfig argument, which lets a caller pass DefaultServiceConfig or a configuration of its
 * own.
 */
public class BDNAPUBLISHSplitter {
    /**
     * Built with double-brace initialisation: each new X(){{...}} is an anonymous subclass whose
     * instance initialiser assigns the inherited fields. The field is public, static and not
     * final, and the maps inside it are ordinary mutable HashMaps. Any change a caller makes to it
     * is therefore seen by every other user of the default.
     */
    public static ServiceConfig DefaultServiceConfig = new ServiceConfig()
    {{
        // Left null here. Each Elasticsearch call below reads the URLs from the ServiceConfig it
        // is given, so a configuration used for searching has to carry its own URLs.
        ElasticAPIUrls = null;

        // Query-side settings. Only the escape table is set here.
        RequestConfig = new RequestConfig()
        {{
            //escapes the reserved characters of the query string.
            SymbolTranslates = new HashMap<String, String>()
            {{
                // The key is one backslash and the value is two, because Java source doubles each
                // backslash. The same pattern holds below: "+" becomes \+ and "\"" becomes \".
                // HashMap keeps no order, so whatever applies this table decides whether the
                // backslash is escaped before the others. If it is not, a backslash added by
                // another rule would be escaped a second time.
                put("\\","\\\\");
                put("+","\\+");
                put("-","\\-");
                // These two keys are two-character sequences. A single & or | has no entry and
                // passes through unchanged, while "a&&b" maps to "a\&&b".
                put("&&","\\&&");
                put("||","\\||");
                put("!","\\!");
                put("(","\\(");
                put(")","\\)");
                put("{","\\{");
                put("}","\\}");
                put("[","\\[");
                put("]","\\]");
                put("^","\\^");
                put("\"","\\\"");
                put("~","\\~");
                put("*","\\*");
                put("?","\\?");
                put(":","\\:");
                put("/","\\/");
            }};
        }};

        // Response-side settings. They relate display labels, short codes, phrase keys, table tags
        // and index field names to one another.
        ResponseConfig = new ResponseConfig()
        {{
            // One flat map holds several kinds of entry. Because keys must be unique, one label
            // can appear only once. Values of some entries are keys of others, so lookups can
            // chain. For example, "Manufacturer + Software" gives "SOFTWARE", and "SOFTWARE" gives
            // "If a user click Software.", which is a key of DomainSetMapForFilter and
            // InterfaceOutputDomainMap.
            InterfaceSymbolTranslates = new HashMap<String, String>()
            {{
                //help message
                put("Manufacturer", "MANUFACTURER");
                // Several labels share one code. All six software labels give "SOFTWARE" and both
                // hardware-model labels give "HARDWARE", so the map cannot be inverted back to a
                // single label.
                put("Manufacturer Software Products", "SOFTWARE");
                put("Manufacturer Hardware Products", "HARDWARE");
                put("Manufacturer CPU Products", "CPU");

                put("Manufacturer + Software", "SOFTWARE");
                put("Manufacturer + Software + Major Version","SOFTWARE");
                put("Manufacturer + Software + Major Version + Edition", "SOFTWARE");
                put("Manufacturer + Software + Edition", "SOFTWARE");
                put("Manufacturer + HW Product","HARDWARE");
                put("Manufacturer + HW Product + HW Model", "HARDWARE");


                // Short single-name labels. Each also keys an entry in InterfaceOutputDomainMap
                // that shares a list with the matching click phrase.
                put("Taxonomy Name", "TAXONOMY");
                put("System Name", "SYSTEM");
                put("Report Name", "REPORT");
                put("CPU Name", "CPU");
                put("User Name", "USER");

                //placeholder message
                put("COUNT:DOMAIN[@@@GLOBAL]:USED","USED");
                put("COUNT:DOMAIN[@@@GLOBAL]:INSTALLED","INSTALLED");
                put("COUNT:DOMAIN[@@@GLOBAL]:DEPLOYED","DEPLOYED");
                put("COUNT:DOMAIN[@@@GLOBAL]:PURCHASED","PURCHASED");

                // Table tags map to plain field names, and each "_ID" tag maps to a name ending in
                // "_ID". The tags match the SourceName values and the domain prefixes written into
                // JointTag by the SQL below.
                put("[CAT_MANUFACTURER]","MANUFACTURER");
                put("[CAT_MANUFACTURER_ID]","MANUFACTURER_ID");

                put("[CAT_SW_SUITE]","SOFTWARE_SUITE");
                put("[CAT_SW_SUITE_ID]","SOFTWARE_SUITE_ID");
                put("[CAT_SW_RELEASE]","SOFTWARE_RELEASE");
                put("[CAT_SW_RELEASE_ID]","SOFTWARE_RELEASE_ID");
                put("[CAT_SW_VERSION]","SOFTWARE_VERSION");
                put("[CAT_SW_VERSION_ID]","SOFTWARE_VERSION_ID");
                // The VERSION_GROUP tags map to names containing MAJOR_VERSION. Code that maps
                // back from field name to tag must use these entries, not the tag text.
                put("[CAT_SW_VERSION_GROUP]","SOFTWARE_MAJOR_VERSION");
                put("[CAT_SW_VERSION_GROUP_ID]","SOFTWARE_MAJOR_VERSION_ID");
                put("[CAT_SW_EDITION]","SOFTWARE_EDITION");
                put("[CAT_SW_EDITION_ID]","SOFTWARE_EDITION_ID");
                put("[CAT_SW_PRODUCT]","SOFTWARE_NAME");
                put("[CAT_SW_PRODUCT_ID]","SOFTWARE_ID");
                put("[CAT_HW_PRODUCT]","HARDWARE_NAME");
                put("[CAT_HW_PRODUCT_ID]","HARDWARE_ID");
                put("[CAT_HW_MODEL]","HARDWARE_MODEL");
                put("[CAT_HW_MODEL_ID]","HARDWARE_MODEL_ID");

                put("[CAT_CPU_MODEL]","CPU_MODEL");
                put("[CAT_CPU_MODEL_ID]","CPU_MODEL_ID");

                // The host and user tags use the combined "[DISC_HOSTS_USERLOGON+...]" form. This
                // differs from the plain "[DISC_HOSTS]" and "[DISC_HOSTS_USERLOGON]" names used as
                // SourceName and in the symbol maps.
                put("[DISC_HOSTS_USERLOGON+HOST]","SYSTEM_NAME");
                put("[DISC_HOSTS_USERLOGON+HOST_ID]","SYSTEM_ID");

                put("[DISC_HOSTS_USERLOGON+DOMAIN]","USER_DOMAIN");
                put("[DISC_HOSTS_USERLOGON+USER]","USER_NAME");

                put("[CAT_TAXONOMY2012]", "TAXONOMY");
                put("[CAT_TAXONOMY2012_ID]", "TAXONOMY_ID");

                put("[REPORT]","REPORT_NAME");
                put("[REPORT_ID]","REPORT_ID");

                // Codes map to the click phrases used as keys throughout this configuration. A
                // lookup must match each phrase exactly, including the trailing full stop and the
                // lower-case "manufacturer".
                put("SOFTWARE", "If a user click Software.");
                put("HARDWARE", "If a user click Hardware.");
                put("TAXONOMY", "If a user click Taxonomy.");
                put("SYSTEM", "If a user click System.");
                put("CPU", "If a user click CPU.");
                put("USER","If a user click User.");
                put("MANUFACTURER","If a user click manufacturer.");
                put("REPORT", "If a user click Report.");

                // View codes map to four counter names. None of the methods shown reads these four
                // entries.
                put("EVERYTHING","VIEW4COUNTER_ALL");
                put("MY_ENVIRONMENT","VIEW4COUNTER_PRIVATE01_IT");
                put("PRIVATE_CONTENT","VIEW4COUNTER_PRIVATE02_TPC");
                put("PRIVATE_PO","VIEW4COUNTER_PRIVATE03_PO");
            }};

            // Each click phrase maps to the domain tags it covers. Software covers six tags,
            // hardware two, and the other phrases one each. The phrase strings must equal the
            // values produced by the code entries of InterfaceSymbolTranslates.
            DomainSetMapForFilter = new HashMap<String, List<String>>()
            {{
                // A double-brace ArrayList, so the list holds its single element after
                // construction and can still be changed later.
                put("If a user click manufacturer.", new ArrayList<String>() {{add("[CAT_MANUFACTURER]");}});
                put("If a user click Software.", new ArrayList<String>()
                {{
                    add("[CAT_SW_SUITE]");
                    add("[CAT_SW_RELEASE]");
                    add("[CAT_SW_VERSION]");
                    add("[CAT_SW_VERSION_GROUP]");
                    add("[CAT_SW_EDITION]");
                    add("[CAT_SW_PRODUCT]");
                }});
                put("If a user click Hardware.", new ArrayList<String>()
                {{
                    add("[CAT_HW_PRODUCT]");
                    add("[CAT_HW_MODEL]");
                }});
                put("If a user click Taxonomy.", new ArrayList<String>()
                {{
                    add("[CAT_TAXONOMY2012]");
                }});
                put("If a user click System.", new ArrayList<String>()
                {{
                    add("[DISC_HOSTS_USERLOGON+HOST]");
                }});
                put("If a user click CPU.", new ArrayList<String>()
                {{
                    add("[CAT_CPU_MODEL]");
                }});
                put("If a user click User.", new ArrayList<String>()
                {{
                    add("[DISC_HOSTS_USERLOGON+USER]");
                }});
                put("If a user click Report.", new ArrayList<String>()
                {{
                    add("[REPORT]");
                }});
            }};

            //use for interface output config.
            InterfaceOutputDomainMap = new HashMap<String, List<String>>()
            {{

                // The "!"-prefixed keys hold the shared lists. Each list gives names first, then
                // IDs, then global counters, and a code can read it directly.
                put("!MANUFACTURER", new ArrayList<String>()
                {{
                    add("[CAT_MANUFACTURER]");
                    add("[CAT_MANUFACTURER_ID]");
                    add("COUNT:DOMAIN[@@@GLOBAL]:USED");
                    add("COUNT:DOMAIN[@@@GLOBAL]:INSTALLED");
                    add("COUNT:DOMAIN[@@@GLOBAL]:DEPLOYED");
                    add("COUNT:DOMAIN[@@@GLOBAL]:PURCHASED");
                }});

                // get() runs inside the same initialiser, so it returns the list put just above.
                // The alias keys therefore point at that same list object, and changing it through
                // one key changes it for all of them. Each "!" entry must be put before its
                // aliases, because otherwise get() returns null and the alias stores null.
                put("Manufacturer", get("!MANUFACTURER"));
                put("If a user click manufacturer.", get("!MANUFACTURER"));

                // The software list holds seven name tags, four ID tags and three counters, USED,
                // INSTALLED and PURCHASED, but not DEPLOYED. The hardware list below has DEPLOYED
                // and PURCHASED, and the CPU list has only DEPLOYED.
                put("!SOFTWARE",new ArrayList<String>()
                {{
                    add("[CAT_SW_SUITE]");
                    add("[CAT_SW_RELEASE]");
                    add("[CAT_SW_VERSION]");
                    add("[CAT_SW_VERSION_GROUP]");
                    add("[CAT_SW_EDITION]");
                    add("[CAT_SW_PRODUCT]");
                    add("[CAT_MANUFACTURER]");

                    add("[CAT_MANUFACTURER_ID]");
                    add("[CAT_SW_PRODUCT_ID]");
                    add("[CAT_SW_EDITION_ID]");
                    add("[CAT_SW_VERSION_GROUP_ID]");

                    add("COUNT:DOMAIN[@@@GLOBAL]:USED");
                    add("COUNT:DOMAIN[@@@GLOBAL]:INSTALLED");
                    add("COUNT:DOMAIN[@@@GLOBAL]:PURCHASED");
                }});

                // Six keys share the software list: the click phrase and five display labels. All
                // of them equal keys or values of InterfaceSymbolTranslates.
                put("If a user click Software.", get("!SOFTWARE"));
                put("Manufacturer Software Products", get("!SOFTWARE"));
                put("Manufacturer + Software", get("!SOFTWARE"));
                put("Manufacturer + Software + Major Version",get("!SOFTWARE"));
                put("Manufacturer + Software + Major Version + Edition", get("!SOFTWARE"));
                put("Manufacturer + Software + Edition", get("!SOFTWARE"));

                // Hardware product and model names, the manufacturer tag, their IDs, and two
                // counters.
                put("!HARDWARE",new ArrayList<String>()
                {{
                    add("[CAT_HW_PRODUCT]");
                    add("[CAT_HW_MODEL]");
                    add("[CAT_MANUFACTURER]");

                    add("[CAT_MANUFACTURER_ID]");
                    add("[CAT_HW_PRODUCT_ID]");
                    add("[CAT_HW_MODEL_ID]");
                    add("COUNT:DOMAIN[@@@GLOBAL]:DEPLOYED");
                    add("COUNT:DOMAIN[@@@GLOBAL]:PURCHASED");
                }});

                put("If a user click Hardware.", get("!HARDWARE"));
                put("Manufacturer Hardware Products", get("!HARDWARE"));
                put("Manufacturer + HW Product", get("!HARDWARE"));
                put("Manufacturer + HW Product + HW Model", get("!HARDWARE"));

                // The key carries the table name "TAXONOMY2012", while the translate map uses the
                // code "TAXONOMY". The two strings differ and must not be swapped.
                put("!TAXONOMY2012",new ArrayList<String>()
                {{
                    add("[CAT_TAXONOMY2012]");
                    add("[CAT_TAXONOMY2012_ID]");
                }});

                put("If a user click Taxonomy.", get("!TAXONOMY2012"));
                put("Taxonomy Name", get("!TAXONOMY2012"));

                // Host name and ID only. No counters are listed for systems, users, taxonomy or
                // reports.
                put("!SYSTEM",new ArrayList<String>()
                {{
                    add("[DISC_HOSTS_USERLOGON+HOST]");
                    add("[DISC_HOSTS_USERLOGON+HOST_ID]");
                }});

                put("If a user click System.", get("!SYSTEM"));
                put("System Name", get("!SYSTEM"));

                // User domain and user name. No ID tag is listed for users.
                put("!USER",new ArrayList<String>()
                {{
                    add("[DISC_HOSTS_USERLOGON+DOMAIN]");
                    add("[DISC_HOSTS_USERLOGON+USER]");
                }});

                put("If a user click User.", get("!USER"));
                put("User Name", get("!USER"));

                // CPU model, manufacturer, their IDs and the DEPLOYED counter.
                put("!CPU",new ArrayList<String>()
                {{
                    add("[CAT_CPU_MODEL]");
                    add("[CAT_MANUFACTURER]");

                    add("[CAT_MANUFACTURER_ID]");
                    add("[CAT_CPU_MODEL_ID]");
                    add("COUNT:DOMAIN[@@@GLOBAL]:DEPLOYED");
                }});

                put("If a user click CPU.", get("!CPU"));
                put("CPU Name", get("!CPU"));
                put("Manufacturer CPU Products", get("!CPU"));

                // Report name and ID. Both the click phrase and "Report Name" alias this list.
                put("!REPORT",new ArrayList<String>()
                {{
                    add("[REPORT]");
                    add("[REPORT_ID]");
                }});

                put("If a user click Report.", get("!REPORT"));
                put("Report Name", get("!REPORT"));
            }};

            //use for translates every output domain item(field or instruction).
            InterfaceOutputItems = new String[]{
                    "[CAT_MANUFACTURER]",
                    "[CAT_MANUFACTURER_ID]",

                    "[CAT_SW_SUITE]",
                    "[CAT_SW_SUITE_ID]",
                    "[CAT_SW_RELEASE]",
                    "[CAT_SW_RELEASE_ID]",

                    "[CAT_SW_PRODUCT]",
                    "[CAT_SW_PRODUCT_ID]",

                    "[CAT_SW_VERSION]",
                    "[CAT_SW_VERSION_ID]",
                    "[CAT_SW_VERSION_GROUP]",
                    "[CAT_SW_VERSION_GROUP_ID]",
                    "[CAT_SW_EDITION]",
                    "[CAT_SW_EDITION_ID]",

                    "[CAT_HW_PRODUCT]",
                    "[CAT_HW_PRODUCT_ID]",

                    "[CAT_HW_MODEL]",
                    "[CAT_HW_MODEL_ID]",

                    "[CAT_CPU_MODEL]",
                    "[CAT_CPU_MODEL_ID]",

                    "[DISC_HOSTS_USERLOGON+HOST]",
                    "[DISC_HOSTS_USERLOGON+HOST_ID]",
                    "[DISC_HOSTS_USERLOGON+DOMAIN]",
                    "[DISC_HOSTS_USERLOGON+USER]",

                    "[CAT_TAXONOMY2012]",
                    "[CAT_TAXONOMY2012_ID]",

                    "[REPORT]",
                    "[REPORT_ID]",
            };
        }};

        // Source side: each TransferConfig pairs a domain name with the SQL Server query that
        // supplies its rows. Every query returns columns named Symbol and JointTag, and the
        // software queries also return CountTag.
        SourceConfig = new SourceConfig()
        {{
            // Holds sixteen sources. The ones whose SQL ends "where 1<>1" add no rows. The six
            // that return rows are edition, version, suite, hardware model, CPU model and host
            // logon, plus taxonomy.
            Clusters = new ArrayList<TransferConfig>()
            {{
                //sources selecting "where 1<>1" only declare the domain and return no rows.
                add(new TransferConfig()
                {{
                    SourceName = "[CAT_MANUFACTURER]";
                    SrcSelectCommand = "SELECT '' as Symbol, '' as JointTag from [BDNA_PUBLISH].[dbo].[CAT_MANUFACTURER] where 1<>1";
                }});

                add(new TransferConfig()
                {{
                    SourceName = "[CAT_SW_PRODUCT]";
                    SrcSelectCommand = "SELECT '' as Symbol, '' as JointTag from [BDNA_PUBLISH].[dbo].[CAT_SW_PRODUCT] where 1<>1";
                }});

                add(new TransferConfig()
                {{
                    // The dotted name marks a sub-field of the product domain. The query reads
                    // CAT_SW_PRODUCT, the same table as the plain product source.
                    SourceName = "[CAT_SW_PRODUCT.VENDOR_CATEGORY]";
                    SrcSelectCommand = "SELECT '' as Symbol, '' as JointTag from [BDNA_PUBLISH].[dbo].[CAT_SW_PRODUCT] where 1<>1";
                }});

                add(new TransferConfig()
                {{
                    SourceName = "[CAT_SW_EDITION]";
                    // In CountTag, each SUM(1) counts the matching joined rows. SUM over no rows
                    // is NULL, so ISNULL turns it into '0', and a product with no usage rows gives
                    // "[@@@GLOBAL]:::USED:::0". The count subqueries match on product id alone, so
                    // every edition of one product gets the same three counts. SQL Server's + on a
                    // NULL string yields NULL, so the "is not null" tests keep Symbol and JointTag
                    // from collapsing to NULL. "top 1000" has no ORDER BY, so which 1000 rows come
                    // back is not defined.
                    SrcSelectCommand = "SELECT top 1000 DM.[MANUFACTURER]/* + ' ' + DS.[SUITE]*/ + ' ' + DP.[SOFTWARE] + ' ' + DE.[EDITION]/* + ' ' + DV.[VERSION] + ' ' + DR.[RELEASE]*/ as Symbol, '[@@@GLOBAL]:::USED:::'     +ISNULL((SELECT CAST(SUM(1) as NVARCHAR(64)) from [BDNA_PUBLISH].[dbo].[MATCH_HOST_SW_USAGE]    as CCC join [BDNA_PUBLISH].[dbo].[MATCH_HOST_SW_PROD] as CCP on CCC.[CAT_SW_UUID]=CCP.[CAT_SW_UUID] where /*CCP.[CAT_MANUFACTURER_ID]=DM.[CAT_MANUFACTURER_ID] and*/ CCP.[CAT_SW_PRODUCT_ID]=DP.[CAT_SW_PRODUCT_ID] /*and CCP.[CAT_SW_EDITION_ID]=DE.[CAT_SW_EDITION_ID]*/),'0') +',,,'+ '[@@@GLOBAL]:::INSTALLED:::'+ISNULL((SELECT CAST(SUM(1) as NVARCHAR(64)) from [BDNA_PUBLISH].[dbo].[MATCH_HOST_SW_PROD_DET] as CCC join [BDNA_PUBLISH].[dbo].[MATCH_HOST_SW_PROD] as CCP on CCC.[CAT_SW_UUID]=CCP.[CAT_SW_UUID] where /*CCP.[CAT_MANUFACTURER_ID]=DM.[CAT_MANUFACTURER_ID] and*/ CCP.[CAT_SW_PRODUCT_ID]=DP.[CAT_SW_PRODUCT_ID] /*and CCP.[CAT_SW_EDITION_ID]=DE.[CAT_SW_EDITION_ID]*/),'0') +',,,'+ '[@@@GLOBAL]:::PURCHASED:::'+ISNULL((SELECT CAST(SUM(1) as NVARCHAR(64)) from [BDNA_PUBLISH].[dbo].[MATCH_PO_ENT_SW_PROD]   as CCC join [BDNA_PUBLISH].[dbo].[MATCH_HOST_SW_PROD] as CCP on CCC.[CAT_SW_UUID]=CCP.[CAT_SW_UUID] where /*CCP.[CAT_MANUFACTURER_ID]=DM.[CAT_MANUFACTURER_ID] and*/ CCP.[CAT_SW_PRODUCT_ID]=DP.[CAT_SW_PRODUCT_ID] /*and CCP.[CAT_SW_EDITION_ID]=DE.[CAT_SW_EDITION_ID]*/),'0')/* +',,,'+*/ as CountTag, /*'[CAT_SW_SUITE]'+':::'+DS.[SUITE]+':::'+CAST(DS.[CAT_SW_SUITE_ID] as NVARCHAR(64)) +',,,'+ '[CAT_SW_RELEASE]'+':::'+DR.[RELEASE]+':::'+CAST(DR.[CAT_SW_RELEASE_ID] as NVARCHAR(64)) +',,,'+ '[CAT_SW_VERSION]'+':::'+DV.[VERSION]+':::'+CAST(DV.[CAT_SW_VERSION_ID] as NVARCHAR(64)) +',,,'+*/ '[CAT_SW_EDITION]'+':::'+DE.[EDITION]+':::'+CAST(DE.[CAT_SW_EDITION_ID] as NVARCHAR(64)) +',,,'+ '[CAT_SW_PRODUCT]'+':::'+DP.[SOFTWARE]+':::'+CAST(DP.[CAT_SW_PRODUCT_ID] as NVARCHAR(64)) +',,,'+ '[CAT_MANUFACTURER]'+':::'+DM.[MANUFACTURER]+':::'+CAST(DM.[CAT_MANUFACTURER_ID] as NVARCHAR(64))/* +',,,'+ '[CAT_SW_PRODUCT.VENDOR_CATEGORY]'+':::'+ISNULL(DP.[VENDOR_CATEGORY],'N/A')+':::'+CAST(DP.[CAT_SW_PRODUCT_ID] as NVARCHAR(64))*/ as JointTag from [BDNA_PUBLISH].[dbo].[CAT_SW_EDITION] as DE join [BDNA_PUBLISH].[dbo].[CAT_SW_PRODUCT] as DP on DP.[CAT_SW_PRODUCT_ID]=DE.[CAT_SW_PRODUCT_ID] join [BDNA_PUBLISH].[dbo].[CAT_MANUFACTURER] as DM on DM.[CAT_MANUFACTURER_ID]=DP.[CAT_MANUFACTURER_ID] where /*and*/ DE.[EDITION] is not null and DP.[SOFTWARE] is not null and DM.[MANUFACTURER] is not null ";
                }});

                add(new TransferConfig()
                {{
                    // The version query below writes entries under this dotted tag carrying the
                    // version id, as in "[CAT_SW_VERSION.SUBVERSION]:::N/A:::5". Declaring the
                    // name here keeps that domain known even though this query returns nothing.
                    SourceName = "[CAT_SW_VERSION.SUBVERSION]";
                    SrcSelectCommand = "SELECT '' as Symbol, '' as JointTag from [BDNA_PUBLISH].[dbo].[CAT_SW_VERSION] where 1<>1";
                }});

                add(new TransferConfig()
                {{
                    SourceName = "[CAT_SW_VERSION.PATCHLEVEL]";
                    SrcSelectCommand = "SELECT '' as Symbol, '' as JointTag from [BDNA_PUBLISH].[dbo].[CAT_SW_VERSION] where 1<>1";
                }});

                add(new TransferConfig()
                {{
                    // Symbol joins manufacturer, software, version group, version, subversion and
                    // patch level. A null subversion or patch level becomes "N/A" through ISNULL,
                    // so "M S 10 10.2 N/A N/A" is a possible Symbol, while nulls in the other
                    // joined names are removed by the WHERE tests.
                    SourceName = "[CAT_SW_VERSION]";
                    // JointTag lists six entries: version, version group, the two dotted version
                    // sub-fields, product and manufacturer. The sub-field entries reuse
                    // CAT_SW_VERSION_ID as their id, because they describe the same version row.
                    // CountTag is built the same way as in the edition query, again keyed on
                    // product id only.
                    SrcSelectCommand = "SELECT top 1000 DM.[MANUFACTURER]/* +'  ' + DS.[SUITE]*/ + ' ' + DP.[SOFTWARE]/* + ' ' + DE.[EDITION]*/ + ' ' + DG.[VERSION_GROUP] + ' ' + DV.[VERSION] + ' ' + ISNULL(DV.[SUBVERSION],'N/A') + ' ' + ISNULL(DV.[PATCHLEVEL],'N/A')/* + ' ' + DR.[RELEASE]*/ as Symbol, '[@@@GLOBAL]:::USED:::'     +ISNULL((SELECT CAST(SUM(1) as NVARCHAR(64)) from [BDNA_PUBLISH].[dbo].[MATCH_HOST_SW_USAGE]    as CCC join [BDNA_PUBLISH].[dbo].[MATCH_HOST_SW_PROD] as CCP on CCC.[CAT_SW_UUID]=CCP.[CAT_SW_UUID] where /*CCP.[CAT_MANUFACTURER_ID]=DM.[CAT_MANUFACTURER_ID] and*/ CCP.[CAT_SW_PRODUCT_ID]=DP.[CAT_SW_PRODUCT_ID] /*and CCP.[CAT_SW_EDITION_ID]=DE.[CAT_SW_EDITION_ID]*/),'0') +',,,'+ '[@@@GLOBAL]:::INSTALLED:::'+ISNULL((SELECT CAST(SUM(1) as NVARCHAR(64)) from [BDNA_PUBLISH].[dbo].[MATCH_HOST_SW_PROD_DET] as CCC join [BDNA_PUBLISH].[dbo].[MATCH_HOST_SW_PROD] as CCP on CCC.[CAT_SW_UUID]=CCP.[CAT_SW_UUID] where /*CCP.[CAT_MANUFACTURER_ID]=DM.[CAT_MANUFACTURER_ID] and*/ CCP.[CAT_SW_PRODUCT_ID]=DP.[CAT_SW_PRODUCT_ID] /*and CCP.[CAT_SW_EDITION_ID]=DE.[CAT_SW_EDITION_ID]*/),'0') +',,,'+ '[@@@GLOBAL]:::PURCHASED:::'+ISNULL((SELECT CAST(SUM(1) as NVARCHAR(64)) from [BDNA_PUBLISH].[dbo].[MATCH_PO_ENT_SW_PROD]   as CCC join [BDNA_PUBLISH].[dbo].[MATCH_HOST_SW_PROD] as CCP on CCC.[CAT_SW_UUID]=CCP.[CAT_SW_UUID] where /*CCP.[CAT_MANUFACTURER_ID]=DM.[CAT_MANUFACTURER_ID] and*/ CCP.[CAT_SW_PRODUCT_ID]=DP.[CAT_SW_PRODUCT_ID] /*and CCP.[CAT_SW_EDITION_ID]=DE.[CAT_SW_EDITION_ID]*/),'0')/* +',,,'+*/ as CountTag, /*'[CAT_SW_SUITE]'+':::'+DS.[SUITE]+':::'+CAST(DS.[CAT_SW_SUITE_ID] as NVARCHAR(64)) +',,,'+ '[CAT_SW_RELEASE]'+':::'+DR.[RELEASE]+':::'+CAST(DR.[CAT_SW_RELEASE_ID] as NVARCHAR(64)) +',,,'+*/ '[CAT_SW_VERSION]'+':::'+DV.[VERSION]+':::'+CAST(DV.[CAT_SW_VERSION_ID] as NVARCHAR(64)) +',,,'+ '[CAT_SW_VERSION_GROUP]'+':::'+DG.[VERSION_GROUP]+':::'+CAST(DG.[CAT_SW_VERSION_GROUP_ID] as NVARCHAR(64)) +',,,'+ '[CAT_SW_VERSION.SUBVERSION]'+':::'+ISNULL(DV.[SUBVERSION],'N/A')+':::'+CAST(DV.[CAT_SW_VERSION_ID] as NVARCHAR(64)) +',,,'+ '[CAT_SW_VERSION.PATCHLEVEL]'+':::'+ISNULL(DV.[PATCHLEVEL],'N/A')+':::'+CAST(DV.[CAT_SW_VERSION_ID] as NVARCHAR(64)) +',,,'+ '[CAT_SW_PRODUCT]'+':::'+DP.[SOFTWARE]+':::'+CAST(DP.[CAT_SW_PRODUCT_ID] as NVARCHAR(64)) +',,,'+ '[CAT_MANUFACTURER]'+':::'+DM.[MANUFACTURER]+':::'+CAST(DM.[CAT_MANUFACTURER_ID] as NVARCHAR(64))/* +',,,'+ '[CAT_SW_PRODUCT.VENDOR_CATEGORY]'+':::'+ISNULL(DP.[VENDOR_CATEGORY],'N/A')+':::'+CAST(DP.[CAT_SW_PRODUCT_ID] as NVARCHAR(64))*/ as JointTag from [BDNA_PUBLISH].[dbo].[CAT_SW_VERSION] as DV join [BDNA_PUBLISH].[dbo].[CAT_SW_VERSION_GROUP] as DG on DG.[CAT_SW_VERSION_GROUP_ID]=DV.[CAT_SW_VERSION_GROUP_ID] join [BDNA_PUBLISH].[dbo].[CAT_SW_PRODUCT] as DP on DP.[CAT_SW_PRODUCT_ID]=DV.[CAT_SW_PRODUCT_ID] join [BDNA_PUBLISH].[dbo].[CAT_MANUFACTURER] as DM on DM.[CAT_MANUFACTURER_ID]=DP.[CAT_MANUFACTURER_ID] where DV.[VERSION] is not null and DG.[VERSION_GROUP] is not null /*and DE.[EDITION] is not null*/ and DP.[SOFTWARE] is not null and DM.[MANUFACTURER] is not null ";
                }});

                add(new TransferConfig()
                {{
                    SourceName = "[CAT_SW_VERSION_GROUP]";
                    SrcSelectCommand = "SELECT '' as Symbol, '' as JointTag from [BDNA_PUBLISH].[dbo].[CAT_SW_VERSION_GROUP] where 1<>1";
                }});

                add(new TransferConfig()
                {{
                    SourceName = "[CAT_SW_RELEASE]";
                    SrcSelectCommand = "SELECT '' as Symbol, '' as JointTag from [BDNA_PUBLISH].[dbo].[CAT_SW_RELEASE] where 1<>1";
                }});

                add(new TransferConfig()
                {{
                    // The suite query is the widest: it joins suite to release, version, version
                    // group, edition, product and manufacturer. Its JointTag carries nine entries,
                    // including both dotted version sub-fields, and Symbol concatenates all ten
                    // name parts.
                    SourceName = "[CAT_SW_SUITE]";
                    // The inner joins drop any suite whose release, version, version group,
                    // edition, product or manufacturer row is missing. Rows with a null in one of
                    // the columns tested in WHERE are dropped as well.
                    SrcSelectCommand = "SELECT top 1000 DM.[MANUFACTURER]+' '+ DS.[SUITE]+' '+ DP.[SOFTWARE] + ' ' + DE.[EDITION] + ' ' + DG.[VERSION_GROUP] + ' ' + DV.[VERSION] + ' ' + ISNULL(DV.[SUBVERSION],'N/A') + ' ' + ISNULL(DV.[PATCHLEVEL],'N/A') + ' ' + DR.[RELEASE] as Symbol, '[@@@GLOBAL]:::USED:::'     +ISNULL((SELECT CAST(SUM(1) as NVARCHAR(64)) from [BDNA_PUBLISH].[dbo].[MATCH_HOST_SW_USAGE]    as CCC join [BDNA_PUBLISH].[dbo].[MATCH_HOST_SW_PROD] as CCP on CCC.[CAT_SW_UUID]=CCP.[CAT_SW_UUID] where /*CCP.[CAT_MANUFACTURER_ID]=DM.[CAT_MANUFACTURER_ID] and*/ CCP.[CAT_SW_PRODUCT_ID]=DP.[CAT_SW_PRODUCT_ID] /*and CCP.[CAT_SW_EDITION_ID]=DE.[CAT_SW_EDITION_ID]*/),'0') +',,,'+ '[@@@GLOBAL]:::INSTALLED:::'+ISNULL((SELECT CAST(SUM(1) as NVARCHAR(64)) from [BDNA_PUBLISH].[dbo].[MATCH_HOST_SW_PROD_DET] as CCC join [BDNA_PUBLISH].[dbo].[MATCH_HOST_SW_PROD] as CCP on CCC.[CAT_SW_UUID]=CCP.[CAT_SW_UUID] where /*CCP.[CAT_MANUFACTURER_ID]=DM.[CAT_MANUFACTURER_ID] and*/ CCP.[CAT_SW_PRODUCT_ID]=DP.[CAT_SW_PRODUCT_ID] /*and CCP.[CAT_SW_EDITION_ID]=DE.[CAT_SW_EDITION_ID]*/),'0') +',,,'+ '[@@@GLOBAL]:::PURCHASED:::'+ISNULL((SELECT CAST(SUM(1) as NVARCHAR(64)) from [BDNA_PUBLISH].[dbo].[MATCH_PO_ENT_SW_PROD]   as CCC join [BDNA_PUBLISH].[dbo].[MATCH_HOST_SW_PROD] as CCP on CCC.[CAT_SW_UUID]=CCP.[CAT_SW_UUID] where /*CCP.[CAT_MANUFACTURER_ID]=DM.[CAT_MANUFACTURER_ID] and*/ CCP.[CAT_SW_PRODUCT_ID]=DP.[CAT_SW_PRODUCT_ID] /*and CCP.[CAT_SW_EDITION_ID]=DE.[CAT_SW_EDITION_ID]*/),'0')/* +',,,'+*/ as CountTag, '[CAT_SW_SUITE]'+':::'+DS.[SUITE]+':::'+CAST(DS.[CAT_SW_SUITE_ID] as NVARCHAR(64)) +',,,'+ '[CAT_SW_RELEASE]'+':::'+DR.[RELEASE]+':::'+CAST(DR.[CAT_SW_RELEASE_ID] as NVARCHAR(64)) +',,,'+ '[CAT_SW_VERSION]'+':::'+DV.[VERSION]+':::'+CAST(DV.[CAT_SW_VERSION_ID] as NVARCHAR(64)) +',,,'+ '[CAT_SW_VERSION_GROUP]'+':::'+DG.[VERSION_GROUP]+':::'+CAST(DG.[CAT_SW_VERSION_GROUP_ID] as NVARCHAR(64)) +',,,'+ '[CAT_SW_VERSION.SUBVERSION]'+':::'+ISNULL(DV.[SUBVERSION],'N/A')+':::'+CAST(DV.[CAT_SW_VERSION_ID] as NVARCHAR(64)) +',,,'+ '[CAT_SW_VERSION.PATCHLEVEL]'+':::'+ISNULL(DV.[PATCHLEVEL],'N/A')+':::'+CAST(DV.[CAT_SW_VERSION_ID] as NVARCHAR(64)) +',,,'+ '[CAT_SW_EDITION]'+':::'+DE.[EDITION]+':::'+CAST(DE.[CAT_SW_EDITION_ID] as NVARCHAR(64)) +',,,'+ '[CAT_SW_PRODUCT]'+':::'+DP.[SOFTWARE]+':::'+CAST(DP.[CAT_SW_PRODUCT_ID] as NVARCHAR(64)) +',,,'+ '[CAT_MANUFACTURER]'+':::'+DM.[MANUFACTURER]+':::'+CAST(DM.[CAT_MANUFACTURER_ID] as NVARCHAR(64))/* +',,,'+ '[CAT_SW_PRODUCT.VENDOR_CATEGORY]'+':::'+ISNULL(DP.[VENDOR_CATEGORY],'N/A')+':::'+CAST(DP.[CAT_SW_PRODUCT_ID] as NVARCHAR(64))*/ as JointTag from [BDNA_PUBLISH].[dbo].[CAT_SW_SUITE] as DS join [BDNA_PUBLISH].[dbo].[CAT_SW_RELEASE] as DR on DR.[CAT_SW_RELEASE_ID]=DS.[CAT_SW_RELEASE_ID] join [BDNA_PUBLISH].[dbo].[CAT_SW_VERSION] as DV on DV.[CAT_SW_VERSION_ID]=DS.[CAT_SW_VERSION_ID] join [BDNA_PUBLISH].[dbo].[CAT_SW_VERSION_GROUP] as DG on DG.[CAT_SW_VERSION_GROUP_ID]=DV.[CAT_SW_VERSION_GROUP_ID] join [BDNA_PUBLISH].[dbo].[CAT_SW_EDITION] as DE on DE.[CAT_SW_EDITION_ID]=DS.[CAT_SW_EDITION_ID] join [BDNA_PUBLISH].[dbo].[CAT_SW_PRODUCT] as DP on DP.[CAT_SW_PRODUCT_ID]=DE.[CAT_SW_PRODUCT_ID] join [BDNA_PUBLISH].[dbo].[CAT_MANUFACTURER] as DM on DM.[CAT_MANUFACTURER_ID]=DP.[CAT_MANUFACTURER_ID] where DS.[SUITE] is not null and DR.[RELEASE] is not null and DV.[VERSION] is not null and DE.[EDITION] is not null and DP.[SOFTWARE] is not null and DM.[MANUFACTURER] is not null ";
                }});

                add(new TransferConfig()
                {{
                    SourceName = "[CAT_HW_PRODUCT]";
                    SrcSelectCommand = "SELECT '' as Symbol, '' as JointTag from [BDNA_PUBLISH].[dbo].[CAT_HW_PRODUCT] where 1<>1";
                }});

                add(new TransferConfig()
                {{
                    // No CountTag here. JointTag lists model, product and manufacturer, for
                    // example
                    // "[CAT_HW_MODEL]:::X:::7,,,[CAT_HW_PRODUCT]:::P:::3,,,[CAT_MANUFACTURER]:::M:::1",
                    // with Symbol "M P X".
                    SourceName = "[CAT_HW_MODEL]";
                    SrcSelectCommand = "SELECT top 1000 DM.[MANUFACTURER]+' '+ DP.[PRODUCT]+' '+ DO.[MODEL] as Symbol, '[CAT_HW_MODEL]'+':::'+DO.[MODEL]+':::'+CAST(DO.[CAT_HW_MODEL_ID] as NVARCHAR(64)) +',,,'+ '[CAT_HW_PRODUCT]'+':::'+DP.[PRODUCT]+':::'+CAST(DP.[CAT_HW_PRODUCT_ID] as NVARCHAR(64)) +',,,'+ '[CAT_MANUFACTURER]'+':::'+DM.[MANUFACTURER]+':::'+CAST(DM.[CAT_MANUFACTURER_ID] as NVARCHAR(64)) as JointTag from [BDNA_PUBLISH].[dbo].[CAT_HW_MODEL] as DO join [BDNA_PUBLISH].[dbo].[CAT_HW_PRODUCT] as DP on DP.[CAT_HW_PRODUCT_ID]=DO.[CAT_HW_PRODUCT_ID] join [BDNA_PUBLISH].[dbo].[CAT_MANUFACTURER] as DM on DM.[CAT_MANUFACTURER_ID]=DP.[CAT_MANUFACTURER_ID] where DO.[MODEL] is not null and DP.[PRODUCT] is not null and DM.[MANUFACTURER] is not null ";
                }});

                add(new TransferConfig()
                {{
                    // Two-entry JointTag (CPU model and manufacturer) and Symbol "manufacturer
                    // model". There is no CountTag.
                    SourceName = "[CAT_CPU_MODEL]";
                    SrcSelectCommand = "SELECT top 1000 DM.[MANUFACTURER]+' '+ DP.[MODEL] as Symbol, '[CAT_CPU_MODEL]'+':::'+DP.[MODEL]+':::'+CAST(DP.[CAT_CPU_MODEL_ID] as NVARCHAR(64)) +',,,'+ '[CAT_MANUFACTURER]'+':::'+DM.[MANUFACTURER]+':::'+CAST(DM.[CAT_MANUFACTURER_ID] as NVARCHAR(64)) as JointTag from [BDNA_PUBLISH].[dbo].[CAT_CPU_MODEL] as DP join [BDNA_PUBLISH].[dbo].[CAT_MANUFACTURER] as DM on DM.[CAT_MANUFACTURER_ID]=DP.[CAT_MANUFACTURER_ID] where DP.[MODEL] is not null and DM.[MANUFACTURER] is not null ";
                }});

                add(new TransferConfig()
                {{
                    SourceName = "[DISC_HOSTS]";
                    SrcSelectCommand = "SELECT '' as Symbol, '' as JointTag from [BDNA_PUBLISH].[dbo].[DISC_HOSTS] where 1<>1";
                }});

                add(new TransferConfig()
                {{
                    // The logon entry's id part is the literal '0', because the query reads no
                    // logon id column. The host entry carries HOST_ID, so for host H (id 9) and
                    // logon U the JointTag is
                    // "[DISC_HOSTS_USERLOGON]:::U:::0,,,[DISC_HOSTS]:::H:::9".
                    SourceName = "[DISC_HOSTS_USERLOGON]";
                    SrcSelectCommand = "SELECT top 1000 DH.[HOSTNAME]+' '+ DU.[USERLOGON] as Symbol, '[DISC_HOSTS_USERLOGON]'+':::'+DU.[USERLOGON]+':::'+'0' +',,,'+ '[DISC_HOSTS]'+':::'+DH.[HOSTNAME]+':::'+CAST(DH.[HOST_ID] as NVARCHAR(64)) as JointTag from [BDNA_PUBLISH].[dbo].[DISC_HOSTS_USERLOGON] as DU join [BDNA_PUBLISH].[dbo].[DISC_HOSTS] as DH on DH.[HOST_ID]=DU.[HOST_ID] where DU.[USERLOGON] is not null and DH.[HOSTNAME] is not null ";
                }});

                add(new TransferConfig()
                {{
                    // Unlike the other sources, JointTag here is only the id cast to text, with no
                    // tag or ":::" parts and no ",,," list. Symbol is the taxonomy name.
                    SourceName = "[CAT_TAXONOMY2012]";
                    SrcSelectCommand = "SELECT top 1000 [TAXONOMY2012] as Symbol, CAST([CAT_TAXONOMY2012_ID] as NVARCHAR(64)) as JointTag from [BDNA_PUBLISH].[dbo].[CAT_TAXONOMY2012] where [TAXONOMY2012] is not null";
                }});
            }};
        }};


        // Symbol settings. The placeholder map is empty, and the four flags below are all false.
        SymbolConfig = new SymbolConfig()
        {{
            PlaceholderMap = new HashMap<String, String>()
            {{
            }};
            IsIndexingJointTagsOfTermString = false;
            IsCalcJoinCountOfClauses = false;
            IsCalcTermCountOfClauses = false;
            IsCalcJoinExistOfDomainClauses = false;

            // Each phrase key maps to the domain tags it is built from. FindIfWhat passes this map
            // to DomainClusterHelper.ReduceKey and ReduceDefinition passes it to
            // DomainClusterHelper.ReduceDefinition. The key that comes back is then looked up by
            // exact string in DomainClusterFilterExistingMap and DomainClusterOutputDefineMap.
            DomainClusterInputDefineMap = new HashMap<String, String[]>()
            {{
                // The click and typed-version phrases list the same two tags, [CAT_SW_PRODUCT] and
                // [CAT_SW_VERSION_GROUP]. The typed product phrase lists only the product, and the
                // typed edition phrase lists product and edition.
                put("If a user click Software.", new String[] { "[CAT_SW_PRODUCT]", "[CAT_SW_VERSION_GROUP]" });
                put("If a user types a Software Products.", new String[] { "[CAT_SW_PRODUCT]" });
                put("If a user types a Software Products + Version.", new String[] { "[CAT_SW_PRODUCT]", "[CAT_SW_VERSION_GROUP]" });
                put("If a user types a Software Products + Edition.", new String[] { "[CAT_SW_PRODUCT]", "[CAT_SW_EDITION]" });

                put("If a user click Hardware.", new String[] { "[CAT_HW_PRODUCT]" });
                put("If a user types a Hardware Products.", new String[] { "[CAT_HW_PRODUCT]" });

                put("If a user click Taxonomy.",  new String[]  { "[CAT_TAXONOMY2012]" });
                put("If a user types a Taxonomy.",  new String[]  { "[CAT_TAXONOMY2012]" });

                // The click-System phrase uses [DISC_HOSTS], and the typed-user phrase uses
                // [DISC_HOSTS_USERLOGON], the two source names declared above.
                put("If a user click System.",  new String[]  { "[DISC_HOSTS]" });
                put("If a user types a User name.",  new String[]  { "[DISC_HOSTS_USERLOGON]" });

                put("If a user click CPU.",  new String[]  { "[CAT_CPU_MODEL]" });
                put("If a user types a CPU name.",  new String[]  { "[CAT_CPU_MODEL]" });

                put("If a user click manufacturer.",  new String[]  { "[CAT_MANUFACTURER]" });
                put("If a user types a manufacturer.",  new String[]  { "[CAT_MANUFACTURER]" });
            }};

            // used by output,do not include Global table.
            DomainClusterOutputDefineMap = new HashMap<String, Map <String,DomainConfig>>()
            {{
                // Phrase key, then group label, then DomainConfig. GetClausedByGrouped reads two
                // parts of each DomainConfig. AntiClair is the domain whose
                // "JOINT:DOMAIN<AntiClair>:CLAUSES" field is read from the indexed document.
                // Clairs lists the names that are replaced, in order, by matching TERM values. The
                // labels under each key must equal the labels returned by the same key's function
                // in DomainClusterFilterExistingMap; otherwise getMapped receives a null
                // DomainConfig.
                put("If a user click manufacturer.", new HashMap<String,DomainConfig>()
                {{
                    put("Manufacturer", new DomainConfig("[CAT_MANUFACTURER]", new String[]{"[CAT_MANUFACTURER]"}));
                }});

                put("If a user types a manufacturer.", new HashMap<String,DomainConfig>()
                {{
                    put("Manufacturer", new DomainConfig("[CAT_MANUFACTURER]", new String[]{"[CAT_MANUFACTURER]"}));
                    put("Manufacturer + Software + Major Version + Edition", new DomainConfig("[CAT_SW_SUITE]", new String[]{"[CAT_MANUFACTURER]","[CAT_SW_PRODUCT]","[CAT_SW_VERSION_GROUP]","[CAT_SW_EDITION]"}));
                    // "Hardware Products" and "CPU Products" are not domain tags. getFormatted
                    // keeps a name it cannot find among the clause domains, so with manufacturer
                    // TERM "M1" this group formats as "M1 Hardware Products".
                    put("Manufacturer Hardware Products", new DomainConfig("[CAT_HW_MODEL]", new String[]{"[CAT_MANUFACTURER]","Hardware Products"}));
                    put("Manufacturer CPU Products", new DomainConfig("[CAT_CPU_MODEL]", new String[]{"[CAT_MANUFACTURER]","CPU Products"}));
                }});

                put("If a user click Software.", new HashMap<String,DomainConfig>()
                {{
                    put("Manufacturer + Software + Major Version + Edition", new DomainConfig("[CAT_SW_SUITE]", new String[]{"[CAT_MANUFACTURER]","[CAT_SW_PRODUCT]","[CAT_SW_VERSION_GROUP]","[CAT_SW_EDITION]"}));
                }});
                put("If a user types a Software Products.", new HashMap<String,DomainConfig>()
                {{
                    // Two labels here map to different AntiClair domains. "Manufacturer +
                    // Software" reads the version clauses, and "Manufacturer + Software + Major
                    // Version" reads the suite clauses, even though their Clairs lists overlap.
                    put("Manufacturer + Software", new DomainConfig("[CAT_SW_VERSION]", new String[]{"[CAT_MANUFACTURER]","[CAT_SW_PRODUCT]"}));
                    put("Manufacturer + Software + Major Version", new DomainConfig("[CAT_SW_SUITE]", new String[]{"[CAT_MANUFACTURER]","[CAT_SW_PRODUCT]","[CAT_SW_VERSION_GROUP]"}));
                }});
                put("If a user types a Software Products + Version.", new HashMap<String,DomainConfig>()
                {{
                    put("Manufacturer + Software + Major Version", new DomainConfig("[CAT_SW_VERSION]", new String[]{"[CAT_MANUFACTURER]","[CAT_SW_PRODUCT]","[CAT_SW_VERSION_GROUP]"}));
                    put("Manufacturer + Software + Major Version + Edition", new DomainConfig("[CAT_SW_SUITE]", new String[]{"[CAT_MANUFACTURER]","[CAT_SW_PRODUCT]","[CAT_SW_VERSION_GROUP]","[CAT_SW_EDITION]"}));
                }});
                put("If a user types a Software Products + Edition.", new HashMap<String,DomainConfig>()
                {{
                    put("Manufacturer + Software + Edition", new DomainConfig("[CAT_SW_EDITION]", new String[]{"[CAT_MANUFACTURER]","[CAT_SW_PRODUCT]","[CAT_SW_EDITION]"}));
                    put("Manufacturer + Software + Major Version + Edition", new DomainConfig("[CAT_SW_SUITE]", new String[]{"[CAT_MANUFACTURER]","[CAT_SW_PRODUCT]","[CAT_SW_VERSION_GROUP]","[CAT_SW_EDITION]"}));
                }});

                put("If a user click Hardware.", new HashMap<String,DomainConfig>()
                {{
                    put("Manufacturer + HW Product + HW Model", new DomainConfig("[CAT_HW_MODEL]", new String[]{"[CAT_MANUFACTURER]","[CAT_HW_PRODUCT]","[CAT_HW_MODEL]"}));
                }});
                put("If a user types a Hardware Products.", new HashMap<String,DomainConfig>()
                {{
                    put("Manufacturer + HW Product", new DomainConfig("[CAT_HW_MODEL]", new String[]{"[CAT_MANUFACTURER]","[CAT_HW_PRODUCT]"}));
                    put("Manufacturer + HW Product + HW Model", new DomainConfig("[CAT_HW_MODEL]", new String[]{"[CAT_MANUFACTURER]","[CAT_HW_PRODUCT]","[CAT_HW_MODEL]"}));
                }});

                put("If a user click Taxonomy.", new HashMap<String,DomainConfig>()
                {{
                    put("Taxonomy Name", new DomainConfig("[CAT_TAXONOMY2012]", new String[]{"[CAT_TAXONOMY2012]"}));
                }});
                put("If a user types a Taxonomy.", new HashMap<String,DomainConfig>()
                {{
                    put("Taxonomy Name", new DomainConfig("[CAT_TAXONOMY2012]", new String[]{"[CAT_TAXONOMY2012]"}));
                }});

                put("If a user click System.", new HashMap<String,DomainConfig>()
                {{
                    // The group reads clauses from the [DISC_HOSTS_USERLOGON] document field but
                    // names only [DISC_HOSTS] in Clairs, so the formatted text is the host TERM
                    // alone.
                    put("System Name", new DomainConfig("[DISC_HOSTS_USERLOGON]", new String[]{"[DISC_HOSTS]"}));
                }});
                put("If a user types a System name.", new HashMap<String,DomainConfig>()
                {{
                    put("System Name", new DomainConfig("[DISC_HOSTS_USERLOGON]", new String[]{"[DISC_HOSTS]"}));
                }});

                put("If a user click User.", new HashMap<String,DomainConfig>()
                {{
                    put("User Name", new DomainConfig("[DISC_HOSTS_USERLOGON]", new String[]{"[DISC_HOSTS_USERLOGON]"}));
                }});
                put("If a user types a User name.", new HashMap<String,DomainConfig>()
                {{
                    put("User Name", new DomainConfig("[DISC_HOSTS_USERLOGON]", new String[]{"[DISC_HOSTS_USERLOGON]"}));
                }});

                put("If a user click CPU.", new HashMap<String,DomainConfig>()
                {{
                    put("CPU Name", new DomainConfig("[CAT_CPU_MODEL]", new String[]{"[CAT_CPU_MODEL]"}));
                }});
                put("If a user types a CPU name.", new HashMap<String,DomainConfig>()
                {{
                    put("CPU Name", new DomainConfig("[CAT_CPU_MODEL]", new String[]{"[CAT_CPU_MODEL]"}));
                }});

                // An empty group map. The matching filter function also returns an empty map, so a
                // Report search produces no groups and no Elasticsearch requests.
                put("If a user click Report.", new HashMap<String,DomainConfig>()
                {{
                }});
            }};

            // Each phrase key maps to a function. FilterByKey passes it the reduced TagUnion2
            // array, and the function returns group label to FilterConfig. FilterByKey reads
            // SearchFilters and TagFilters from each FilterConfig: every SearchFilters element is
            // used as-is, and every TagFilters element is turned into an EXIST range filter.
            DomainClusterFilterExistingMap = new HashMap<String,Delegate.Func1<TagUnion2[], Map<String, FilterConfig>> >()
            {{
                // Ignores its reduced argument and returns one fixed "Manufacturer" group.
                put("If a user click manufacturer.", new Delegate.Func1<TagUnion2[], Map<String, FilterConfig>>()
                {
                    @Override
                    public Map<String, FilterConfig> apply(TagUnion2[] reduced) throws Exception {
                        return new HashMap<String, FilterConfig>()
                        {{
                            // The filter array holds a single range clause, and the tag array
                            // holds one TagUnion2 with only Domain set.
                            put("Manufacturer", new FilterConfig(new LinkedHashMap[]
                            {
                                new LinkedHashMap<String, Object>()
                                {{
                                    put("range", new LinkedHashMap<String, Object>()
                                    {{
                                        // In Elasticsearch a range filter matches only documents
                                        // that have the field with a value in range. "gte 0" on a
                                        // counter field therefore keeps documents that have
                                        // [CAT_MANUFACTURER] counts and drops those without the
                                        // field.
                                        put("COUNT:DOMAIN[CAT_MANUFACTURER]:TERMSRC", new LinkedHashMap<String, Object>()
                                        {{
                                            put("gte", 0);
                                        }});
                                    }});
                                }}
                            },
                            new TagUnion2[]
                                {
                                    new TagUnion2()
                                    {{
                                        // Symbol is left unset. When it is null or empty,
                                        // FilterByKey drops the CLAUSE part, and this tag becomes
                                        // the range filter
                                        // "EXIST:DOMAIN[CAT_MANUFACTURER]:JOINTERM" >= 0.
                                        Domain = "[CAT_MANUFACTURER]";
                                    }}
                                }
                            ));
                        }};
                    }
                });
                // Returns four groups: manufacturer, suite, hardware model and CPU model. The
                // labels match the four entries for this key in DomainClusterOutputDefineMap, and
                // each group leads to its own index searches in FilterByKey.
                put("If a user types a manufacturer.", new Delegate.Func1<TagUnion2[], Map<String, FilterConfig>>()
                {
                    @Override
                    public Map<String, FilterConfig> apply(TagUnion2[] reduced) throws Exception {
                        String clause = StreamHelper.AsStream(reduced).Where(new Delegate.Func1<TagUnion2, Boolean>() {
                            @Override
                            public Boolean apply(TagUnion2 d) {
                                return d.Domain.compareTo("[CAT_MANUFACTURER]") == 0;
                            }
                        }).Single().Symbol;
                        clause = StringHelper.ToUpperInvariant(clause);

                        return new HashMap<String, FilterConfig>()
                        {{
                            put("Manufacturer", new FilterConfig(new LinkedHashMap[]
                                {
                                    new LinkedHashMap<String, Object>() {{
                                        put("range", new LinkedHashMap<String, Object>() {{
                                            put("COUNT:DOMAIN[CAT_MANUFACTURER]:TERMSRC", new LinkedHashMap<String, Object>() {{
                                                put("gte", 0);
                                            }});
                                        }});
                                    }},
                                },
                                new TagUnion2[] {
                                    new TagUnion2() {{
                                        Domain = "[CAT_MANUFACTURER]";
                                    }}}
                            ));
                            // The suite group filters on the SUITE counter and requires EXIST
                            // fields for manufacturer, product and version group. No edition tag
                            // is included here.
                            put("Manufacturer + Software + Major Version + Edition", new FilterConfig(new LinkedHashMap[]
                                {
                                    new LinkedHashMap<String, Object>() {{
                                        put("range", new LinkedHashMap<String, Object>() {{
                                            put("COUNT:DOMAIN[CAT_SW_SUITE]:TERMSRC", new LinkedHashMap<String, Object>() {{
                                                put("gte", 0);
                                            }});
                                        }});
                                    }},
                                },
                                new TagUnion2[] {
                                    new TagUnion2() {{
                                        Domain = "[CAT_MANUFACTURER]";
                                    }},new TagUnion2() {{
                                        Domain = "[CAT_SW_PRODUCT]";
                                    }},new TagUnion2() {{
                                        Domain = "[CAT_SW_VERSION_GROUP]";
                                    }}}
                            ));
                            // Hardware and CPU groups filter on the model counters. Their
                            // TagUnion2 lists name the manufacturer plus the hardware product or
                            // CPU model domain.
                            put("Manufacturer Hardware Products", new FilterConfig(new LinkedHashMap[]
                                {
                                    new LinkedHashMap<String, Object>() {{
                                        put("range", new LinkedHashMap<String, Object>() {{
                                            put("COUNT:DOMAIN[CAT_HW_MODEL]:TERMSRC", new LinkedHashMap<String, Object>() {{
                                                put("gte", 0);
                                            }});
                                        }});
                                    }},
                                },
                                new TagUnion2[] {
                                    new TagUnion2() {{
                                        Domain = "[CAT_MANUFACTURER]";
                                    }},new TagUnion2() {{
                                        Domain = "[CAT_HW_PRODUCT]";
                                    }}}
                            ));
                            put("Manufacturer CPU Products", new FilterConfig(new LinkedHashMap[]
                            {
                                new LinkedHashMap<String, Object>()
                                {{
                                    put("range", new LinkedHashMap<String, Object>()
                                    {{
                                        put("COUNT:DOMAIN[CAT_CPU_MODEL]:TERMSRC", new LinkedHashMap<String, Object>()
                                        {{
                                            put("gte", 0);
                                        }});
                                    }});
                                }},
                            },
                                new TagUnion2[]
                                {
                                    new TagUnion2()
                                    {{
                                        Domain = "[CAT_MANUFACTURER]";
                                    }},
                                    new TagUnion2()
                                    {{
                                        Domain = "[CAT_CPU_MODEL]";
                                    }}
                                }
                            ));
                        }};
                    }
                });

                // Ignores reduced. Its one suite group requires all four domains: manufacturer,
                // product, version group and edition.
                put("If a user click Software.", new Delegate.Func1<TagUnion2[], Map<String, FilterConfig>>()
                {
                    @Override
                    public Map<String, FilterConfig> apply(TagUnion2[] reduced) throws Exception {
                        return new HashMap<String, FilterConfig>()
                        {{
                            put("Manufacturer + Software + Major Version + Edition", new FilterConfig(new LinkedHashMap[]
                                {
                                    new LinkedHashMap<String, Object>() {{
                                        put("range", new LinkedHashMap<String, Object>() {{
                                            put("COUNT:DOMAIN[CAT_SW_SUITE]:TERMSRC", new LinkedHashMap<String, Object>() {{
                                                put("gte", 0);
                                            }});
                                        }});
                                    }},
                                },
                                new TagUnion2[] {
                                    new TagUnion2() {{
                                        Domain = "[CAT_MANUFACTURER]";
                                    }},new TagUnion2() {{
                                        Domain = "[CAT_SW_PRODUCT]";
                                    }},new TagUnion2() {{
                                        Domain = "[CAT_SW_VERSION_GROUP]";
                                    }},new TagUnion2() {{
                                        Domain = "[CAT_SW_EDITION]";
                                    }}}
                            ));
                        }};
                    }
                });
                // Two groups. "Manufacturer + Software" filters on the VERSION counter, and "+
                // Major Version" on the SUITE counter. Both require only manufacturer and product
                // EXIST fields.
                put("If a user types a Software Products.", new Delegate.Func1<TagUnion2[], Map<String, FilterConfig>>()
                {
                    @Override
                    public Map<String, FilterConfig> apply(TagUnion2[] reduced) throws Exception {
                        return new HashMap<String, FilterConfig>()
                        {{
                            put("Manufacturer + Software", new FilterConfig(new LinkedHashMap[]
                                {
                                    new LinkedHashMap<String, Object>() {{
                                        put("range", new LinkedHashMap<String, Object>() {{
                                            put("COUNT:DOMAIN[CAT_SW_VERSION]:TERMSRC", new LinkedHashMap<String, Object>() {{
                                                put("gte", 0);
                                            }});
                                        }});
                                    }},
                                },
                                new TagUnion2[] {
                                    new TagUnion2() {{
                                        Domain = "[CAT_MANUFACTURER]";
                                    }},new TagUnion2() {{
                                        Domain = "[CAT_SW_PRODUCT]";
                                    }}}
                            ));
                            put("Manufacturer + Software + Major Version", new FilterConfig(new LinkedHashMap[]
                                {
                                    new LinkedHashMap<String, Object>() {{
                                        put("range", new LinkedHashMap<String, Object>() {{
                                            put("COUNT:DOMAIN[CAT_SW_SUITE]:TERMSRC", new LinkedHashMap<String, Object>() {{
                                                put("gte", 0);
                                            }});
                                        }});
                                    }},
                                },
                                    new TagUnion2[] {
                                        new TagUnion2() {{
                                            Domain = "[CAT_MANUFACTURER]";
                                        }},new TagUnion2() {{
                                            Domain = "[CAT_SW_PRODUCT]";
                                        }}}
                            ));
                        }};
                    }
                });
                // The version-based group and the suite-based group below differ in their counter
                // field and in whether the edition EXIST filter is added.
                put("If a user types a Software Products + Version.", new Delegate.Func1<TagUnion2[], Map<String, FilterConfig>>()
                {
                    @Override
                    public Map<String, FilterConfig> apply(TagUnion2[] reduced) throws Exception {
                        String clauseVersion = StreamHelper.AsStream(reduced).Where(new Delegate.Func1<TagUnion2, Boolean>() {
                            @Override
                            public Boolean apply(TagUnion2 d) {
                                return d.Domain.compareTo("[CAT_SW_VERSION_GROUP]") == 0;
                            }
                        }).Single().Symbol;
                        clauseVersion = StringHelper.ToUpperInvariant(clauseVersion);
                        String clauseProduct = StreamHelper.AsStream(reduced).Where(new Delegate.Func1<TagUnion2, Boolean>() {
                            @Override
                            public Boolean apply(TagUnion2 d) {
                                return d.Domain.compareTo("[CAT_SW_PRODUCT]") == 0;
                            }
                        }).Single().Symbol;
                        clauseProduct = StringHelper.ToUpperInvariant(clauseProduct);
                        return new HashMap<String, FilterConfig>()
                        {{
                            put("Manufacturer + Software + Major Version", new FilterConfig(new LinkedHashMap[]
                                {
                                    new LinkedHashMap<String, Object>() {{
                                        put("range", new LinkedHashMap<String, Object>() {{
                                            put("COUNT:DOMAIN[CAT_SW_VERSION]:TERMSRC", new LinkedHashMap() {{
                                                put("gte", 0);
                                            }});
                                        }});
                                    }},
                                },
                                new TagUnion2[] {
                                    new TagUnion2() {{
                                        Domain = "[CAT_MANUFACTURER]";
                                    }},new TagUnion2() {{
                                        Domain = "[CAT_SW_PRODUCT]";
                                    }},new TagUnion2() {{
                                        Domain = "[CAT_SW_VERSION_GROUP]";
                                    }}}
                            ));
                            put("Manufacturer + Software + Major Version + Edition", new FilterConfig(new LinkedHashMap[]
                                {
                                    new LinkedHashMap<String, Object>() {{
                                        put("range", new LinkedHashMap<String, Object>() {{
                                            put("COUNT:DOMAIN[CAT_SW_SUITE]:TERMSRC", new LinkedHashMap() {{
                                                put("gte", 0);
                                            }});
                                        }});
                                    }},
                                },
                                new TagUnion2[] {
                                    new TagUnion2() {{
                                        Domain = "[CAT_MANUFACTURER]";
                                    }},new TagUnion2() {{
                                        Domain = "[CAT_SW_PRODUCT]";
                                    }},new TagUnion2() {{
                                        Domain = "[CAT_SW_VERSION_GROUP]";
                                    }},new TagUnion2() {{
                                        Domain = "[CAT_SW_EDITION]";
                                    }}}
                            ));
                        }};
                    }
                });
                // The edition group requires manufacturer, product and edition. The suite group
                // below requires manufacturer, product and version group, with no edition tag.
                put("If a user types a Software Products + Edition.", new Delegate.Func1<TagUnion2[], Map<String, FilterConfig>>()
                {
                    @Override
                    public Map<String, FilterConfig> apply(TagUnion2[] reduced) throws Exception {
                        String clauseEdition = StreamHelper.AsStream(reduced).Where(new Delegate.Func1<TagUnion2, Boolean>() {
                            @Override
                            public Boolean apply(TagUnion2 d) {
                                return d.Domain.compareTo("[CAT_SW_EDITION]") == 0;
                            }
                        }).Single().Symbol;
                        clauseEdition = StringHelper.ToUpperInvariant(clauseEdition);
                        String clauseProduct = StreamHelper.AsStream(reduced).Where(new Delegate.Func1<TagUnion2, Boolean>() {
                            @Override
                            public Boolean apply(TagUnion2 d) {
                                return d.Domain.compareTo("[CAT_SW_PRODUCT]") == 0;
                            }
                        }).Single().Symbol;
                        clauseProduct = StringHelper.ToUpperInvariant(clauseProduct);
                        return new HashMap<String, FilterConfig>()
                        {{
                            put("Manufacturer + Software + Edition", new FilterConfig(new LinkedHashMap[]
                                {
                                    new LinkedHashMap<String, Object>() {{
                                        put("range", new LinkedHashMap<String, Object>() {{
                                            put("COUNT:DOMAIN[CAT_SW_EDITION]:TERMSRC", new LinkedHashMap() {{
                                                put("gte", 0);
                                            }});
                                        }});
                                    }},
                                },
                                new TagUnion2[] {
                                    new TagUnion2() {{
                                        Domain = "[CAT_MANUFACTURER]";
                                    }},new TagUnion2() {{
                                        Domain = "[CAT_SW_PRODUCT]";
                                    }},new TagUnion2() {{
                                        Domain = "[CAT_SW_EDITION]";
                                    }}
                                }
                            ));
                            put("Manufacturer + Software + Major Version + Edition", new FilterConfig(new LinkedHashMap[]
                                {
                                    new LinkedHashMap<String, Object>() {{
                                        put("range", new LinkedHashMap<String, Object>() {{
                                            put("COUNT:DOMAIN[CAT_SW_SUITE]:TERMSRC", new LinkedHashMap() {{
                                                put("gte", 0);
                                            }});
                                        }});
                                    }},
                                },
                                new TagUnion2[] {
                                    new TagUnion2() {{
                                        Domain = "[CAT_MANUFACTURER]";
                                    }},new TagUnion2() {{
                                        Domain = "[CAT_SW_PRODUCT]";
                                    }},new TagUnion2() {{
                                        Domain = "[CAT_SW_VERSION_GROUP]";
                                    }}}
                            ));
                        }};
                    }
                });

                // One model group filtered on the HW_MODEL counter and on manufacturer, product
                // and model EXIST fields.
                put("If a user click Hardware.", new Delegate.Func1<TagUnion2[], Map<String, FilterConfig>>()
                {
                    @Override
                    public Map<String, FilterConfig> apply(TagUnion2[] reduced) throws Exception {
                        return new HashMap<String, FilterConfig>()
                        {{
                            put("Manufacturer + HW Product + HW Model", new FilterConfig(new LinkedHashMap[]
                                {
                                    new LinkedHashMap<String, Object>() {{
                                        put("range", new LinkedHashMap<String, Object>() {{
                                            put("COUNT:DOMAIN[CAT_HW_MODEL]:TERMSRC", new LinkedHashMap() {{
                                                put("gte", 0);
                                            }});
                                        }});
                                    }},
                                },
                                new TagUnion2[] {
                                    new TagUnion2() {{
                                        Domain = "[CAT_MANUFACTURER]";
                                    }},new TagUnion2() {{
                                        Domain = "[CAT_HW_PRODUCT]";
                                    }},new TagUnion2() {{
                                        Domain = "[CAT_HW_MODEL]";
                                    }}}
                            ));
                        }};
                    }
                });
                // Both groups use the HW_MODEL counter. The "+ HW Model" group adds a model EXIST
                // filter to the manufacturer and product ones.
                put("If a user types a Hardware Products.", new Delegate.Func1<TagUnion2[], Map<String, FilterConfig>>()
                {
                    @Override
                    public Map<String, FilterConfig> apply(TagUnion2[] reduced) throws Exception {
                        String clauseProduct = StreamHelper.AsStream(reduced).Where(new Delegate.Func1<TagUnion2, Boolean>() {
                            @Override
                            public Boolean apply(TagUnion2 d) {
                                return d.Domain.compareTo("[CAT_HW_PRODUCT]") == 0;
                            }
                        }).Single().Symbol;
                        clauseProduct = StringHelper.ToUpperInvariant(clauseProduct);
                        return new HashMap<String, FilterConfig>()
                        {{
                            put("Manufacturer + HW Product", new FilterConfig(new LinkedHashMap[]
                                {
                                    new LinkedHashMap<String, Object>() {{
                                        put("range", new LinkedHashMap<String, Object>() {{
                                            put("COUNT:DOMAIN[CAT_HW_MODEL]:TERMSRC", new LinkedHashMap() {{
                                                put("gte", 0);
                                            }});
                                        }});
                                    }},
                                },
                                new TagUnion2[] {
                                    new TagUnion2() {{
                                        Domain = "[CAT_MANUFACTURER]";
                                    }},new TagUnion2() {{
                                        Domain = "[CAT_HW_PRODUCT]";
                                    }}}
                            ));
                            put("Manufacturer + HW Product + HW Model", new FilterConfig(new LinkedHashMap[]
                                {
                                    new LinkedHashMap<String, Object>() {{
                                        put("range", new LinkedHashMap<String, Object>() {{
                                            put("COUNT:DOMAIN[CAT_HW_MODEL]:TERMSRC", new LinkedHashMap() {{
                                                put("gte", 0);
                                            }});
                                        }});
                                    }},
                                },
                                new TagUnion2[] {
                                    new TagUnion2() {{
                                        Domain = "[CAT_MANUFACTURER]";
                                    }},new TagUnion2() {{
                                        Domain = "[CAT_HW_PRODUCT]";
                                    }},new TagUnion2() {{
                                        Domain = "[CAT_HW_MODEL]";
                                    }}}
                            ));
                        }};
                    }
                });

                // One taxonomy group: the TAXONOMY2012 counter plus its EXIST field.
                put("If a user click Taxonomy.", new Delegate.Func1<TagUnion2[], Map<String, FilterConfig>>()
                {
                    @Override
                    public Map<String, FilterConfig> apply(TagUnion2[] reduced) throws Exception {
                        return new HashMap<String, FilterConfig>()
                        {{
                            put("Taxonomy Name", new FilterConfig(new LinkedHashMap[]
                                {
                                    new LinkedHashMap<String, Object>() {{
                                        put("range", new LinkedHashMap<String, Object>() {{
                                            put("COUNT:DOMAIN[CAT_TAXONOMY2012]:TERMSRC", new LinkedHashMap() {{
                                                put("gte", 0);
                                            }});
                                        }});
                                    }},
                                },
                                new TagUnion2[] {
                                    new TagUnion2() {{
                                        Domain = "[CAT_TAXONOMY2012]";
                                    }}}
                            ));
                        }};
                    }
                });
                put("If a user types a Taxonomy.", new Delegate.Func1<TagUnion2[], Map<String, FilterConfig>>()
                {
                    @Override
                    public Map<String, FilterConfig> apply(TagUnion2[] reduced) throws Exception {
                        String clauseTaxonomy = StreamHelper.AsStream(reduced).Where(new Delegate.Func1<TagUnion2, Boolean>() {
                            @Override
                            public Boolean apply(TagUnion2 d) {
                                return d.Domain.compareTo("[CAT_TAXONOMY2012]") == 0;
                            }
                        }).Single().Symbol;
                        clauseTaxonomy = StringHelper.ToUpperInvariant(clauseTaxonomy);
                        return new HashMap<String, FilterConfig>()
                        {{
                            put("Taxonomy Name", new FilterConfig(new LinkedHashMap[]
                                {
                                    new LinkedHashMap<String, Object>() {{
                                        put("range", new LinkedHashMap<String, Object>() {{
                                            put("COUNT:DOMAIN[CAT_TAXONOMY2012]:TERMSRC", new LinkedHashMap() {{
                                                put("gte", 0);
                                            }});
                                        }});
                                    }},
                                },
                                new TagUnion2[] {
                                    new TagUnion2() {{
                                        Domain = "[CAT_TAXONOMY2012]";
                                    }}}
                            ));
                        }};
                    }
                });

                // The counter comes from the host-logon domain, while the EXIST filter uses
                // [DISC_HOSTS]. This pairing matches the "System Name" DomainConfig.
                put("If a user click System.", new Delegate.Func1<TagUnion2[], Map<String, FilterConfig>>()
                {
                    @Override
                    public Map<String, FilterConfig> apply(TagUnion2[] reduced) throws Exception {
                        return new HashMap<String, FilterConfig>()
                        {{
                            put("System Name", new FilterConfig(new LinkedHashMap[]
                                {
                                    new LinkedHashMap<String, Object>() {{
                                        put("range", new LinkedHashMap<String, Object>() {{
                                            put("COUNT:DOMAIN[DISC_HOSTS_USERLOGON]:TERMSRC", new LinkedHashMap<String, Object>() {{
                                                put("gte", 0);
                                            }});
                                        }});
                                    }},
                                },
                                new TagUnion2[] {
                                    new TagUnion2() {{
                                        Domain = "[DISC_HOSTS]";
                                    }}}
                            ));
                        }};
                    }
                });
                put("If a user types a System name.", new Delegate.Func1<TagUnion2[], Map<String, FilterConfig>>()
                {
                    @Override
                    public Map<String, FilterConfig> apply(TagUnion2[] reduced) throws Exception {
                        String clauseSystem = StreamHelper.AsStream(reduced).Where(new Delegate.Func1<TagUnion2, Boolean>() {
                            @Override
                            public Boolean apply(TagUnion2 d) {
                                return d.Domain.compareTo("[DISC_HOSTS]") == 0;
                            }
                        }).Single().Symbol;
                        clauseSystem = StringHelper.ToUpperInvariant(clauseSystem);
                        return new HashMap<String, FilterConfig>()
                        {{
                            put("System Name", new FilterConfig(new LinkedHashMap[]
                                {
                                    new LinkedHashMap<String, Object>() {{
                                        put("range", new LinkedHashMap<String, Object>() {{
                                            put("COUNT:DOMAIN[DISC_HOSTS_USERLOGON]:TERMSRC", new LinkedHashMap<String, Object>() {{
                                                put("gte", 0);
                                            }});
                                        }});
                                    }},
                                },
                                new TagUnion2[] {
                                    new TagUnion2() {{
                                        Domain = "[DISC_HOSTS]";
                                    }}}
                            ));
                        }};
                    }
                });

                // The counter and the EXIST filter both use [DISC_HOSTS_USERLOGON].
                put("If a user click User.", new Delegate.Func1<TagUnion2[], Map<String, FilterConfig>>()
                {
                    @Override
                    public Map<String, FilterConfig> apply(TagUnion2[] reduced) throws Exception {
                        return new HashMap<String, FilterConfig>()
                        {{
                            put("User Name", new FilterConfig(new LinkedHashMap[]
                                {
                                    new LinkedHashMap<String, Object>() {{
                                        put("range", new LinkedHashMap<String, Object>() {{
                                            put("COUNT:DOMAIN[DISC_HOSTS_USERLOGON]:TERMSRC", new LinkedHashMap<String, Object>() {{
                                                put("gte", 0);
                                            }});
                                        }});
                                    }},
                                },
                                new TagUnion2[] {
                                    new TagUnion2() {{
                                        Domain = "[DISC_HOSTS_USERLOGON]";
                                    }}}
                            ));
                        }};
                    }
                });
                put("If a user types a User name.", new Delegate.Func1<TagUnion2[], Map<String, FilterConfig>>()
                {
                    @Override
                    public Map<String, FilterConfig> apply(TagUnion2[] reduced) throws Exception {
                        String clauseUser = StreamHelper.AsStream(reduced).Where(new Delegate.Func1<TagUnion2, Boolean>()
                        {
                            @Override
                            public Boolean apply(TagUnion2 d)
                            {
                                return d.Domain.compareTo("[DISC_HOSTS_USERLOGON]") == 0;
                            }
                        }).Single().Symbol;
                        clauseUser = StringHelper.ToUpperInvariant(clauseUser);
                        return new HashMap<String, FilterConfig>()
                        {{
                            put("User Name", new FilterConfig(new LinkedHashMap[]
                                {
                                    new LinkedHashMap<String, Object>() {{
                                        put("range", new LinkedHashMap<String, Object>() {{
                                            put("COUNT:DOMAIN[DISC_HOSTS_USERLOGON]:TERMSRC", new LinkedHashMap<String, Object>() {{
                                                put("gte", 0);
                                            }});
                                        }});
                                    }},
                                },
                                new TagUnion2[] {
                                    new TagUnion2() {{
                                        Domain = "[DISC_HOSTS_USERLOGON]";
                                    }}}
                            ));
                        }};
                    }
                });

                // The counter and the EXIST filter both use [CAT_CPU_MODEL].
                put("If a user click CPU.", new Delegate.Func1<TagUnion2[], Map<String, FilterConfig>>()
                {
                    @Override
                    public Map<String, FilterConfig> apply(TagUnion2[] reduced) throws Exception {
                        return new HashMap<String, FilterConfig>()
                        {{
                            put("CPU Name", new FilterConfig(new LinkedHashMap[]
                                {
                                    new LinkedHashMap<String, Object>() {{
                                        put("range", new LinkedHashMap<String, Object>() {{
                                            put("COUNT:DOMAIN[CAT_CPU_MODEL]:TERMSRC", new LinkedHashMap<String, Object>() {{
                                                put("gte", 0);
                                            }});
                                        }});
                                    }},
                                },
                                new TagUnion2[] {
                                    new TagUnion2() {{
                                        Domain = "[CAT_CPU_MODEL]";
                                    }}}
                            ));
                        }};
                    }
                });
                put("If a user types a CPU name.", new Delegate.Func1<TagUnion2[], Map<String, FilterConfig>>()
                {
                    @Override
                    public Map<String, FilterConfig> apply(TagUnion2[] reduced) throws Exception {
                        String clauseModel = StreamHelper.AsStream(reduced).Where(new Delegate.Func1<TagUnion2, Boolean>()
                        {
                            @Override
                            public Boolean apply(TagUnion2 d) {
                                return d.Domain.compareTo("[CAT_CPU_MODEL]") == 0;
                            }
                        }).Single().Symbol;
                        clauseModel = StringHelper.ToUpperInvariant(clauseModel);
                        return new HashMap<String, FilterConfig>()
                        {{
                            put("CPU Name", new FilterConfig(new LinkedHashMap[]
                                {
                                    new LinkedHashMap<String, Object>() {{
                                        put("range", new LinkedHashMap<String, Object>() {{
                                            put("COUNT:DOMAIN[CAT_CPU_MODEL]:TERMSRC", new LinkedHashMap<String, Object>() {{
                                                put("gte", 0);
                                            }});
                                        }});
                                    }},
                                },
                                new TagUnion2[] {
                                    new TagUnion2() {{
                                        Domain = "[CAT_CPU_MODEL]";
                                    }}}
                            ));
                        }};
                    }
                });

                // Empty result, so FilterByKey builds an empty grouped map for this key.
                put("If a user click Report.", new Delegate.Func1<TagUnion2[], Map<String, FilterConfig>>()
                {
                    @Override public Map<String, FilterConfig> apply(TagUnion2[] reduced) throws Exception
                    {
                        return new HashMap<String, FilterConfig>()
                        {{
                        }};
                    }
                });
            }};
        }};
    }};

    /**
     * Returns the phrase key for the query text, produced by DomainClusterHelper.ReduceKey from
     * the reduced domain definition. As a side effect it stores the reduced tags in reduced.Value,
     * which FilterByKey needs later.
     */
    public static String FindIfWhat(ServiceConfig serviceConfig, Delegate.Func<String> searchData, Changeable reduced) throws Exception
    {
        // Java passes references by value, so this replacement is local. A caller that passes null
        // still gets a key but cannot see the reduced tags.
        reduced = reduced != null ? reduced : new Changeable();

        Iterable<String> definition = ReduceDefinition(serviceConfig, searchData,reduced);
        return DomainClusterHelper.ReduceKey(serviceConfig.SymbolConfig.DomainClusterInputDefineMap, definition);
    }

    /**
     * Gets TagUnion items for the query from Elasticsearch, reduces their domains against
     * DomainClusterInputDefineMap, and stores the matching tags, as packaged by Cast2Package, in
     * reduced.Value. It returns the domain definition it reduced to.
     */
    public static Iterable<String> ReduceDefinition(ServiceConfig serviceConfig, Delegate.Func<String> searchData, Changeable reduced) throws Exception
    {
        reduced = reduced != null ? reduced : new Changeable();

        // EntitySplitter.GetParticipled is passed as the function that breaks text into parts. The
        // result is copied into an array first, so the two helpers below iterate one fixed set of
        // tags rather than the original source twice.
        Iterable<TagUnion> domainJointTags = StreamHelper.AsStream(StreamHelper.AsStream(ElasticSearchSplitter.ElasticGetMajorDomainJointTag(serviceConfig, searchData, new Delegate.Func1<String, String[]>() {
            @Override
            public String[] apply(String data) throws Exception
            {
                return EntitySplitter.GetParticipled(data);
            }})).ToArray(new IntFunction<TagUnion[]>() {
                @Override
                public TagUnion[] apply(int value)
                {
                    return new TagUnion[value];
                }
            }))._items;
        // Cast2Package needs both the tags and the definition. reduced.Value is therefore set only
        // after the definition exists, and FilterByKey later casts it to an Iterable of TagUnion2.
        Iterable<String> definition = DomainClusterHelper.ReduceDefinition(domainJointTags, serviceConfig.SymbolConfig.DomainClusterInputDefineMap);
        reduced.Value = DomainClusterHelper.Cast2Package(domainJointTags, definition);
        return definition;
    }

    /**
     * Finds the phrase key and, when one exists, runs FilterByKey for it. The returned key is the
     * same one FindIfWhat produced.
     */
    public static String FilterByIfWhat(ServiceConfig serviceConfig, Delegate.Func<String> searchData, Changeable reduced, Changeable grouped) throws Exception
    {
        // A null reduced or grouped leaves the caller without that result; FilterByKey still gets
        // the reduced tags.
        reduced = reduced != null ? reduced : new Changeable();
        grouped = grouped != null ? grouped : new Changeable();

        String key = FindIfWhat(serviceConfig, searchData, reduced);
        // With no key there is nothing to filter. grouped.Value is cleared so a reused holder does
        // not keep earlier groups, and the null or empty key is returned unchanged.
        if (StringHelper.IsNullOrEmpty(key))
        {
            grouped.Value = null;
            grouped = null;
            return key;
        }
        // FilterByKey reads reduced.Value, which FindIfWhat filled.
        FilterByKey(serviceConfig, searchData, key, reduced, grouped);
        return key;
    }

    /**
     * For each group the key's filter function returns, this method runs a filtered index search.
     * It stores a map of label to SampleBySummary in grouped.Value. The key must exist in
     * DomainClusterFilterExistingMap, and reduced.Value must hold an Iterable of TagUnion2, as
     * ReduceDefinition leaves it.
     */
    public static void FilterByKey(ServiceConfig serviceConfig, Delegate.Func<String> searchData, String key, Changeable reduced, Changeable grouped) throws Exception
    {
        reduced = reduced != null ? reduced : new Changeable();
        grouped = grouped != null ? grouped : new Changeable();

        // Reads the raw query text from the nested path query.filtered.query.query_string.query.
        // Search data shaped any other way fails on a cast or a null map here.
        String question = (String)((Map)((Map)((Map)((Map)Json.Decode(searchData.apply()).get("query")).get("filtered")).get("query")).get("query_string")).get("query");//not compatible with other search data.
        // reduced.Value is copied into a TagUnion2[] before the key's function is applied. Each
        // entry of the returned map becomes one grouped entry with the same label.
        grouped.Value = StreamHelper.AsStream(serviceConfig.SymbolConfig.DomainClusterFilterExistingMap.get(key).apply((TagUnion2[]) StreamHelper.AsStream((Iterable)reduced.Value).ToArray(new IntFunction<TagUnion2[]>() { @Override public TagUnion2[] apply(int value) { return new TagUnion2[value]; }})))
            .ToDictionary(new Delegate.Func1<Map.Entry<String, FilterConfig>, String>() { @Override public String apply(Map.Entry<String, FilterConfig> d) { return d.getKey(); }},
                          new Delegate.Func1<Map.Entry<String, FilterConfig>, SampleBySummary>() {

                @Override public SampleBySummary apply(Map.Entry<String, FilterConfig> d) throws Exception
                {
                    // Each tag filter becomes a range filter on a key built from parts joined by
                    // ":", with empty parts dropped. Domain "[CAT_HW_PRODUCT]" and Symbol "abc"
                    // give "EXIST:DOMAIN[CAT_HW_PRODUCT]:CLAUSE{abc}:JOINTERM". Without a Symbol
                    // it is "EXIST:DOMAIN[CAT_HW_PRODUCT]:JOINTERM".
                    LinkedHashMap<String, Object>[] indexFilters = StreamHelper.AsStream(d.getValue().TagFilters).
                            Select(new Delegate.Func1<TagUnion2, LinkedHashMap<String, Object>>()
                    {
                        @Override public LinkedHashMap<String, Object> apply(TagUnion2 tagUnion) throws Exception
                        {
                            return new LinkedHashMap<String, Object>() {{
                                put("range", new LinkedHashMap<String, Object>() {{
                                    put(
                                            StringHelper.Join(":", StreamHelper.AsStream(new String[]
                                            {
                                                "EXIST",
                                                StringHelper.IsNullOrEmpty(tagUnion.Domain) ? null : "DOMAIN" + tagUnion.Domain,
                                                StringHelper.IsNullOrEmpty(tagUnion.Symbol) ? null : "CLAUSE{" + tagUnion.Symbol + "}",
                                                "JOINTERM"
                                            })
                                            .Where(new Delegate.Func1<String, Boolean>() { @Override public Boolean apply(String indexKeyClause) throws Exception { return !StringHelper.IsNullOrEmpty(indexKeyClause); }})._items),
                                            new LinkedHashMap() {{
                                                // "gte 0" again works as an existence test: only
                                                // documents that hold the EXIST field pass.
                                                put("gte", 0);
                                            }});
                                }});
                            }};
                        }
                    }).ToArray(new IntFunction<LinkedHashMap<String, Object>[]>() { @Override public LinkedHashMap<String, Object>[] apply(int value) { return new LinkedHashMap[value]; }});

                    // SearchFilters come first and the EXIST filters follow. All of them go into
                    // one "and" list, so a document must pass every one.
                    LinkedHashMap<String, Object>[] combinedFilters = StreamHelper.AsStream(d.getValue().SearchFilters).Concat(StreamHelper.AsStream(indexFilters)).ToArray(new IntFunction<LinkedHashMap<String, Object>[]>() { @Override public LinkedHashMap<String, Object>[] apply(int value) { return new LinkedHashMap[value]; }});
                    LinkedHashMap<String, Object> definedSearchData = new LinkedHashMap<String, Object>() {{
                        // The sort is by relevance first, then the five global fields, all
                        // descending. LinkedHashMap keeps the insertion order when serialised, so
                        // ties are broken by USED, then INSTALLED, PURCHASED, WORDHOT and TERMSRC.
                        put("sort", new ArrayList<Object>() {{
                            add("_score");
                            add(new LinkedHashMap<String, Object>()
                            {{
                                put("COUNT:DOMAIN[@@@GLOBAL]:USED", "desc");
                                put("COUNT:DOMAIN[@@@GLOBAL]:INSTALLED", "desc");
                                put("COUNT:DOMAIN[@@@GLOBAL]:PURCHASED", "desc");
                                put("SCORE:DOMAIN[@@@GLOBAL]:WORDHOT", "desc");
                                put("COUNT:DOMAIN[@@@GLOBAL]:TERMSRC", "desc");
                            }});
                        }});
                        // The user's query text is reused as-is and searched only against the TERM
                        // field. The group's filters then narrow the results.
                        put("query", new LinkedHashMap<String, Object>() {{
                            put("filtered", new LinkedHashMap<String, Object>() {{
                                put("query", new LinkedHashMap<String, Object>() {{
                                    put("query_string", new LinkedHashMap<String, Object>() {{
                                        put("query", question);
                                        put("fields", new ArrayList<Object>() {{ add("TERM"); }});
                                    }});
                                }});
                                put("filter", new LinkedHashMap<String, Object>() {{
                                    // The filter array is copied into a new ArrayList, so the
                                    // serialised request holds a JSON array of filter objects.
                                    put("and", new ArrayList<LinkedHashMap<String, Object>>(StreamHelper.AsStream(combinedFilters)._items));
                                }});
                            }});
                        }});
                    }};
                    Changeable totalCount = new Changeable();

                    // First request: its hits become the samples. The JSON is built when the
                    // helper calls the supplier. totalCount is passed to the helper but is not
                    // read again here.
                    Map<String, Object> indexerResponse = ElasticSearchSplitter.ElasticGetIndex(serviceConfig.ElasticAPIUrls, new Delegate.Func<String>() {@Override public String apply() throws Exception { return new ObjectMapper().writeValueAsString(definedSearchData); }}, totalCount);

                    // Reads hits.hits from the response. A response without that structure fails
                    // on the casts.
                    Map<String, Object>[] hits = (Map[]) StreamHelper.AsStream((ArrayList)((Map)indexerResponse.get("hits")).get("hits")).ToArray(new IntFunction<Map<String, Object>[]>() { @Override public Map<String, Object>[] apply(int value) { return new Map[value]; }});
                    Iterable<TagUnionExternal<Map<String, Object>>> samples = StreamHelper.AsStream(hits).Select(new Delegate.Func1<Map<String, Object>, TagUnionExternal<Map<String, Object>>>()
                    {
                        @Override public TagUnionExternal<Map<String, Object>> apply(Map<String, Object> hit) throws Exception
                        {
                            // Each sample keeps the hit's TERM as Symbol and its _id as JointTag,
                            // and the whole hit as UserTokenExternal. Domain starts null;
                            // GetClausedByGrouped later uses JointTag to fetch the document by id
                            // and sets Domain from the group's AntiClair.
                            return new TagUnionExternal<Map<String, Object>>() {{
                                Symbol = (String)((Map)hit.get("_source")).get("TERM");
                                Domain = null;
                                JointTag = (String)hit.get("_id");
                                UserTokenExternal = hit;
                            }};
                        }
                    })._items;

                    // Second request with the same query through the other ElasticGetIndex
                    // overload. Only the _source of each returned hit is kept, and those sources
                    // are what the summary totals are added up from.
                    Map<String, Object>[] originals = StreamHelper.AsStream(ElasticSearchSplitter.ElasticGetIndex(serviceConfig.ElasticAPIUrls, new Delegate.Func<String>() {@Override public String apply() throws Exception { return new ObjectMapper().writeValueAsString(definedSearchData); }}, 100L, Long.MAX_VALUE)).Select(new Delegate.Func1<Map<String, Object>, Map<String, Object>>()
                    {
                        @Override public Map<String, Object> apply(Map<String, Object> h) throws Exception { return (Map<String, Object>)h.get("_source"); }
                    }).ToArray(new IntFunction<Map<String, Object>[]>() { @Override public Map<String, Object>[] apply(int value) { return new Map[value]; }});
                    // The totals cover the hits of this second request, so they are separate from
                    // the sample list taken from the first request.
                    Map<String, Integer> summaryMap = GetSummaryMap(originals);

                    return new SampleBySummary() {{
                        Samples = samples;
                        SummaryMap = summaryMap;
                    }};
                }
        });
    }

    /**
     * Adds up the three global counters over all given documents. An empty array returns three
     * zeros, and DEPLOYED or any other field is never summed.
     */
    public static Map<String, Integer> GetSummaryMap(Map<String, Object>[] counterHosts) throws Exception
    {
        Map<String, Integer> summaryMap = //original matches counts
                new HashMap<String, Integer>()
                {{
                    put("COUNT:DOMAIN[@@@GLOBAL]:USED",0);
                    put("COUNT:DOMAIN[@@@GLOBAL]:INSTALLED", 0);
                    put("COUNT:DOMAIN[@@@GLOBAL]:PURCHASED", 0);
                }};

        // A document without a counter adds 0 for it. Given [{USED:3, INSTALLED:5}, {USED:2}], the
        // result is USED 5, INSTALLED 5, PURCHASED 0.
        for (Map<String, Object> host : counterHosts)
        {
            // Iterates a snapshot of the three keys taken as an array, while the map's values are
            // replaced by put inside the loop.
            for (String summaryKey : StreamHelper.AsStream(summaryMap.keySet()).ToArray(new IntFunction<String[]>() { @Override public String[] apply(int value) { return new String[value]; }}))
            {
                // Each present value must be an Integer: another number type fails the cast, and a
                // null value fails on unboxing. The sum is plain int addition, so a total past
                // Integer.MAX_VALUE wraps around.
                summaryMap.put(summaryKey, summaryMap.get(summaryKey) + (host.containsKey(summaryKey) ? (Integer)host.get(summaryKey) : 0));
            }
        }

        return summaryMap;
    }

    /**
     * For every group's samples, this method fetches the indexed document by id and formats its
     * clause groups with the key's DomainConfig for that label. The group's SummaryMap is passed
     * through unchanged. It sends one extra Elasticsearch request per sample.
     */
    public static Map<String, SummaryByMapping> GetClausedByGrouped(final ServiceConfig serviceConfig, final String key, Map<String, SampleBySummary> grouped) throws Exception
    {
        // Formats one clause group. The group's maps are keyed by their "DOMAIN" value, and each
        // domain name is then replaced by the matching map's "TERM".
        Delegate.Func2<String[], Map<String, Object>[], SampleByDomain> getFormatted = new Delegate.Func2<String[], Map<String, Object>[], SampleByDomain>() {
            @Override public SampleByDomain apply(String[] domainNames, final Map<String, Object>[] tagUnions) throws Exception {
                Map<String, Map<String, Object>> tagUnionMap =
                        StreamHelper.AsStream(tagUnions).ToDictionary(
                                new Delegate.Func1<Map<String, Object>, String>() { @Override public String apply(Map<String, Object> tagUnion) { return (String)tagUnion.get("DOMAIN"); }},
                                new Delegate.Func1<Map<String, Object>, Map<String, Object>>() { @Override public Map<String, Object> apply(Map<String, Object> tagUnion) { return tagUnion; }});
                return new SampleByDomain() {{
                    // Unmatched names stay literal. With names
                    // ["[CAT_MANUFACTURER]","[CAT_HW_PRODUCT]","[CAT_HW_MODEL]"] and clauses only
                    // for the first two, with TERMs "M1" and "P1", the result is "M1 P1
                    // [CAT_HW_MODEL]".
                    AntiClair = StringHelper.Join(" ",
                            StreamHelper.AsStream(domainNames).Select(new Delegate.Func1<String, String>() {
                                @Override public String apply(String d) throws Exception { return (tagUnionMap.containsKey(d) ? (String)tagUnionMap.get(d).get("TERM") : d); }
                                })._items
                    );
                    // Clairs on the result holds the whole domain-to-clause map, so callers can
                    // still reach each clause's other fields.
                    Clairs = tagUnionMap;
                }};
            }
        };

        // Applies getFormatted to every clause group of one document, using the same domain names
        // for each.
        Delegate.Func2<String[], Object[], SampleByDomain[]> getClaused = new Delegate.Func2<String[], Object[], SampleByDomain[]> () {
            // Each element of clauseGroups must be a Map array. getMapped supplies that by
            // converting each inner list first.
            @Override public SampleByDomain[] apply(final String[] domainNames, Object[] clauseGroups) throws Exception {
                return StreamHelper.AsStream(clauseGroups).Select(new Delegate.Func1<Object, SampleByDomain>() {
                    @Override public SampleByDomain apply(Object g) throws Exception { return getFormatted.apply(domainNames, (Map<String, Object>[]) g); }
                }).ToArray(new IntFunction<SampleByDomain[]>() { @Override public SampleByDomain[] apply(int value) { return new SampleByDomain[value]; }});
            }
        };

        Delegate.Func2<DomainConfig, TagUnionExternal<Map<String, Object>>, TagUnion2<SampleByDomain[], Map<String, Object>>> getMapped
                = new Delegate.Func2<DomainConfig, TagUnionExternal<Map<String, Object>>, TagUnion2<SampleByDomain[], Map<String, Object>>>() {
            // Produces one mapped tag for a sample: its Symbol, the group's AntiClair as Domain,
            // the formatted clause groups as JointTag, and the original hit as UserToken.
            @Override public TagUnion2<SampleByDomain[], Map<String, Object>> apply(final DomainConfig domainConfig, final TagUnionExternal<Map<String, Object>> tagUnion) throws Exception {
                //looks up the indexed document by its id.
                LinkedHashMap<String, Object> identifiedSearchData = new LinkedHashMap<String, Object>() {{
                    put("sort", new ArrayList<Object>() {{
                        add("_score");
                        add(new LinkedHashMap<String, Object>() {{
                            put("SCORE:DOMAIN[@@@GLOBAL]:WORDHOT", "desc");
                            put("COUNT:DOMAIN[@@@GLOBAL]:TERMSRC", "desc");
                        }});
                    }});
                    put("query", new LinkedHashMap<String, Object>() {{
                        put("filtered", new LinkedHashMap<String, Object>() {{
                            put("query", new LinkedHashMap<String, Object>() {{
                                put("query_string", new LinkedHashMap<String, Object>() {{
                                    put("query", "*");
                                    put("fields", new ArrayList<Object>() {{ add("TERM"); }});
                                }});
                            }});
                            put("filter", new LinkedHashMap<String, Object>() {{
                                put("term", new LinkedHashMap<String, Object>() {{
                                    // tagUnion.JointTag holds the _id copied from the hit in
                                    // FilterByKey, so this term filter selects that one document.
                                    // The match-all "*" query is there only to satisfy the
                                    // query_string form.
                                    put("_id", tagUnion.JointTag);
                                }});
                            }});
                        }});
                    }});
                }};
                // Single() expects exactly one document back for the id.
                return StreamHelper.AsStream(ElasticSearchSplitter.ElasticGetIndex(serviceConfig.ElasticAPIUrls, new Delegate.Func<String>() { @Override public String apply() throws Exception  {
                    return new ObjectMapper().writeValueAsString(identifiedSearchData);
                }}, 1L, 1L))
                        .Select(new Delegate.Func1<Map<String, Object>, TagUnion2<SampleByDomain[], Map<String, Object>>>()
                        {
                            @Override public TagUnion2<SampleByDomain[], Map<String, Object>> apply(Map<String, Object> item) throws Exception
                            {
                                return new TagUnion2<SampleByDomain[], Map<String, Object>>() {{
                                    Symbol = tagUnion.Symbol;
                                    Domain = domainConfig.AntiClair;
                                    // The document field is named from AntiClair. For
                                    // "[CAT_HW_MODEL]" it reads
                                    // _source["JOINT:DOMAIN[CAT_HW_MODEL]:CLAUSES"]["CLAUSE:DOMAIN:JOINTTAG:SRCITEM"],
                                    // a list of lists of clause maps. Each inner list becomes one
                                    // formatted SampleByDomain.
                                    JointTag = getClaused.apply(domainConfig.Clairs,
                                            StreamHelper.AsStream(
                                                    (ArrayList)((Map)((Map)((Map)item.get("_source")).get("JOINT:DOMAIN" + domainConfig.AntiClair + ":CLAUSES")).get("CLAUSE:DOMAIN:JOINTTAG:SRCITEM"))
                                            ).Select(new Delegate.Func1<ArrayList<Map<String, Object>>, Map<String, Object>[]>() {
                                                    @Override public Map<String, Object>[] apply(ArrayList<Map<String, Object>> item) throws Exception { return StreamHelper.AsStream(item).ToArray(new IntFunction<Map<String, Object>[]>() { @Override public Map<String, Object>[] apply(int value) { return new Map[value]; }}); }
                                            }).ToArray(new IntFunction<Object[]>() { @Override public Object[] apply(int value) { return new Object[value]; }}));
                                    // The full Elasticsearch hit from FilterByKey travels on, so
                                    // its sort values and counters stay available to callers.
                                    UserToken = tagUnion.UserTokenExternal;
                                }};
                            }
                        }).Single();
            }
        };

        // Output keys are the group labels from grouped. Each label is also looked up under key in
        // DomainClusterOutputDefineMap.
        return StreamHelper.AsStream(grouped)
                .ToDictionary(new Delegate.Func1<Map.Entry<String, SampleBySummary>, String>() {@Override public String apply(Map.Entry<String, SampleBySummary> g) { return g.getKey(); }},
                        new Delegate.Func1<Map.Entry<String, SampleBySummary>, SummaryByMapping>()
                {
                    @Override public SummaryByMapping apply(final Map.Entry<String, SampleBySummary> g) throws Exception {
                        return new SummaryByMapping() {{
                            MappedTags = StreamHelper.AsStream(g.getValue().Samples)
                                    .Select(new Delegate.Func1<TagUnionExternal<Map<String, Object>>, TagUnion2<SampleByDomain[], Map<String, Object>>>() {
                                        @Override public TagUnion2<SampleByDomain[], Map<String, Object>> apply(TagUnionExternal<Map<String, Object>> tagUnion) throws Exception {
                                            // The DomainConfig depends only on key and label, yet
                                            // it is looked up again for every sample of the group.
                                            return getMapped.apply(serviceConfig.SymbolConfig.DomainClusterOutputDefineMap.get(key).get(g.getKey()), tagUnion);
                                        }
                                    })
                                    .ToArray(new IntFunction<TagUnion2<SampleByDomain[], Map<String, Object>>[]>() { @Override public TagUnion2<SampleByDomain[], Map<String, Object>>[] apply(int value) { return new TagUnion2[value]; }});
                            // The totals from GetSummaryMap are carried over unchanged.
                            SummaryMap = g.getValue().SummaryMap;
                        }};
                    }
                });
    }

    /**
     * Runs GetClausedByGrouped and shrinks each group to its distinct formatted texts. Each mapped
     * tag contributes the AntiClair of its first clause group, and the group's SummaryMap is kept.
     */
    public static Map<String, FormatedByMajored> GetMajorFormattedByGrouped(ServiceConfig serviceConfig, String key, Map<String, SampleBySummary> grouped) throws Exception
    {
        return StreamHelper.AsStream(GetClausedByGrouped(serviceConfig, key, grouped))
                .ToDictionary(new Delegate.Func1<Map.Entry<String, SummaryByMapping>, String>() { @Override public String apply(Map.Entry<String, SummaryByMapping> g) { return g.getKey(); }},
                              new Delegate.Func1<Map.Entry<String, SummaryByMapping>, FormatedByMajored>() {@Override public FormatedByMajored apply(final Map.Entry<String, SummaryByMapping> g) throws Exception
                                  {
                                      return new FormatedByMajored() {{
                                          MajorFormats = StreamHelper.AsStream(g.getValue().MappedTags)
                                                  .Select(new Delegate.Func1<TagUnion2<SampleByDomain[], Map<String, Object>>, String>() {@Override public String apply(TagUnion2<SampleByDomain[], Map<String, Object>> claused) throws Exception
                                                  {
                                                      // Only the first clause group of each tag counts, so
                                                      // each mapped tag must have at least one clause
                                                      // group.
                                                      return StreamHelper.AsStream(claused.JointTag).First().AntiClair;
                                                  }})
                                                   .Distinct( new FuncEqualityComparer(new Delegate.Func2<String, String, Boolean>()
                                                   {
                                                       @Override public Boolean apply(String a, String b) { return a.compareTo(b) == 0; }
                                                   }))
                                              .ToArray(new IntFunction<String[]>() { @Override public String[] apply(int value) { return new String[value]; }});
                                          // Same SummaryMap instance as in the claused result,
                                          // with no copy made.
                                          SummaryMap = g.getValue().SummaryMap;
                                      }};
                                  }
                              });
    }

    /**
     * Builds a comparer over counter maps from the given counter names. How the names are applied
     * is left to FunctionalComparerHelper.FactorKeyComparer, and this method supplies only the
     * integer comparison.
     */
    public static IComparer<Map<String, Integer>> FactorCounterGroupComparer(String[] counters)
    {
        return FunctionalComparerHelper.FactorKeyComparer(counters,
                (new Delegate.Func2<Integer, Integer, Integer>()
                {
                    // The sign of c - d gives the order, so 7 and 3 give 4 and the first value
                    // ranks higher. For non-negative counts such as the summed totals the
                    // difference stays within int range. A null Integer fails on unboxing.
                    @Override public Integer apply(Integer c, Integer d) { return c - d; }
                }));
    }
}
