/*
 * Point-of-interest category with an id in the inherited field and a name, which toString returns.
 */
package org.tallemex.data.model;

import org.tallemex.data.BaseModel;

public class PoiCategory extends BaseModel {

	private static final long serialVersionUID = -3385217460917344390L;

	public String name;

	public PoiCategory(int id, String name) {
		super();
		this.id = id;
		this.name = name;
	}

	@Override
	public String toString() {
		return this.name;
	}
}
