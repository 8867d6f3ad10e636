/*
 * Identifies a symbol counter by Symbol, Domain and Counter, with Value carried alongside.
 */
package com.belravan.UX.search.EntitySplitter;

import com.belravan.sys.tools.StringHelper;

import java.util.Objects;

//计数标签对
public class EntitySymbolCountTag
{
	public String Symbol;
	public String Domain;
	public String Counter;
	public int Value;

	/**
	 * Hashes the three fields joined with ":", e.g. "s:d:c"; if the join throws, the tag hashes to
	 * 0.
	 */
	@Override
	public int hashCode()
	{
		try {
			return StringHelper.Join(":", this.Symbol, this.Domain, this.Counter).hashCode();
		} catch (Exception ex) {
			return 0;
		}
	};

	// Equal when Symbol, Domain and Counter are; Value is left out, as in hashCode.
	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof EntitySymbolCountTag))
			return false;
		EntitySymbolCountTag other = (EntitySymbolCountTag) obj;
		return Objects.equals(this.Symbol, other.Symbol) && Objects.equals(this.Domain, other.Domain) && Objects.equals(this.Counter, other.Counter);
	}
}
