/*
 * Loads SQL text from an XML document into the given service configuration and returns that same
 * object with its maps filled. The SQL elements under the root are gathered once into a stream
 * that several filters then reuse. For each configured item, main elements go into
 * InstructionObjects and their INIT and FINAL companions into Instructions. A main element is one
 * whose process equals the item's group and whose catalog plus "_1" equals the item's JSON group.
 * Elements whose catalog starts with "Instructions_" are stored in Instructions directly.
 */
package com.belravan.UX.elastic.config.DTO;

import com.belravan.sys.tools.Delegate;
import com.belravan.sys.tools.JRE8.Interface.java.util.stream.Stream;
import com.belravan.sys.tools.JREHelper.StreamHelper;

import java.io.Reader;
import java.io.StringReader;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class SqlConfigDeserializer {

	public static ServiceConfig Deserialize(String textual, final ServiceConfig serviceConfig) throws Exception {
		Reader reader = new StringReader(textual);
		SAXReader saxReader = new SAXReader();
		// do not resolve external entities
		saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document document = saxReader.read(reader);
		reader.close();
		// The root element must carry exactly this name, since selectSingleNode returns null when
		// nothing matches.
		Element rootConfigElm = (Element) document.selectSingleNode("com_belravan_UX_elastic_config_DTO_SqlConfig");

		final Stream<Element> sqlElements = StreamHelper.AsStream(rootConfigElm.elements("SQL"));

		for (final String key : serviceConfig.SourceConfig.ConfigItemOptionMap.keySet()) {
			// Group keys are the text before the first "|", so "ORDERS|x" gives "ORDERS". Both the
			// option key and its mapped JSON key are reduced this way.
			final String configKeyGroup = TextualProcess.RevealGroupKey(key);
			final String configJsonGroup = TextualProcess.RevealGroupKey(serviceConfig.SourceConfig.ConfigItemKeyMap.get(key));
			
			// Finds a main element's companion. It needs the same type and a catalog plus "_1"
			// equal to the JSON group. Its process must either equal the given process or, when
			// the group is longer, start with the group's first process-length characters and end
			// with the process. For group "ABCD_X" and "INIT", this accepts "INIT" or "ABCD_INIT".
			final Delegate.Func2<Element, String, Element> findSqlElementByProcess = new Delegate.Func2<Element, String, Element>() {
				@Override
				public Element apply(final Element sqlElement, final String process) throws Exception {
					return sqlElements.Where(new Delegate.Func1<Element, Boolean>() {
						@Override
						public Boolean apply(Element element) throws Exception {
							return
								sqlElement.attributeValue("type").compareTo(element.attributeValue("type")) == 0 &&
								(
									element.attributeValue("process").compareTo(process) == 0 ||
									(
										configKeyGroup.length() > process.length() &&
										element.attributeValue("process").startsWith(configKeyGroup.substring(0, process.length())) &&
										element.attributeValue("process").endsWith(process)
									)
								) &&
								(element.attributeValue("catalog") + "_1").compareTo(configJsonGroup) == 0
								;
						}
					}).SingleOrDefault();
				}
			};
			Delegate.Action2<Element, String> addSqlElementByProcess = new Delegate.Action2<Element, String>() {
				@Override
				public void apply(Element sqlElement, String process) throws Exception {
					Element sqlElementProcess = findSqlElementByProcess.apply(sqlElement, process);
					if (sqlElementProcess != null) {
						// Companions are keyed as type, option key and process joined by "_", such
						// as "T_key_INIT". A missing companion adds nothing.
						serviceConfig.SourceConfig.Instructions.put(sqlElementProcess.attributeValue("type") + "_" + key + "_" + process, sqlElementProcess.getText());
					}
				}
			};

			for (Element sqlElement : sqlElements.Where(new Delegate.Func1<Element, Boolean>() {
				@Override
				public Boolean apply(Element element) throws Exception {
					return
						element.attributeValue("process").compareTo(configKeyGroup) == 0 &&
						(element.attributeValue("catalog") + "_1").compareTo(configJsonGroup) == 0
						;
				}
			})._items) {
				// The main text goes into the per-engine map that scriptResourceKeyMap picks for
				// this type, under the item's mapped key.
				String engineType = sqlElement.attribute("type").getValue();
				((Map<String, String>)serviceConfig.SourceConfig.InstructionObjects.get(RootConfigHelper.scriptResourceKeyMap.get(engineType))).put(serviceConfig.SourceConfig.ConfigItemKeyMap.get(key), sqlElement.getText());
				// INIT and FINAL are looked up separately, so an item may have either, both or
				// none.
				addSqlElementByProcess.apply(sqlElement, "INIT");
				addSqlElementByProcess.apply(sqlElement, "FINAL");
			}
		}

		// These shared instructions are taken whatever the configured items are. They are keyed as
		// catalog, type and process joined by "_".
		for (Element sqlElement : sqlElements.Where(new Delegate.Func1<Element, Boolean>() {
			@Override
			public Boolean apply(Element element) throws Exception {
				return element.attributeValue("catalog").startsWith("Instructions_");
			}
		})._items) {
			serviceConfig.SourceConfig.Instructions.put(sqlElement.attributeValue("catalog") + "_" + sqlElement.attributeValue("type") + "_" + sqlElement.attributeValue("process"), sqlElement.getText());
		}

		return serviceConfig;
	}
}
