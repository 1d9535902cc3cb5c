/*
 * Holds a point of interest with summary fields set at construction, plus detail fields and an
 * image that the constructor leaves unset. Instances are identified by id alone.
 */
package org.tallemex.data.model;

import android.graphics.Bitmap;

import org.tallemex.data.BaseModel;

public class PoiModel extends BaseModel {
	public String name;
	public String short_desc;
	public int category_id;
	public int lat;
	public int lon;
	
	// details
	public String long_desc;
	public String phone;
	public String website_url;
	public String wiki_link;
	
	public Bitmap image;
	
	public PoiModel(int id, String name, String shortDesc, int categoryId, int lat, int lon) {
		super();
		this.id = id;
		this.name = name;
		this.short_desc = shortDesc;
		this.category_id = categoryId;
		this.lat = lat;
		this.lon = lon;
	}
	
	@Override
	public String toString() {
		return this.name;
	}
	
	/**
	 * Depends only on id, matching equals: id 2 gives 31 + 2 * 17 = 65.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + id * 17;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof PoiModel)) {
			return false;
		}
		PoiModel poi = (PoiModel) obj;
		return poi.id == this.id;
	}
}
