/*
 * Turns an XML configuration text into a populated ServiceConfig in one static pass. Deserialize
 * parses the text with dom4j and looks up named children of the root element. It hands each one to
 * a ConfigTransElement helper or walks it directly, filling the request, response, source and
 * gateway sections of a new ServiceConfig. A header-reduction function is built first from
 * StorageReduce_TextualReplaceWithHeader, because later steps apply it to output-symbol keys,
 * interface root values and view instruction values. Interface output domains are resolved in two
 * passes: leader entries build a root map, then reference entries copy the value lists of the root
 * they name.
 */
package com.belravan.UX.elastic.config.DTO;

import com.belravan.UX.search.config.DTO.ElasticAPIUrls;
import com.belravan.sys.tools.Delegate;
import java.util.function.IntFunction;
import com.belravan.sys.tools.JRE8.Interface.java.util.stream.Stream;
import com.belravan.sys.tools.JREHelper.StreamHelper;
import com.belravan.sys.tools.Linq.IGrouping;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class RootConfigDeserializer
{
	/**
	 * Sections are read in a fixed order because later ones depend on earlier results. The
	 * reduction function, the interface domain maps and the script map all feed steps further
	 * down. Elements such as ScriptSources, StorageInstructions and Instructions are dereferenced
	 * without null checks, so leaving one out ends in an exception rather than a default.
	 */
	public static ServiceConfig Deserialize(String textual) throws Exception
	{
		Reader reader = new StringReader(textual);
	    
		SAXReader saxReader = new SAXReader();
		
		// do not resolve external entities or DTDs from the config text
		saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		
		// The reader is closed only after dom4j has built the whole in-memory tree, so nothing
		// later reads from it.
		Document document = saxReader.read(reader);
		
		reader.close();
		
		// An XPath name evaluated against the document node matches the root element only if the
		// root carries exactly this name; otherwise the result is null and the next lookup fails.
		Element rootConfigElm = (Element)document.selectSingleNode("com_belravan_UX_elastic_config_DTO_RootConfig");
		
		Element storageReduce_TextualReplaceWithHeaderElm = 
			(Element)rootConfigElm.selectSingleNode("StorageReduce_TextualReplaceWithHeader");
		
		Map<String, Map<String, String>> 
			textualReduceWithHeaderMap = new HashMap<String, Map<String, String>>();
		
		// The nested map is keyed first by group level and then by entry. It exists only to build
		// the reduction function below and is not stored in the config.
		ConfigTransElement.putFromElementWithGroupLevel(storageReduce_TextualReplaceWithHeaderElm, textualReduceWithHeaderMap);
		
		// The function is captured by the anonymous classes below, which is why it is a single
		// local assigned once.
		Delegate.Func1<String, String> reduceTextualWithHeader = RootConfigHelper.factorFuncReduceTextualWithHeader(textualReduceWithHeaderMap, true);
		
		ServiceConfig serviceConfig = new ServiceConfig();

        Element elasticAPIUrlsElm = (Element)rootConfigElm.selectSingleNode("ElasticAPIUrls");
		
		ElasticAPIUrls elasticAPIUrls = serviceConfig.ElasticAPIUrls;
		
		// Each pair names a public field of ElasticAPIUrls and its text value, filled by
		// reflection. A name with no matching public field throws NoSuchFieldException, and a
		// field that cannot hold a String makes set throw.
		for(String[] equivalents : ConfigTransElement.getEquivalentsSetByElement(elasticAPIUrlsElm))
		{
			ElasticAPIUrls.class.getField(equivalents[0]).set(elasticAPIUrls, equivalents[1]);	
		}
		
		Element requestFilter_QuerySymbolRedirectElm = 
			(Element)rootConfigElm.selectSingleNode("RequestFilter_QuerySymbolRedirect");
		
		ConfigTransElement.putFromElement(requestFilter_QuerySymbolRedirectElm, serviceConfig.RequestConfig.SymbolTranslates);
		
        Element responseFixture_OutputSymbolRedirectElm = (Element)rootConfigElm.selectSingleNode("ResponseFixture_OutputSymbolRedirect");
		
		Element internalPlaceHolderElm = (Element)rootConfigElm.selectSingleNode("InternalPlaceHolder");

		// Output symbol redirects keep their value as written, but their key is passed through the
		// header reduction, so lookups must use the reduced form.
		final String[][] outputSymbolRedirectSet = StreamHelper
			.AsStream(ConfigTransElement.getSetByElement(responseFixture_OutputSymbolRedirectElm))
			.Select(new Delegate.Func1<ConfigTransElement, String[]>()
		{
			public String[] apply(ConfigTransElement item) throws Exception
			{
				String[] equivalents = item.getEquivalents();
				
				return new String[] 
				{ 
					reduceTextualWithHeader.apply(equivalents[0]), 
					equivalents[1] 
				};
			}
		})
		.ToArray(new IntFunction<String[][]>()
		{
			public String[][] apply(int value)
			{
				return new String[value][];
			}
		});
		
		// Placeholder entries split on an "X[" prefix of their first equivalent. Entries without
		// it go into the symbol translations here, and prefixed ones join the serial domain set
		// further down.
		final String[][] interfaceOutputDomainSet = StreamHelper
				.AsStream(ConfigTransElement.getSetByElement(internalPlaceHolderElm))
				.Where(new Delegate.Func1<ConfigTransElement, Boolean>()
			{
				public Boolean apply(ConfigTransElement item) throws Exception
				{
					return !item.getEquivalents()[0].startsWith("X[");
				}
			})
			.Select(new Delegate.Func1<ConfigTransElement, String[]>()
			{
				public String[] apply(ConfigTransElement item) throws Exception
				{
					return item.getEquivalents();
				}
			})
			.ToArray(new IntFunction<String[][]>()
			{
				public String[][] apply(int value)
				{
					return new String[value][];
				}
			});

		// Both sets go into the same map, redirects first and placeholders second, so any shared
		// key is decided by how putFromEquivsSet handles a repeat.
		ConfigTransElement.putFromEquivsSet(outputSymbolRedirectSet, serviceConfig.ResponseConfig.InterfaceSymbolTranslates);
	
		ConfigTransElement.putFromEquivsSet(interfaceOutputDomainSet, serviceConfig.ResponseConfig.InterfaceSymbolTranslates);
		
		Element requestFilter_SerialViewsDomainSetElm = (Element)rootConfigElm.selectSingleNode("RequestFilter_SerialViewsDomainSet");
		
		ConfigTransElement.putFromElementWithGroupEquiv(requestFilter_SerialViewsDomainSetElm, serviceConfig.ResponseConfig.DomainSetMapForFilter);
		
		Element responseFixture_SerialViewsDomainSetElm = 
			(Element)rootConfigElm.selectSingleNode("ResponseFixture_SerialViewsDomainSet");
		
		// This selects the same InternalPlaceHolder node as above and re-reads it for its "X["
		// entries.
		Element internalPlaceHolderElm1 = (Element)rootConfigElm.selectSingleNode("InternalPlaceHolder");
		
		// Serial-view domain entries and the "X[" placeholders are merged into one stream of raw
		// equivalent pairs. Both the root and the reference streams below are derived from it.
		final Stream<String[]> interfaceOutputDomainStream = StreamHelper.AsStream(ConfigTransElement.getSetByElement(responseFixture_SerialViewsDomainSetElm))
			.Concat(
				StreamHelper.AsStream(ConfigTransElement.getSetByElement(internalPlaceHolderElm1))
				.Where(new Delegate.Func1<ConfigTransElement, Boolean>()
				{
					public Boolean apply(ConfigTransElement item) throws Exception
					{
						return item.getEquivalents()[0].startsWith("X[");
					}
				})				
			)
			.Select(new Delegate.Func1<ConfigTransElement, String[]>()
			{
				public String[] apply(ConfigTransElement item) throws Exception
				{
					return item.getEquivalents();
				}
			});
		
		// Leader entries, as judged by getIsEquivalentsLeader on the key, form the roots. Their
		// second equivalent is header-reduced, while the key is kept as written.
		final Stream<String[]> interfaceRootStream = interfaceOutputDomainStream
			.Where(new Delegate.Func1<String[], Boolean>()
		{
			public Boolean apply(String[] equivalents) throws Exception
			{
				return RootConfigHelper.getIsEquivalentsLeader(equivalents[0]);
			}
		})
		.Select(new Delegate.Func1<String[], String[]>()
		{
			public String[] apply(String[] equivalents) throws Exception
			{
				return new String[] { equivalents[0], reduceTextualWithHeader.apply(equivalents[1]) };
			}
		});

		// A reference is any entry whose key matches no root key exactly, by compareTo. A key that
		// has both leader and non-leader entries is therefore treated only as a root.
		final Stream<String[]> interfaceRefStream = interfaceOutputDomainStream
			.Where(new Delegate.Func1<String[], Boolean>()
		{
			public Boolean apply(final String[] equivalents) throws Exception
			{
				final String key = equivalents[0];
				
				return !interfaceRootStream.Any(new Delegate.Func1<String[], Boolean>()
				{
					public Boolean apply(String[] item)
					{
						return key.compareTo(item[0]) == 0;
					}
				});
			}
		});
		
		Map<String, List<String>> interfaceOutputDomainMapRoot = new HashMap<String, List<String>>();
		
		// Roots are grouped into key-to-list form and published first, because the reference pass
		// looks up values in this local map.
		ConfigTransElement.putFromEquivsSetWithGroupEquiv(
				interfaceRootStream.ToArray(new IntFunction<String[][]>()
				{
					public String[][] apply(int value)
					{
						return new String[value][];
					}
				}), 
			interfaceOutputDomainMapRoot);
		
		serviceConfig.ResponseConfig.InterfaceOutputDomainMap.putAll(interfaceOutputDomainMapRoot);
		
		Map<String, List<String>> interfaceOutputDomainMapRef = new HashMap<String, List<String>>();
		
		// Each reference entry holds its own key and the key of a root. It is expanded into one
		// pair per value of that root. For example, if the root map holds A to [x, y], the entry
		// [B, A] yields [B, x] and [B, y], so B ends up with A's list.
		ConfigTransElement.putFromEquivsSetWithGroupEquiv(
				interfaceRefStream
				.SelectMany(new Delegate.Func1<String[], Stream<String[]>>()
				{
					public Stream<String[]>  apply(String[] equivalents) throws Exception
					{
						final String key = equivalents[0];
						
						String ref = equivalents[1];
					
						return StreamHelper.AsStream(interfaceOutputDomainMapRoot.get(ref))
							.Select(new Delegate.Func1<String, String[]>()
						{
							public String[] apply(String value) throws Exception
							{
								return new String[] { key, value };
							}
						});
					}
				})
				.ToArray(new IntFunction<String[][]>()
				{
					public String[][] apply(int value)
					{
						return new String[value][];
					}
				}), 
			interfaceOutputDomainMapRef);
		
		serviceConfig.ResponseConfig.InterfaceOutputDomainMap.putAll(interfaceOutputDomainMapRef);
		
		// The counter map is derived only after both the root and the reference results have been
		// merged. Moving this line earlier would leave the referenced keys out.
		serviceConfig.ResponseConfig.OutputCounterMap =
			RootConfigHelper.factorOutputCounterMap(serviceConfig.ResponseConfig.InterfaceOutputDomainMap);
		
		Element responseFixture_OutputDomainOptionsElm = (Element)rootConfigElm.selectSingleNode("ResponseFixture_OutputDomainOptions");
		
		// Options from ResponseFixture_OutputDomainOptions replace InterfaceOutputItems outright
		// rather than merging with it.
		serviceConfig.ResponseConfig.InterfaceOutputItems = ConfigTransElement.getLevelSetWithTurnOnByElement(responseFixture_OutputDomainOptionsElm);
		
		Element scriptSourcesElm = (Element)rootConfigElm.selectSingleNode("ScriptSources");
		
		Element trinityBranchsElm = (Element)scriptSourcesElm.selectSingleNode("TrinityBranchs");
		
		ConfigTransElement.putFromElementWithEquivSetOfLvl(trinityBranchsElm, serviceConfig.SourceConfig.TrinityBranchsRootMap);

		// One empty per-engine map is prepared for each key of scriptResourceKeyMap. A Script
		// element can only be stored under an engine type listed there.
		final Map<String, Map<String, String>> 
			scriptTextualMap = StreamHelper.AsStream(RootConfigHelper.scriptResourceKeyMap)
				.ToDictionary(new Delegate.Func1<Map.Entry<String, String>, String>()
		{
			public String apply(Map.Entry<String, String> item) throws Exception
			{
				return item.getKey();
			}	
		}, 
		new Delegate.Func1<Map.Entry<String, String>, Map<String, String>>()
		{
			public Map<String, String> apply(Map.Entry<String, String> item) throws Exception
			{
				return new HashMap<String, String>();
			}
		});
		
		// Every Source must carry name, key, interface_key and option attributes. attribute()
		// returns null for a missing one, and getValue then throws.
		for(Element sourceElm : scriptSourcesElm.elements("Source"))
		{
			String name = sourceElm.attribute("name").getValue();
			
			String key = sourceElm.attribute("key").getValue();
			
			String interface_key = sourceElm.attribute("interface_key").getValue();
			
			ConfigTransElement[] elmSet = ConfigTransElement.getSetByElement(sourceElm);

			// A Source with no translate children skips the branch lookup. A Source that has any
			// must contain exactly one at the TrinityBranchs level for Single to pick out.
			if (elmSet != null && 0 < elmSet.length)
			{
				ConfigTransElement trinityBranchsTranslateElm =
				
					StreamHelper
						.AsStream(elmSet)
							.Where(new Delegate.Func1<ConfigTransElement, Boolean>()
				{
					public Boolean apply(ConfigTransElement translateElm)
							throws Exception
					{
						return translateElm.level.compareTo("TrinityBranchs") == 0;
					}
				})
				.Single();
	
				serviceConfig.SourceConfig.TrinityBranchsLoadMap
					.put(key, StreamHelper.AsStream(trinityBranchsTranslateElm.getEquivalents()).ToList());
			}	
					
			// option is a comma-separated list of integers. "1,3" becomes [1, 3], while "1, 3"
			// fails because Integer.parseInt does not trim the space.
			serviceConfig.SourceConfig.ConfigItemOptionMap.put(
				key, 
				StreamHelper.AsStream(sourceElm.attribute("option").getValue().split(","))
					.Select(new Delegate.Func1<String, Integer>()
					{
						public Integer apply(String item) throws Exception
						{
							return Integer.parseInt(item);
						}
					})
					.ToArray(new IntFunction<Integer[]>()
					{
						public Integer[] apply(int value)
						{
							return new Integer[value];
						}
					}));
			
			// Both links share one map: key to name, and interface_key to key. Resolving an
			// interface_key to a name therefore takes two lookups, and an interface_key equal to
			// some source key overwrites that key's name.
			serviceConfig.SourceConfig.ConfigItemKeyMap.put(key, name);
			serviceConfig.SourceConfig.ConfigItemKeyMap.put(interface_key, key);
			
			for(Element scriptElm : sourceElm.elements("Script"))
			{			
				String engineType = scriptElm.attribute("engineType").getValue();
				
				// Script text is filed under the source name within its engine's map. An
				// engineType absent from scriptResourceKeyMap gets null here and throws, and a
				// repeated engine for one name keeps the last text.
				scriptTextualMap.get(engineType).put(name, scriptElm.getText());
			}
			
			{
				Element scriptConditionalCompilationElm = (Element)sourceElm.selectSingleNode("ScriptConditionalCompilation");
				
				// Conditional compilation switches are optional per source and are recorded only
				// when the element exists.
				if (scriptConditionalCompilationElm != null)
				{
					serviceConfig.SourceConfig.PartialSwitchSetMap.put(
							key, 
							ConfigTransElement.getLevelSetWithTurnOnByElement(scriptConditionalCompilationElm));
				}			
				
			}
			
			{
				Element scriptLevelMixtureCompilationElm = (Element)sourceElm.selectSingleNode("ScriptLevelMixtureCompilation");
				
				if (scriptLevelMixtureCompilationElm != null)
				{
					final ObjectMapper objectMapper = new ObjectMapper();
			
					// Mixture entries are grouped by their level attribute. Within each group,
					// entries whose equivalents attribute is "AdditionStorage" feed the storage
					// map, and all the others feed the switch set.
					SourcePartialLvlMixture[] partialMixtureSet = StreamHelper.AsStream(ConfigTransElement.getTransElements(scriptLevelMixtureCompilationElm))
						.GroupBy(new Delegate.Func1<Element, String>()
					{
						public String apply(Element elm)
						{
							return elm.attribute("level").getValue();
						}
					})
					.Select(new Delegate.Func1<IGrouping<String, Element>, SourcePartialLvlMixture>()
					{
						public SourcePartialLvlMixture apply(IGrouping<String, Element> g) throws Exception
						{
							SourcePartialLvlMixture mix = new SourcePartialLvlMixture();
			
							final Stream<Element> transElements = StreamHelper.AsStream(g);
				
				            // The group stream is filtered twice, once per side of the split, and
				            // the two filters are exact complements.
				            mix.SrcPartialSwitchSet = ConfigTransElement.getEquivalentSetWithTurnOnByElement(transElements.Where(new Delegate.Func1<Element, Boolean>()
							{
								public Boolean apply(Element elm) throws Exception
								{
									return elm.attribute("equivalents").getValue().compareTo("AdditionStorage") != 0;
								}
							})
							.ToArray(new IntFunction<Element[]>()
							{
								public Element[] apply(int value)
								{
									return new Element[value];
								}
							}));
			           
			                mix.AdditionStorageMap = transElements.Where(new Delegate.Func1<Element, Boolean>()
							{
								public Boolean apply(Element elm) throws Exception
								{
									return elm.attribute("equivalents").getValue().compareTo("AdditionStorage") == 0;
								}
							})
							.SelectMany(new Delegate.Func1<Element, Stream<String[]>>()
							{
								public Stream<String[]> apply(Element item) throws Exception
								{
									return StreamHelper.AsStream(ConfigTransElement.getEquivalentsSetByElement(item));
								}
							})
							.ToDictionary(new Delegate.Func1<String[], String>()
							{
								public String apply(String[] item) throws Exception
								{
									return item[0];
								}
							}, 
							new Delegate.Func1<String[], Object>()
							{
								public Object apply(String[] item) throws Exception
								{
									// Each storage value is parsed as JSON into a generic object.
									// For example, "true" becomes a Boolean and "{\"a\":1}"
									// becomes a map, while text that is not valid JSON makes
									// readValue throw.
									return objectMapper.readValue(item[1], Object.class);
								}
							});
								
							return mix;
						}
					})
					.Where(new Delegate.Func1<SourcePartialLvlMixture, Boolean>()
					{
						// Levels with no switches are dropped even if they carry addition storage,
						// so their storage values never reach the config.
						public Boolean apply(SourcePartialLvlMixture set) throws Exception
						{
							return 0 < set.SrcPartialSwitchSet.length;
						}
					})
					.ToArray(new IntFunction<SourcePartialLvlMixture[]>()
					{
						public SourcePartialLvlMixture[] apply(int value)
						{
							return new SourcePartialLvlMixture[value];
						}
					});
			
					serviceConfig.SourceConfig.PartialMixtureSetMap.put(key, partialMixtureSet);
				}			
			}
		}
		 
		// Per-engine script maps are published under the resource name that scriptResourceKeyMap
		// assigns to each engine key, not under the engine key itself.
		for(String key : RootConfigHelper.scriptResourceKeyMap.keySet())
		{
			serviceConfig.SourceConfig.InstructionObjects.put(
				RootConfigHelper.scriptResourceKeyMap.get(key), 
				scriptTextualMap.get(key));
		}
		
		Element storageInstructionsElm = (Element)rootConfigElm.selectSingleNode("StorageInstructions");
	
		Element indexTextualTemplateElm = (Element)storageInstructionsElm.selectSingleNode("IndexTextualTemplate");
		
		Map<String, List<String>> indexTextualTemplateMap = new HashMap<String, List<String>>();
		
		// Template texts are grouped by their name attribute in document order, so a repeated name
		// collects several texts in one list.
		for(Element templateElm : indexTextualTemplateElm.elements())
		{
			String key = templateElm.attribute("name").getValue();
			
			if (!indexTextualTemplateMap.containsKey(key))
			{
				indexTextualTemplateMap.put(key, new ArrayList<String>());
			}
			indexTextualTemplateMap.get(key).add(templateElm.getText());		
		}
		
		// Templates share InstructionObjects with the script maps under their own fixed key.
		serviceConfig.SourceConfig.InstructionObjects.put("JsonTemplate.xml", indexTextualTemplateMap);
		
		Element requestFilter_ParallelViewsDomainSetElm = 
			(Element)rootConfigElm.selectSingleNode("RequestFilter_ParallelViewsDomainSet");
		
		@SuppressWarnings("unchecked")
		Stream<Element> transElements = StreamHelper.AsStream(ConfigTransElement
				.getTransElements(requestFilter_ParallelViewsDomainSetElm));
		
		Map<String, List<String>> instructions = serviceConfig.ResponseConfig.ViewReduceKeySetByParallelViewMap;
		
		// Parallel-view entries other than SerialLvlViewsMashup are scanned straight into
		// ViewReduceKeySetByParallelViewMap. The loop below then rewrites their values in place.
		ConfigTransElement.putFromElementWithGroupLevelScan
		(
			transElements
			.Where(new Delegate.Func1<Element, Boolean>()
			{
				public Boolean apply(Element elm) throws Exception
				{
					return elm.attribute("equivalents").getValue()
							.compareTo("SerialLvlViewsMashup") != 0;
				}
			})
			.ToArray(new IntFunction<Element[]>()
			{
				public Element[] apply(int value)
				{
					return new Element[value];
				}
			}),
			instructions
		);
		
		// Values are rewritten through a copy, since removing from the list being iterated would
		// throw ConcurrentModificationException. The loop always removes an original value and
		// appends its reduced form at the end, so order is kept. For example, [a, b] becomes [b,
		// a'] and then [a', b'].
		for (List<String> values : instructions.values())
		{
			for (String value : new ArrayList<String>(values))
			{
				values.remove(value);
				
				values.add(reduceTextualWithHeader.apply(value));
			}
		}
		
		Map<String, Map<String, List<String>>> 
			viewConfigMap = serviceConfig.ResponseConfig.ViewReduceKeySetWithSerialViewMap;
		
		// Each SerialLvlViewsMashup element forms a view keyed by its level attribute. Several
		// elements with one level merge into a single inner map, and a repeated inner key takes
		// the later element's list.
		for (Element viewElement : transElements
			.Where(new Delegate.Func1<Element, Boolean>()
			{
				public Boolean apply(Element elm) throws Exception
				{
					return elm.attribute("equivalents").getValue()
							.compareTo("SerialLvlViewsMashup") == 0;
				}
			})._items)
		{	
			String viewKey = viewElement.attribute("level").getValue();
		
			if (!viewConfigMap.containsKey(viewKey))
			{
				viewConfigMap.put(viewKey, new HashMap<String, List<String>>());
			}
			
			Map<String, List<String>> viewInstructions = new HashMap<String, List<String>>();
			
			// Instructions are scanned into a fresh map so they can be reduced before merging into
			// the shared view entry.
			ConfigTransElement.putFromElementWithGroupLevelScan(viewElement, viewInstructions);
			
			for (String key : viewInstructions.keySet())
			{
				List<String> list = viewInstructions.get(key);
				
				// Iterating an array snapshot allows the same remove-then-append rewrite as above,
				// with the same preserved order.
				for (String value : StreamHelper.AsStream(list).ToArray(new IntFunction<String[]>()
				{
					public String[] apply(int value)
					{
						return new String[value];
					}
				}))
				{
					list.remove(value);
					
					list.add(reduceTextualWithHeader.apply(value));
				}
			}
			
			viewConfigMap.get(viewKey).putAll(viewInstructions);
		}

		Element instructionsElm = (Element)rootConfigElm.selectSingleNode("Instructions");
		
		Map<String, String> sourceInstructions = serviceConfig.SourceConfig.Instructions;
		
		// Instruction pairs are stored as plain text first. A repeated name keeps the last value.
		for(String[] equivalents : ConfigTransElement.getEquivalentsSetByElement(instructionsElm))
		{
			sourceInstructions.put(equivalents[0], equivalents[1]);
		}
		
		// These three instructions are required and must be plain integers. A missing one gives
		// parseInt null, which throws NumberFormatException.
		serviceConfig.GateWayConfig.ThreadOptionsBatchWrite = Integer.parseInt(sourceInstructions.get("ThreadOptionsBatchWrite"));
		serviceConfig.GateWayConfig.ElasticInComingTriggerByShapeSize = Integer.parseInt(sourceInstructions.get("BulkSizeOptionsPutIndex"));
		serviceConfig.GateWayConfig.ElasticInComingSleepByShapeSize = Integer.parseInt(sourceInstructions.get("BulkSleepOptionsPutIndex"));
		
		return serviceConfig;
	}
}
