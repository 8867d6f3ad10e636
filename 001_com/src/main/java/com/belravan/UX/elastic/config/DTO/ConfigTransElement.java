/*
 * Maps dom4j Translate child elements to and from plain values, where each Translate carries a
 * level attribute and an equivalents attribute holding values joined by ",,,". Readers collect a
 * parent's Translate children, convert each with getByElement and then filter, group or flatten
 * them into arrays or caller-supplied maps. Writers go the other way: they build a
 * ConfigTransElement per map entry or list value and append it with addByElement. Each add* method
 * has a put* or get* counterpart that rebuilds the same shape. An equivalents value of exactly
 * "ON", or containing ON as one of its items, marks an entry as turned on.
 */
package com.belravan.UX.elastic.config.DTO;

import com.belravan.sys.tools.Delegate;
import java.util.function.IntFunction;
import com.belravan.sys.tools.JRE8.Interface.java.util.stream.Stream;
import com.belravan.sys.tools.JREHelper.StreamHelper;
import com.belravan.sys.tools.Linq.IGrouping;
import com.belravan.sys.tools.StringHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.Node;

public class ConfigTransElement {

	/**
	 * Key used to group or filter entries; writers that only care about equivalents leave it
	 * empty.
	 */
	public String level;
	/**
	 * One or more values joined by ",,,"; most readers use item 0 as a key and item 1 as its
	 * value.
	 */
	public String equivalents;

	/**
	 * Both attributes are read as they are; dom4j returns null for a missing attribute, so a
	 * Translate element lacking level or equivalents throws NullPointerException here.
	 */
	static public ConfigTransElement getByElement(final Element element) {
		return new ConfigTransElement() {
			{
				this.level = element.attribute("level").getValue();
				this.equivalents = element.attribute("equivalents").getValue();
			}
		};
	}

	/**
	 * Only direct children named Translate are collected, in document order; deeper descendants
	 * are ignored.
	 */
	static public Element[] getTransElements(Element element) throws Exception {
		return StreamHelper.AsStream(element.elements("Translate")).ToArray(new IntFunction<Element[]>() {
			public Element[] apply(int value) {
				return new Element[value];
			}
		});
	}
	
	static public ConfigTransElement[] getSetByElement(Element element) throws Exception {
		return getSetByElement(getTransElements(element));
	}

	/**
	 * Unlike the single-Element overload, this treats each array item as a Translate element
	 * itself rather than as a parent.
	 */
	static public ConfigTransElement[] getSetByElement(Element[] elements) throws Exception {
		return StreamHelper.AsStream(elements).Select(new Delegate.Func1<Element, ConfigTransElement>() { public ConfigTransElement apply(Element item) throws Exception { return getByElement(item); } }).ToArray(new IntFunction<ConfigTransElement[]>() { public ConfigTransElement[] apply(int value) { return new ConfigTransElement[value]; } });
	}

	/**
	 * Appends a new Translate child under element on every call, so calling twice writes two
	 * entries; returns the created child.
	 */
	public Node addByElement(Element element) {
		Element translate = element.addElement("Translate");
		translate.addAttribute("level", this.level);
		translate.addAttribute("equivalents", this.equivalents);
		return translate;
	}

	/**
	 * Joins with the ",,," separator that getEquivalents splits on, replacing any earlier value,
	 * and returns this so calls can chain into addByElement.
	 */
	public ConfigTransElement setEquivalents(String[] values) throws Exception {
		this.equivalents = StringHelper.Join(",,,", values);
		return this;
	}

	/**
	 * String.split drops trailing empty items, so "k,,,v" gives {"k","v"}, "k,,," gives {"k"} and
	 * "" gives a single empty string.
	 */
	public String[] getEquivalents() {
		return this.equivalents.split(",,,");
	}

	/**
	 * Each instruction becomes its own entry with that instruction as level and equivalents of
	 * exactly "ON", which getIsTransElementTurnOn accepts.
	 */
	static public void addByElementWithLevelTurnOn(Element element, String[] instructions) {
		for (final String value : instructions) {
			new ConfigTransElement() {
				{
					this.level = value;
					this.equivalents = "ON";
				}
			}.addByElement(element);
		}
	}

