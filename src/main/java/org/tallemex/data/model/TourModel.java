/*
 * Holds a tour's name, description, length and climb figures; the pois list is package-private and
 * the constructor leaves it null.
 */
package org.tallemex.data.model;

import java.util.ArrayList;

import org.tallemex.data.BaseModel;

public class TourModel extends BaseModel {
	public String name = "";
	public String description = "";
	public int length;
	public double total_climb;
	public double total_descent;
	ArrayList<PoiModel> pois;

	/**
	 * The empty-string defaults are replaced by whatever the caller passes, including null.
	 */
	public TourModel(int id, String name, String description, int length, double totalClimb, double totalDescent) {
		super();
		this.id = id;
		this.name = name;
		this.description = description;
		this.length = length;
		this.total_climb = totalClimb;
		this.total_descent = totalDescent;
	}
	
	@Override
	public String toString() {
		return this.name;
	}
}
