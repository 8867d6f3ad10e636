/*
 * Builds a pretty-printed XML string from a ServiceConfig in one static pass. Serialize creates a
 * dom4j document and adds a fixed sequence of child sections under its root, each filled from one
 * part of the config, mostly as ConfigTransElement rows that carry a level and a list of
 * equivalents. Several sections share derived data. The COUNT header map feeds the value
 * expansion, the COUNT key test and its own output section, and the placeholder redirect map feeds
 * the InternalPlaceHolder rows. Script texts are read from classpath XML resources reached through
 * SourceConfig.Instructions, and sections appear in the output in the order their addElement calls
 * run.
 */
package com.belravan.UX.elastic.config.DTO;

import com.belravan.UX.search.config.DTO.ElasticAPIUrls;
import com.belravan.sys.tools.Delegate;
import java.util.function.IntFunction;
import com.belravan.sys.tools.JRE8.Interface.java.util.stream.Stream;
import com.belravan.sys.tools.JREHelper.StreamHelper;
import com.belravan.utils.FuncEqualityComparer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class RootConfigSerializer {
	
	/**
	 * Declares Exception because the reflective field reads, the resource parsing and the helper
	 * delegates can all throw; any failure ends the call with no string returned.
	 */
	public static String Serialize(ServiceConfig serviceConfig) throws Exception {
		
        // Holds a single header rule: the header "COUNT:" owns one pair that maps
        // "COUNT:DOMAIN[@@@GLOBAL]:" to "C:D[@G]:". The same map goes to both helper factories
        // below and is written unchanged under StorageReduce_TextualReplaceWithHeader, so a rule
        // added here reaches all three.
        Map<String, Map<String, String>> textualReduceWithHeaderMap = new HashMap<String, Map<String, String>>(){{
            put("COUNT:", new HashMap<String, String>(){{
            	put("COUNT:DOMAIN[@@@GLOBAL]:", "C:D[@G]:");
            }});
        }};

        // Built with false as its second argument, and applied to every leader value before that
        // value is written in the loop over interfaceRootMap.
        Delegate.Func1<String, String> antiReduceTextualWithHeader = RootConfigHelper.factorFuncReduceTextualWithHeader(textualReduceWithHeaderMap, false);
        
		Delegate.Func1<String, Boolean> getIsEntityKeyForCOUNT = RootConfigHelper.factorFuncGetIsEntityKeyForCOUNT(textualReduceWithHeaderMap);
		
		// Both maps come from ResponseConfig.InterfaceSymbolTranslates; this one is computed first
		// because getInternalPlaceHolderRedirectMap takes it as input.
		Map<String, String> responseFixture_OutputSymbolRedirect =
				RootConfigHelper.getResponseFixture_OutputSymbolRedirect(serviceConfig.ResponseConfig.InterfaceSymbolTranslates);
		
		Map<String, String> internalPlaceHolderRedirectMap = RootConfigHelper.getInternalPlaceHolderRedirectMap(
    			serviceConfig.ResponseConfig.InterfaceSymbolTranslates, responseFixture_OutputSymbolRedirect);
		
		Document document = DocumentHelper.createDocument();

		Element rootConfigElm = document.addElement("com_belravan_UX_elastic_config_DTO_RootConfig");

		Element elasticAPIUrlsElm = rootConfigElm.addElement("ElasticAPIUrls");

		ElasticAPIUrls elasticAPIUrls = serviceConfig.ElasticAPIUrls;
		// Reflects over every public field of ElasticAPIUrls and writes its name and value as one
		// row; each such field must hold a String or null, or the cast throws ClassCastException.
		for (Field field : ElasticAPIUrls.class.getFields()) {
			// The anonymous subclass's instance initializer sets level and equivalents to empty
			// strings before setEquivalents and addByElement run, the pattern used for every row
			// below.
			new ConfigTransElement(){{
				level = "";
				equivalents = "";
			}}
			.setEquivalents(new String[] {
				field.getName(),
				(String)field.get(elasticAPIUrls)
			})
			.addByElement(elasticAPIUrlsElm);
		}
		
		Element requestFilter_QuerySymbolRedirectElm = rootConfigElm.addElement("RequestFilter_QuerySymbolRedirect");

		ConfigTransElement.addByElement(requestFilter_QuerySymbolRedirectElm,
				serviceConfig.RequestConfig.SymbolTranslates);
		
		Element responseFixture_OutputSymbolRedirectElm = rootConfigElm.addElement("ResponseFixture_OutputSymbolRedirect");

		ConfigTransElement.addByElement(responseFixture_OutputSymbolRedirectElm,
				responseFixture_OutputSymbolRedirect);
		
		Element requestFilter_SerialViewsDomainSetElm = rootConfigElm.addElement("RequestFilter_SerialViewsDomainSet");

        ConfigTransElement.addByElementWithGroupEquiv(requestFilter_SerialViewsDomainSetElm,
        		serviceConfig.ResponseConfig.DomainSetMapForFilter);

		Element responseFixture_SerialViewsDomainSetElm = rootConfigElm.addElement("ResponseFixture_SerialViewsDomainSet");

		// Both maps below are filtered from this one stream: interfaceRootMap keeps leader
		// entries, and interfaceRefMap keeps entries that are neither LEVELUP keys nor leaders, so
		// it must be built after interfaceRootMap, whose keys its predicate reads.
		Stream<Map.Entry<String, List<String>>> interfaceOutputDomainStream =
				StreamHelper.AsStream(serviceConfig.ResponseConfig.InterfaceOutputDomainMap);
		
		Map<String, List<String>> interfaceRootMap =
				interfaceOutputDomainStream
				.Where(new Delegate.Func1<Map.Entry<String, List<String>>, Boolean>() {
					public Boolean apply(Entry<String, List<String>> item) throws Exception {
						return RootConfigHelper.getIsEquivalentsLeader(item.getKey());
					}
		})
				.ToDictionary();
		
		Map<String, List<String>> interfaceRefMap =
				interfaceOutputDomainStream
				.Where(new Delegate.Func1<Map.Entry<String, List<String>>, Boolean>() {
					public Boolean apply(Entry<String, List<String>> item) throws Exception {
						final String key = item.getKey();
						return !RootConfigHelper.getIsEntityKeyForLEVELUP(key) && !interfaceRootMap.containsKey(key);
					}
		})
				.ToDictionary();
		
		// Writes one row per leader key and value. Values go through antiReduceTextualWithHeader
		// and are then deduplicated by exact string comparison, so values that become the same
		// string after mapping give only one row.
		for (final String key : interfaceRootMap.keySet()) {
			for (final String value : StreamHelper.AsStream(
					interfaceRootMap.get(key)).Select(new Delegate.Func1<String, String>() {
						public String apply(String value) throws Exception {
							return antiReduceTextualWithHeader.apply(value);
						}
					})
			.Distinct(new FuncEqualityComparer(new Delegate.Func2<String, String, Boolean>() {
						public Boolean apply(String left, String right) {
							return left.compareTo(right) == 0;
						}
			}))._items) {
				
	            new ConfigTransElement(){{
	            	level = "";
	            	equivalents = "";
				}}
				.setEquivalents(new String[] {
						key,
						value
				})
				.addByElement(responseFixture_SerialViewsDomainSetElm);
			}
		}
		
		// Maps each reference key to the first leader key whose domain list contains all of the
		// reference's domains. For example a reference with domains [a, b] matches a leader
		// listing [a, b, c] but not one listing only [a].
		final Map<String, String> interfacePlaceHolder =
				StreamHelper.AsStream(interfaceRefMap)
				.ToDictionary(new Delegate.Func1<Map.Entry<String,List<String>>, String>() {
					public String apply(Entry<String, List<String>> item) throws Exception {
						return item.getKey();
					}
				}, new Delegate.Func1<Map.Entry<String,List<String>>, String>() {
					public String apply(Entry<String, List<String>> item) throws Exception {
		                final List<String> domains = item.getValue();
						return StreamHelper.AsStream(serviceConfig.ResponseConfig.InterfaceOutputDomainMap)
								.Where(new Delegate.Func1<Map.Entry<String,List<String>>, Boolean>() {
									public Boolean apply(Entry<String, List<String>> itemSrc) throws Exception {
										if (!RootConfigHelper.getIsEquivalentsLeader(itemSrc.getKey()))
											return false;
										final List<String> domainsSrc = itemSrc.getValue();
										return domainsSrc.containsAll(domains);
									}
								}).First().getKey();
					}
				});
		
		// Reference rows get level X2 and are appended to the same element after all leader rows.
		for (final String key : interfacePlaceHolder.keySet()) {
			new ConfigTransElement(){{
				level = "X2";
				equivalents = "";
			}}
			.setEquivalents(new String[] {
				key,
				interfacePlaceHolder.get(key)
			})
			.addByElement(responseFixture_SerialViewsDomainSetElm);
		}

		Element responseFixture_OutputDomainOptionsElm = rootConfigElm.addElement("ResponseFixture_OutputDomainOptions");

		ConfigTransElement.addByElementWithLevelTurnOn(responseFixture_OutputDomainOptionsElm,
						serviceConfig.ResponseConfig.InterfaceOutputItems);

		Element scriptSourcesElm = rootConfigElm.addElement("ScriptSources");

		// Splits ConfigItemKeyMap: entries whose key passes getIsScriptKey become instructions,
		// one Source element each, and the rest go into interfaceMap, which is later read by
		// script key for the interface_key attribute.
		final Map<String, String> instructions = StreamHelper.AsStream(serviceConfig.SourceConfig.ConfigItemKeyMap)
						.Where(new Delegate.Func1<Map.Entry<String, String>, Boolean>() {
							public Boolean apply(Entry<String, String> item) throws Exception {
								return RootConfigHelper.getIsScriptKey(item.getKey());
							}
				}).ToDictionary();
		
		final Map<String, String> interfaceMap = StreamHelper.AsStream(serviceConfig.SourceConfig.ConfigItemKeyMap)
				.Where(new Delegate.Func1<Map.Entry<String, String>, Boolean>() {
					public Boolean apply(Entry<String, String> item) throws Exception {
						return !instructions.containsKey(item.getKey());
					}
		}).ToDictionaryEquivalent(true);

		final Map<String, String[]> partialSwitchSetMap = serviceConfig.SourceConfig.PartialSwitchSetMap;
		
		// Keeps only each mixture's SrcPartialSwitchSet, in array order, and drops
		// AdditionStorageMap. The position in the resulting array later becomes the row level.
		final Map<String, String[][]> partialMixtureSetMap = StreamHelper.AsStream(serviceConfig.SourceConfig.PartialMixtureSetMap)
				.ToDictionary(new Delegate.Func1<Map.Entry<String, SourcePartialLvlMixture[]>, String>() {
					public String apply(Entry<String, SourcePartialLvlMixture[]> item) throws Exception {
						return item.getKey();
					}
				}, new Delegate.Func1<Map.Entry<String, SourcePartialLvlMixture[]>, String[][]>() {
					public String[][] apply(Entry<String, SourcePartialLvlMixture[]> item) throws Exception {
						return StreamHelper.AsStream(item.getValue())
								.Select(new Delegate.Func1<SourcePartialLvlMixture, String[]>() {
									public String[] apply(SourcePartialLvlMixture item) throws Exception {
										return item.SrcPartialSwitchSet;
									}
								}).ToArray(new IntFunction<String[][]>(){
									public String[][] apply(int value) {
										return new String[value][];
									}
								});
					}
				});
		
    	// Loads a classpath XML resource and maps the name attribute of each direct child of its
    	// root to that child's text; a repeated name overwrites the earlier entry. A missing
    	// resource yields a null stream, so InputStreamReader throws NullPointerException, and a
    	// child without a name attribute fails with the same exception at getValue.
    	Delegate.Func1<String, Map<String, String>> factorScriptMap = new Delegate.Func1<String, Map<String, String>>() {
			public Map<String, String> apply(String resourceKey) throws Exception {
		    	Map<String, String> map = new HashMap<>();
		    	
		    	Reader reader =
			    		new BufferedReader(new InputStreamReader(RootConfigSerializer.class.getResourceAsStream(resourceKey)));
		
				SAXReader saxReader = new SAXReader();
				
				Document scriptsDocument = saxReader.read(reader);
				
				Element scriptsRoot = scriptsDocument.getRootElement();

				List<Element> scriptElms = scriptsRoot.elements();
				for (Element scriptElm : scriptElms) {
					map.put(
					scriptElm.attribute("name").getValue(),
					scriptElm.getText()
					);
				}
		    	reader.close();

		    	return map;
    		}
		};

    	final Map<String, String> scriptInstructions = serviceConfig.SourceConfig.Instructions;
    	
    	// Two-step lookup: each scriptResourceKeyMap value is a key into
    	// SourceConfig.Instructions, whose value is the resource path given to factorScriptMap,
    	// and the entry's own key becomes the engineType of the Script elements. Each resource is
    	// parsed once here rather than once per source.
    	final Map<String, Map<String, String>> scriptTextualMap =
    			StreamHelper.AsStream(RootConfigHelper.scriptResourceKeyMap)
    			.ToDictionary(new Delegate.Func1<Map.Entry<String,String>, String>() {
					public String apply(Entry<String, String> item) throws Exception {
						return item.getKey();
					}
		}, new Delegate.Func1<Map.Entry<String,String>, Map<String, String>>() {
					public Map<String, String> apply(Entry<String, String> item) throws Exception {
						return factorScriptMap.apply(scriptInstructions.get(item.getValue()));
					}
		});
		
		// Each script key gets a Source element with one Script per engine type, whose CDATA is
		// the text that engine's resource stores under the name instructions.get(key).
		for (String key : instructions.keySet()) {
			Element sourceElm = scriptSourcesElm.addElement("Source");

			sourceElm.addAttribute("option", "0");
			sourceElm.addAttribute("name", instructions.get(key));
			sourceElm.addAttribute("key", key);
			sourceElm.addAttribute("interface_key", interfaceMap.get(key));

			for (String engineType : scriptTextualMap.keySet()) {
				Element scriptElm = sourceElm.addElement("Script");

				scriptElm.addAttribute("engineType", engineType);

				scriptElm.addCDATA(
						scriptTextualMap.get(engineType).get(instructions.get(key))
					);
			}

			// Always added, so a key without a switch set still gets an empty
			// ScriptConditionalCompilation; each switch level becomes a row with equivalents ON.
			Element scriptConditionalCompilationElm = sourceElm.addElement("ScriptConditionalCompilation");
			
			if (partialSwitchSetMap.containsKey(key)) {
				String[] partialSwitchSet = partialSwitchSetMap.get(key);
				
				for (final String _level : partialSwitchSet)
					new ConfigTransElement(){{
						level = _level;
						equivalents = "ON";
					}}
					.addByElement(scriptConditionalCompilationElm);
			}

			Element scriptLevelMixtureCompilationElm = sourceElm.addElement("ScriptLevelMixtureCompilation");
			
			if (partialMixtureSetMap.containsKey(key)) {
				final String[][] partialMixtureSet = partialMixtureSetMap.get(key);
				
				int setIndex = 0;
				for (final String[] equivalents : partialMixtureSet) {
					// A null or empty set is replaced by one empty string, so the row still has a
					// value before the trailing ON. For example sets [[a, b], []] give level 0
					// with [a, b, ON] and level 1 with ["", ON].
					final String[] _equivalents = (equivalents == null || equivalents.length == 0) ? new String[]{""} : equivalents;
					final String _level = setIndex + "";
					
					new ConfigTransElement(){{
						level = _level;
						// this. is required because the loop variable named equivalents shadows
						// the inherited field inside the initializer.
						this.equivalents = "";
					}}
					.setEquivalents(StreamHelper.AsStream(_equivalents)
								.Concat(StreamHelper.AsStream(new String[]{"ON"}))
							.ToArray(new IntFunction<String[]>() {
								public String[] apply(int value) {
									return new String[value];
								}
					}))
					.addByElement(scriptLevelMixtureCompilationElm);

					setIndex++;
				}
			}
		}

		// Written as an empty element; nothing in this method fills it.
		rootConfigElm.addElement("StorageInstructions");

		Element indexTextualTemplateElm = rootConfigElm.addElement("IndexTextualTemplate");

		Map<String, List<String>> indexTextualTemplateMap = RootConfigHelper.getIndexTextualTemplateMap(serviceConfig);

		// One json element per template body, so a key with several bodies repeats its name
		// attribute on each element.
		for (String key : indexTextualTemplateMap.keySet()) {
			for (String body : indexTextualTemplateMap.get(key)) {
				Element templateElm = indexTextualTemplateElm.addElement("json");

				templateElm.addAttribute("name", key);

				templateElm.addCDATA(body);
			}
		}

		Element requestFilter_ParallelViewsDomainSetElm = rootConfigElm.addElement("RequestFilter_ParallelViewsDomainSet");

		final Map<String, List<String>> parallelViewInstructions = serviceConfig.ResponseConfig.ViewReduceKeySetByParallelViewMap;

        ConfigTransElement.addByElementWithGroupLevelScan(requestFilter_ParallelViewsDomainSetElm,
                				parallelViewInstructions);
		
		Element storageReduce_TextualReplaceWithHeaderElm = rootConfigElm.addElement("StorageReduce_TextualReplaceWithHeader");
		
		ConfigTransElement.addByElementWithGroupLevel(storageReduce_TextualReplaceWithHeaderElm,
				textualReduceWithHeaderMap);
		
		Element internalPlaceHolderElm = rootConfigElm.addElement("InternalPlaceHolder");
		
		// InternalPlaceHolder gets three groups of rows in this order: redirect entries whose key
		// starts with +[ at level +, X[ keys of InterfaceOutputDomainMap resolved to a leader at
		// level X, and the remaining redirect entries at level ?.
		final Map<String, String> interfacePlaceHolderPlus = StreamHelper.AsStream(internalPlaceHolderRedirectMap)
				.Where(new Delegate.Func1<Map.Entry<String,String>, Boolean>() {
					public Boolean apply(Entry<String, String> item) throws Exception {
						final String key = item.getKey();
						return key.startsWith("+[");
					}
		})
				.ToDictionary(new Delegate.Func1<Map.Entry<String, String>, String>() {
					public String apply(Entry<String, String> item) throws Exception {
						return item.getKey();
					}
				}, new Delegate.Func1<Map.Entry<String, String>, String>() {
					public String apply(Entry<String, String> item) throws Exception {
						return item.getValue();
					}
		});
		
		for (final String key : interfacePlaceHolderPlus.keySet()) {
			new ConfigTransElement(){{
				level = "+";
				equivalents = "";
			}}
			.setEquivalents(new String[] {
				key,
				interfacePlaceHolderPlus.get(key)
			})
			.addByElement(internalPlaceHolderElm);
		}
		
		// Uses the same leader rule as interfacePlaceHolder: an X[ key resolves to the first
		// leader whose domains include all of its own.
		final Map<String, String> interfacePlaceHolderX =
				StreamHelper.AsStream(serviceConfig.ResponseConfig.InterfaceOutputDomainMap)
				.Where(new Delegate.Func1<Map.Entry<String,List<String>>, Boolean>() {
					public Boolean apply(Entry<String, List<String>> item) throws Exception {
						return item.getKey().startsWith("X[");
					}
		})
				.ToDictionary(new Delegate.Func1<Map.Entry<String,List<String>>, String>() {
					public String apply(Entry<String, List<String>> item) throws Exception {
						return item.getKey();
					}
				}, new Delegate.Func1<Map.Entry<String,List<String>>, String>() {
					public String apply(Entry<String, List<String>> item) throws Exception {
		                final List<String> domains = item.getValue();
						return StreamHelper.AsStream(serviceConfig.ResponseConfig.InterfaceOutputDomainMap)
								.Where(new Delegate.Func1<Map.Entry<String,List<String>>, Boolean>() {
									public Boolean apply(Entry<String, List<String>> itemSrc) throws Exception {
										if (!RootConfigHelper.getIsEquivalentsLeader(itemSrc.getKey()))
											return false;
										final List<String> domainsSrc = itemSrc.getValue();
										return domainsSrc.containsAll(domains);
									}
								}).First().getKey();
					}
				});
		
		for (final String key : interfacePlaceHolderX.keySet()) {
			new ConfigTransElement(){{
				level = "X";
				equivalents = "";
			}}
			.setEquivalents(new String[] {
				key,
				interfacePlaceHolderX.get(key)
			})
			.addByElement(internalPlaceHolderElm);
		}
		
		// Keeps redirect entries that are neither LEVELUP keys nor COUNT keys, where the COUNT
		// test is the predicate built from textualReduceWithHeaderMap.
		final Map<String, String> interfacePlaceHolderOther = StreamHelper.AsStream(internalPlaceHolderRedirectMap)
				.Where(new Delegate.Func1<Map.Entry<String,String>, Boolean>() {
					public Boolean apply(Entry<String, String> item) throws Exception {
						final String key = item.getKey();
						return !RootConfigHelper.getIsEntityKeyForLEVELUP(key) && !getIsEntityKeyForCOUNT.apply(key);
					}
		})
				.ToDictionary(new Delegate.Func1<Map.Entry<String, String>, String>() {
					public String apply(Entry<String, String> item) throws Exception {
						return item.getKey();
					}
				}, new Delegate.Func1<Map.Entry<String, String>, String>() {
					public String apply(Entry<String, String> item) throws Exception {
						return item.getValue();
					}
		});
		
		for (final String key : interfacePlaceHolderOther.keySet()) {
			new ConfigTransElement(){{
				level = "?";
				equivalents = "";
			}}
			.setEquivalents(new String[] {
				key,
				interfacePlaceHolderOther.get(key)
			})
			.addByElement(internalPlaceHolderElm);
		}
		
		StringWriter sw = new StringWriter();

		// Pretty printing adds indentation and line breaks, and UTF-8 only sets the encoding named
		// in the XML declaration, since the text goes to a StringWriter; close flushes the writer
		// before the buffer is read.
		OutputFormat outformat = OutputFormat.createPrettyPrint();

		outformat.setEncoding("UTF-8");

		XMLWriter xmlWriter = new XMLWriter(sw, outformat);

		xmlWriter.write(document);

		xmlWriter.close();

		return sw.toString();
	}
}
