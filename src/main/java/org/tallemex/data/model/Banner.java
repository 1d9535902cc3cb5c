/*
 * Holds a banner image URL, its link target and an integer priority, with value equality over
 * those three fields.
 */
package org.tallemex.data.model;

import org.tallemex.data.BaseModel;

public class Banner extends BaseModel {

	private static final long serialVersionUID = 6011983249733106094L;

	public String url;
	public String link;
	public int priority;
	
	/**
	 * Named values for the priority field.
	 */
	public static final int PRIORITY_SPONSOR = 0;
	public static final int PRIORITY_CITY_DESCRIPTION = 1;
	public static final int PRIORITY_LOADING_SCREEN = 2;
	public static final int PRIORITY_CITY_PICTURE = 3;
	
	/**
	 * The id field comes from BaseModel and is set directly here.
	 */
	public Banner(int id, String url, int priority, String link) {
		super();
		this.id = id;
		this.url = url;
		this.priority = priority;
		this.link = link;
	}
	
	/**
	 * The id is left out, so two banners with the same priority, url and link are equal and hash
	 * alike even when their ids differ.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + priority;
		result = prime * result + ((url == null) ? 0 : url.hashCode());
		result = prime * result + ((link == null) ? 0 : link.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		Banner other = (Banner) obj;
		if (priority != other.priority) return false;
		if (url == null) {
			if (other.url != null) return false;
		} else if (!url.equals(other.url)) return false;
		if (link == null) {
			if (other.link != null) return false;
		} else if (!link.equals(other.link)) return false;
		return true;
	}
	
}
