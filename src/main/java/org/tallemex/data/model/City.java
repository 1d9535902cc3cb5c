/*
 * Describes a city with its country, tour and POI counts, price, parent link and installation
 * state. Cities are identified by the combined country-city code, which drives equality, hashing
 * and collation order.
 */
package org.tallemex.data.model;

import java.util.List;

import org.tallemex.data.BaseModel;

public class City extends BaseModel {

	private static final long serialVersionUID = -5028212535176609121L;
	
	public static final int CITY_INSTALLATION_OK = 0;
	public static final int CITY_MOVED_TO_SUB_CITIES = 1;
	public static final int CITY_MISSING_SKM_FILE = 2;
	
	public static final int HAS_NO_PARENT_CITY_PARENT_CITY_ID = -1;
	
	/**
	 * Splits at the first hyphen only, so de-berlin gives country de and city berlin, and a-b-c
	 * gives country a and city b-c; a code with no hyphen throws ArrayIndexOutOfBoundsException.
	 * The city part serves as both name and code, and the other fields get fixed values.
	 */
	public static City fromCityCode(String cityCode) {
		String[] codes = cityCode.split("-", 2);
		return new City(0, codes[1], 0, 0, codes[1], new Country(0, codes[0], codes[0]), 0, true, 1337, 0, null, CITY_INSTALLATION_OK);
	}
	
	public String name;
	public String code;
	public String description;
	public String parentCode;
	public int tours;
	public int pois;
	public int parentId;
	public int price;
	public int dataSize;
	public int installationCode;
	public Country country;
	public List<Banner> banners;
	public boolean mapDataAvailable;
	public boolean isUpdateableFromSubCity;
	
	/**
	 * The size argument is stored in dataSize, and isUpdateableFromSubCity starts false.
	 */
	public City(int id, String name, int tours, int pois, String code, Country country, int size, boolean mapDataAvailable, int price, int parentId, String parentCode, int installationCode) {
		super();
		this.id = id;
		this.name = name;
		this.tours = tours;
		this.pois = pois;
		this.code = code;
		this.country = country;
		this.dataSize = size;
		this.mapDataAvailable = mapDataAvailable;
		this.price = price;
		this.parentId = parentId;
		this.parentCode = parentCode;
		this.installationCode = installationCode;
		this.isUpdateableFromSubCity = false;
	}
	
	public String getCountryCityCode() {
		return country.code + "-" + code;
	}
	
	public boolean isSubCity() {
		return this.installationCode == CITY_MOVED_TO_SUB_CITIES;
	}
	
	@Override
	public String toString() {
		return this.name;
	}
	
	@Override
	public String getCollationString() {
		return getCountryCityCode();
	}
	
	/**
	 * Two cities are equal when their country and city codes match, whatever their ids or names; a
	 * null country makes this throw.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof City)) {
			return false;
		} else {
			return this.getCountryCityCode().equals(((City) o).getCountryCityCode());
		}
	}

	@Override
	public int hashCode() {
		return getCountryCityCode().hashCode();
	}
}
