/*
 * Country record with a display name and a code; the id goes into the inherited field, and
 * toString returns the name.
 */
package org.tallemex.data.model;

import org.tallemex.data.BaseModel;

public class Country extends BaseModel {

	private static final long serialVersionUID = 2871554623490176213L;

	public String name;
	public String code;

	public Country(int id, String name, String code) {
		super();
		this.id = id;
		this.name = name;
		this.code = code;
	}

	@Override
	public String toString() {
		return this.name;
	}
}