	/**
	 * Each map entry is written with an empty level and equivalents key,,,value, which
	 * putFromElement reads back; entry order follows the map's key iteration.
	 */
	static public void addByElement(Element element, Map<String, String> instructions) throws Exception {
		for (final String key : instructions.keySet()) {
			new ConfigTransElement() {
				{
					this.level = "";
					this.equivalents = "";
				}
			}.setEquivalents(new String[] { key, instructions.get(key) }).addByElement(element);
		}
	}

	/**
	 * Outer keys become the level and each inner entry becomes key,,,value, so
	 * putFromElementWithGroupLevel can rebuild the nested map.
	 */
	static public void addByElementWithGroupLevel(Element element, Map<String, Map<String, String>> instructions) throws Exception {
		for (final String _level : instructions.keySet()) {
			final Map<String, String> _instructions = instructions.get(_level);
			for (final String key : _instructions.keySet()) {
				new ConfigTransElement() {
					{
						this.level = _level;
						this.equivalents = "";
					}
				}.setEquivalents(new String[] { key, _instructions.get(key) }).addByElement(element);
			}
		}
	}

	/**
	 * Writes one entry per list value, each key,,,value with an empty level;
	 * putFromElementWithGroupEquiv regroups them by key.
	 */
	static public void addByElementWithGroupEquiv(Element element, Map<String, List<String>> instructions) throws Exception {
		for (final String key : instructions.keySet()) {
			for (final String value : instructions.get(key)) {
				new ConfigTransElement() {
					{
						this.level = "";
						this.equivalents = "";
					}
				}.setEquivalents(new String[] { key, value }).addByElement(element);
			}
		}
	}

	/**
	 * True when ON is the whole value or one whole ",,,"-separated item: "ON", "ON,,,x",
	 * "x,,,ON,,,y" and "x,,,ON" match, while "ONLY" or "x,,,ONE" do not.
	 */
	static public boolean getIsTransElementTurnOn(ConfigTransElement item) {
		return item.equivalents.compareTo("ON") == 0 || item.equivalents.contains(",,,ON,,,") || item.equivalents.startsWith("ON,,,") || item.equivalents.endsWith(",,,ON");
	}

	/**
	 * Reads the Translate children of element, whereas the Element[] overload treats its items as
	 * Translate elements already.
	 */
	static public String[] getLevelSetWithTurnOnByElement(Element element) throws Exception {
		return getLevelSetWithTurnOnByElement(getSetByElement(element));
	}

	static public String[] getLevelSetWithTurnOnByElement(Element[] elements) throws Exception {
		return getLevelSetWithTurnOnByElement(StreamHelper.AsStream(elements).Select(new Delegate.Func1<Element, ConfigTransElement>() {
			public ConfigTransElement apply(Element item) throws Exception {
				return getByElement(item);
			}
		}).ToArray(new IntFunction<ConfigTransElement[]>() {
			public ConfigTransElement[] apply(int value) {
				return new ConfigTransElement[value];
			}
		}));
	}

	/**
	 * Keeps only entries that are turned on and returns their levels in input order; duplicate
	 * levels are kept.
	 */
	static public String[] getLevelSetWithTurnOnByElement(ConfigTransElement[] elements) throws Exception {
		return StreamHelper.AsStream(elements).Where(new Delegate.Func1<ConfigTransElement, Boolean>() {
			public Boolean apply(ConfigTransElement item) throws Exception {
				return getIsTransElementTurnOn(item);
			}
		}).Select(new Delegate.Func1<ConfigTransElement, String>() {
			public String apply(ConfigTransElement item) throws Exception {
				return item.level;
			}
		}).ToArray(new IntFunction<String[]>() {
			public String[] apply(int value) {
				return new String[value];
			}
		});
	}

