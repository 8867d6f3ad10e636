/*
 * Interface for any type that hands out its ObjectContext on request.
 */
package com.belravan.sys.tools.Data.entity.structure;

import com.belravan.sys.tools.Data.entity.Core.Objects.ObjectContext;

public interface IObjectContextAdapter {

	public ObjectContext getObjectContext();
}
