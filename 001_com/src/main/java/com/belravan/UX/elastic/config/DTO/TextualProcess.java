package com.belravan.UX.elastic.config.DTO;

import com.belravan.sys.tools.Delegate;
import java.util.function.IntFunction;
import com.belravan.sys.tools.JREHelper.StreamHelper;
import com.belravan.sys.tools.StringHelper;
import com.belravan.utils.FuncEqualityComparer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TextualProcess {

	public static String RevealGroupKey(String item) {
		return item.split("\\|")[0];
	}
	
	/**
	 * Splits on single spaces, drops the empty tokens that repeated spaces leave, then removes
	 * duplicates.
	 */
	public static String ReduceText(String text) throws Exception {
		String[] combinedArray = StreamHelper.AsStream(text.split(" ")).Where(new Delegate.Func1<String, Boolean>() {
			@Override
			public Boolean apply(String item) throws Exception {
				return 0 < item.length();
			}
		}).Distinct(new FuncEqualityComparer<String>(new Delegate.Func2<String, String, Boolean>() {
			@Override
			public Boolean apply(String a, String b) {
				return a.compareTo(b) == 0;
			}
		})).ToArray(new IntFunction<String[]>() {
			@Override
			public String[] apply(int value) {
				return new String[value];
			}
		});

		// Any word contained in another, different word is dropped, so "ab abc x ab" becomes "abc
		// x". Removing an already removed word changes nothing.
		List<String> combinedList = StreamHelper.AsStream(combinedArray).ToList();
		for (String a : combinedArray) {
			for (String b : combinedArray) {
				if (a.compareTo(b) == 0) continue;

				if (a.contains(b)) {
					combinedList.remove(b);
				}
				if (b.contains(a)) {
					combinedList.remove(a);
				}
			}
		}

		return StringHelper.Join(" ", combinedList);
	}
	
	public static String FetchBlock(String raw, String tag) {
		// Returns the text between the first opening tag and the first closing tag, or null when
		// there is no closing tag. For "x<T>abc</T>y" and tag "T", the result is "abc".
		int closeIndex = raw.indexOf("</" + tag + ">");
		if (closeIndex < 0) return null;
		int openIndex = raw.indexOf("<" + tag + ">") + ("<" + tag + ">").length();
		return raw.substring(openIndex, closeIndex);
	}

	public static String FreezeBlock(String raw, String tag, String value) {
		// Replaces everything from the first opening tag through the end of the first closing tag
		// with value, so "x<T>abc</T>y" becomes "xVy" for value "V". Without an opening tag, raw
		// comes back unchanged.
		int openIndex = raw.indexOf("<" + tag + ">");
		if (openIndex < 0) return raw;
		int closeIndex = raw.indexOf("</" + tag + ">") + ("</" + tag + ">").length();
		return raw.substring(0, openIndex) + value + raw.substring(closeIndex);
	}

	public static void CompileTarget(String inputSwitch, Map<String, String> outputMap, final String[] sourceSrcPartialSwitchs, Delegate.Func2<String, List<String>, String> getTarget) throws Exception {
		if (inputSwitch.contains("_REFERENCE")) {
			String raw = inputSwitch.substring("/*<".length(), inputSwitch.length() - " />*/".length());
			List<String> localSwitchs = new ArrayList<String>();
			if (raw.endsWith("]")) {
				// A trailing bracket clue such as "[c]" selects the partial switches that begin
				// with "<REFERENCE>[c]</REFERENCE>". The rest of each selected switch is passed to
				// getTarget, and null entries are skipped.
				final String clue = raw.substring(raw.indexOf("["));
				final String header = "<REFERENCE>" + clue + "</REFERENCE>";
				for (String switchRef : StreamHelper.AsStream(sourceSrcPartialSwitchs).Where(new Delegate.Func1<String, Boolean>() {
					@Override
					public Boolean apply(String switchConfig) throws Exception {
						return switchConfig != null && switchConfig.startsWith(header);
					}
				})._items) {
					String switching = switchRef.substring(header.length());
					localSwitchs.add(switching);
				}
			}
			// The target name is the text after "_REFERENCE" with any bracket clue cut off, which
			// is "B" in the example.
			String ref = raw.substring(raw.indexOf("_REFERENCE") + "_REFERENCE".length());
			if (raw.endsWith("]")) ref = ref.substring(0, ref.indexOf("["));
			outputMap.put("/*<" + raw + " />*/", "/*<" + raw + "_XSEAL>*/" + getTarget.apply(ref, localSwitchs) + "/*</" + raw + "_XSEAL>*/");
		}
	}

	public static void CompileValue(String inputSwitch, Map<String, String> outputMap, String mark) throws Exception {
		boolean isAdvanced = true;
		if (isAdvanced) {
			// The self-closing placeholder is replaced by the value wrapped in sealed markers.
			outputMap.put("/*<" + mark + " />*/", "/*<" + mark + "_XSEAL>*/" + inputSwitch + "/*</" + mark + "_XSEAL>*/");
		}
		// Each sentinel ("N/A", "0", empty) has its own block markers. They are remapped only when
		// the value differs from that sentinel, which closes the comment around the block so its
		// content takes effect. An equal value leaves the block commented out.
		if (inputSwitch.compareTo("N/A") != 0) {
			outputMap.put("/*<" + mark + "_NNULL>", "/*<" + mark + "_NNULL_XSEAL>*/");
			outputMap.put("</" + mark + "_NNULL>*/", "/*</" + mark + "_NNULL_XSEAL>*/");
		}
		if (inputSwitch.compareTo("0") != 0) {
			outputMap.put("/*<" + mark + "_0NULL>", "/*<" + mark + "_0NULL_XSEAL>*/");
			outputMap.put("</" + mark + "_0NULL>*/", "/*</" + mark + "_0NULL_XSEAL>*/");
		}
		if (inputSwitch.compareTo("") != 0) {
			outputMap.put("/*<" + mark + "__NULL>", "/*<" + mark + "__NULL_XSEAL>*/");
			outputMap.put("</" + mark + "__NULL>*/", "/*</" + mark + "__NULL_XSEAL>*/");
		}
	}

	public static void SwitchReverse(String inputSwitch, Map<String, String> outputMap) {
		if (inputSwitch.contains("_PASSTHROUGH")) {
			if (inputSwitch.startsWith("/*<") && inputSwitch.endsWith(">*/")) {
				String raw = inputSwitch.substring("/*<".length(), inputSwitch.length() - ">*/".length());
				outputMap.put("/*<" + raw + ">*/", "/*<" + raw + "_XSEAL>");
				outputMap.put("/*</" + raw + ">*/", "</" + raw + "_XSEAL>*/");

				outputMap.put("/*<" + raw + "_LINEPREFIX />*/", "--/*<" + raw + "_LINEPREFIX_XSEAL />*/");
			}
			if (inputSwitch.startsWith("/*<") && inputSwitch.endsWith(">")) {
				String raw = inputSwitch.substring("/*<".length(), inputSwitch.length() - ">".length());
				outputMap.put("/*<" + raw + ">", "/*<" + raw + "_XSEAL>*/");
				outputMap.put("</" + raw + ">*/", "/*</" + raw + "_XSEAL>*/");

				outputMap.put("--/*<" + raw + "_LINEPREFIX />*/", "/*<" + raw + "_LINEPREFIX_XSEAL />*/");
			}
		}
	
	}
}