	static public String[] getEquivalentSetWithTurnOnByElement(Element element) throws Exception {
		return getEquivalentSetWithTurnOnByElement(getSetByElement(element));
	}

	static public String[] getEquivalentSetWithTurnOnByElement(Element[] elements) throws Exception {
		return getEquivalentSetWithTurnOnByElement(StreamHelper.AsStream(elements).Select(new Delegate.Func1<Element, ConfigTransElement>() {
			public ConfigTransElement apply(Element item) throws Exception {
				return getByElement(item);
			}
		}).ToArray(new IntFunction<ConfigTransElement[]>() {
			public ConfigTransElement[] apply(int value) {
				return new ConfigTransElement[value];
			}
		}));
	}

	static public String[] getEquivalentSetWithTurnOnByElement(ConfigTransElement[] elements) throws Exception {
		return StreamHelper.AsStream(elements).Where(new Delegate.Func1<ConfigTransElement, Boolean>() {
			public Boolean apply(ConfigTransElement item) throws Exception {
				return getIsTransElementTurnOn(item);
			}
		}).Select(new Delegate.Func1<ConfigTransElement, String>() {
			public String apply(ConfigTransElement item) throws Exception {
				// Only the first item is returned, and an empty one becomes null, so equivalents
				// ",,,ON" splits to {"","ON"} and contributes a null slot.
				String value = item.getEquivalents()[0];
				return value == null ? null : value.length() == 0 ? null : value;
			}
		}).ToArray(new IntFunction<String[]>() {
			public String[] apply(int value) {
				return new String[value];
			}
		});
	}

	/**
	 * One array per Translate child, each holding that child's split equivalents.
	 */
	static public String[][] getEquivalentsSetByElement(Element element) throws Exception {
		return StreamHelper.AsStream(getSetByElement(element)).Select(new Delegate.Func1<ConfigTransElement, String[]>() {
			public String[] apply(ConfigTransElement item) throws Exception {
				return item.getEquivalents();
			}
		}).ToArray(new IntFunction<String[][]>() {
			public String[][] apply(int value) {
				return new String[value][];
			}
		});
	}

	static public void putFromElement(Element element, Map<String, String> instructions) throws Exception {
		putFromEquivsSet(getEquivalentsSetByElement(element), instructions);
	}

	/**
	 * Uses items 0 and 1 of each array; further items are ignored, an array with only one item
	 * throws ArrayIndexOutOfBoundsException, and a repeated first item overwrites the earlier
	 * value.
	 */
	static public void putFromEquivsSet(String[][] equivalentsSet, Map<String, String> instructions) throws Exception {
		for (String[] equivalents : equivalentsSet) {
			instructions.put(equivalents[0], equivalents[1]);
		}
	}

	/**
	 * Groups all entries by level and, for each group, maps every first equivalent to its second;
	 * ToDictionary receives the caller's map as the destination for these per-level maps.
	 */
	static public void putFromElementWithGroupLevel(Element element, Map<String, Map<String, String>> map) throws Exception {
		StreamHelper.AsStream(getSetByElement(element)).GroupBy(new Delegate.Func1<ConfigTransElement, String>() {
			public String apply(ConfigTransElement g) {
				return g.level;
			}
		}).ToDictionary(new Delegate.Func1<IGrouping<String, ConfigTransElement>, String>() {
			public String apply(IGrouping<String, ConfigTransElement> g) throws Exception {
				return g.Key();
			}
		}, new Delegate.Func1<IGrouping<String, ConfigTransElement>, Map<String, String>>() {
			public Map<String, String> apply(IGrouping<String, ConfigTransElement> g) throws Exception {
				return StreamHelper.AsStream(g).Select(new Delegate.Func1<ConfigTransElement, String[]>() {
					public String[] apply(ConfigTransElement item) throws Exception {
						return item.getEquivalents();
					}
				}).ToDictionary(new Delegate.Func1<String[], String>() {
					public String apply(String[] equivalents) throws Exception {
						return equivalents[0];
					}
				}, new Delegate.Func1<String[], String>() {
					public String apply(String[] equivalents) throws Exception {
						return equivalents[1];
					}
				});
			}
		}, map);
	}

	/**
	 * Unlike the grouped readers, every equivalents item is appended, and lists already in map are
	 * extended rather than replaced, so repeated calls add the values again.
	 */
	static public void putFromElementWithEquivSetOfLvl(Element element, Map<String, List<String>> map) throws Exception {
		ConfigTransElement[] configElms = getSetByElement(element);
		for(ConfigTransElement configElm : configElms) {
			// Creates the list the first time a level is seen so the following addAll has a
			// target.
			if(!map.containsKey(configElm.level)) {
				map.put(configElm.level, new ArrayList<String>());
			}
			map.get(configElm.level).addAll(StreamHelper.AsStream(configElm.getEquivalents())._items);
		}
	}

	static public void putFromElementWithGroupEquiv(Element element, Map<String, List<String>> map) throws Exception {
		putFromEquivsSetWithGroupEquiv(getEquivalentsSetByElement(element), map);
	}

	/**
	 * Groups arrays by their first item and collects each group's second items, so {"a","1"} and
	 * {"a","2"} give a -> [1, 2].
	 */
	static public void putFromEquivsSetWithGroupEquiv(String[][] equivalentsSet, Map<String, List<String>> map) throws Exception {
		StreamHelper.AsStream(equivalentsSet).GroupBy(new Delegate.Func1<String[], String>() {
			public String apply(String[] equivalents) {
				return equivalents[0];
			}
		}).ToDictionary(new Delegate.Func1<IGrouping<String, String[]>, String>() {
			public String apply(IGrouping<String, String[]> g) throws Exception {
				return g.Key();
			}
		}, new Delegate.Func1<IGrouping<String, String[]>, List<String>>() {
			public List<String> apply(IGrouping<String, String[]> g) throws Exception {
				return StreamHelper.AsStream(g).Select(new Delegate.Func1<String[], String>() {
					public String apply(String[] equivalents) throws Exception {
						return equivalents[1];
					}
				}).ToList();
			}
		}, map);
	}

	/**
	 * Writes each list value verbatim as equivalents under level key without joining, so a value
	 * containing ",,," is split apart when read back.
	 */
	static public void addByElementWithGroupLevelScan(Element element, Map<String, List<String>> map) {
		for (final String key : map.keySet()) {
			for (final String value : map.get(key)) {
				new ConfigTransElement() {
					{
						this.level = key;
						this.equivalents = value;
					}
				}.addByElement(element);
			}
		}
	}

	static public void putFromElementWithGroupLevelScan(Element element, Map<String, List<String>> map) throws Exception {
		putFromElementWithGroupLevelScan(getTransElements(element), map);
	}

	/**
	 * Groups entries by level and flattens every split equivalents value of a group into one list,
	 * so level a with "x,,,y" and "z" gives a -> [x, y, z].
	 */
	static public void putFromElementWithGroupLevelScan(Element[] elements, Map<String, List<String>> map) throws Exception {
		StreamHelper.AsStream(getSetByElement(elements)).GroupBy(new Delegate.Func1<ConfigTransElement, String>() {
			public String apply(ConfigTransElement g) {
				return g.level;
			}
		}).ToDictionary(new Delegate.Func1<IGrouping<String, ConfigTransElement>, String>() {
			public String apply(IGrouping<String, ConfigTransElement> g) throws Exception {
				return g.Key();
			}
		}, new Delegate.Func1<IGrouping<String, ConfigTransElement>, List<String>>() {
			public List<String> apply(IGrouping<String, ConfigTransElement> g) throws Exception {
				return StreamHelper.AsStream(g).SelectMany(new Delegate.Func1<ConfigTransElement, Stream<String>>() {
					public Stream<String> apply(ConfigTransElement item) throws Exception {
						return StreamHelper.AsStream(item.getEquivalents());
					}
				}).ToList();
			}
		}, map);
	}
	
}
