/*
 * Describes the localized columns a database offers and the user's language preferences, and turns
 * them into SQLite expression strings. For a column name it tries, in order, the user language,
 * the user fallback language, the unsuffixed column when hasFallbackColumn is set, and the system
 * fallback language, each language used as a column suffix. loc_as picks the first non-null value,
 * loc_column_code reports which language supplied it, and loc_as_stripped also skips values that
 * start with a given prefix. equals and hashCode compare the three languages and the two column
 * flags.
 */
package org.tallemex.data;

import android.database.DatabaseUtils;
import android.util.Log;

public class DBVersion {
	
	public boolean hasFallbackColumn = true;
	// if true, there is a version *without* locale for each string column; else that group of strings
	// is selected directly.
	
	public String userLanguage, userFallbackLanguage, systemFallbackLanguage;
	// this might deserve a better name, these are the languages in order of preference.
	
	public boolean hasPoiCategoryTypes;
	
	public boolean hasTourClimbDescent;

	public boolean hasNameNormalizedColumn = true;

	private final String currency = null; // no support yet

	public DBVersion(String userLanguage, String userFallbackLanguage,
			String systemFallbackLanguage) {
		super();
		this.userLanguage = userLanguage;
		this.userFallbackLanguage = userFallbackLanguage;
		this.systemFallbackLanguage = systemFallbackLanguage;
	}
	
	public String loc (String colName) {
		return loc_as(colName, colName);
	}
	
	/**
	 * Example: with userLanguage "de", no user fallback, hasFallbackColumn true and
	 * systemFallbackLanguage "en", loc_as("name", "title") gives COALESCE(name_de,name,name_en,
	 * NULL) AS title; a null as omits the alias.
	 */
	public String loc_as (String colName, String as) {
		StringBuffer b = new StringBuffer();
		b.append("COALESCE(");
		if (userLanguage != null)
			b.append(colName+"_"+userLanguage+",");
		if (userFallbackLanguage != null)
			b.append(colName+"_"+userFallbackLanguage+",");
		if (hasFallbackColumn)
			b.append(colName+",");
		b.append(colName+"_"+systemFallbackLanguage);
		b.append(", NULL)");
		if (as != null)
			b.append(" AS "+as);
		return b.toString();
		
	}
	
	/**
	 * Yields the code of the language whose column supplies the loc value, following the same
	 * order so that the two agree; the unsuffixed column yields an empty string, and no value at
	 * all yields NULL.
	 */
	String loc_column_code (String colName) {
		StringBuffer b = new StringBuffer();
		b.append("CASE");
		if (userLanguage != null)
			b.append(" WHEN "+colName+"_"+userLanguage+" IS NOT NULL THEN '"+userLanguage+"'");
		if (userFallbackLanguage != null)
			b.append(" WHEN "+colName+"_"+userFallbackLanguage+" IS NOT NULL THEN '"+userFallbackLanguage+"'");
		if (hasFallbackColumn)
			b.append(" WHEN "+colName+" IS NOT NULL THEN ''");
		b.append(" WHEN "+colName+"_"+systemFallbackLanguage+" IS NOT NULL THEN '"+systemFallbackLanguage+"'");
		b.append(" ELSE NULL END");
		return b.toString();
	}

	public DBVersion(String userLanguage, String userFallbackLanguage, String systemFallbackLanguage,
			boolean hasFallbackColumn, boolean forceFallbackLanguage, boolean hasNameNormalized) {
		super();
		this.userLanguage = userLanguage;
		this.userFallbackLanguage = userFallbackLanguage;
		this.systemFallbackLanguage = systemFallbackLanguage;
		this.hasFallbackColumn = hasFallbackColumn;
		this.hasNameNormalizedColumn = hasNameNormalized;
	}

	private String loc_currency(String colName, String as) {
		return currency == null ? colName+" AS "+as : "COALESCE("+colName+"_"+currency+", "+colName+") AS "+as;
	}

	private String loc_currency_code (String colName) {
		return currency == null ? "NULL" : "CASE WHEN "+colName+"_"+currency+" IS NOT NULL THEN '"+currency+"' ELSE NULL END";
	}
	
	/**
	 * Each WHEN takes a candidate only if it is non-null and does not start with prefix, which is
	 * quoted through sqlEscapeString; if every candidate starts with it, the ELSE falls back to
	 * the plain loc_as choice, so a prefixed value is returned rather than NULL.
	 */
	String loc_as_stripped (String colName, String as, String prefix) {
		StringBuffer b = new StringBuffer();
		b.append("(CASE");
		String s = DatabaseUtils.sqlEscapeString(prefix);
		if (userLanguage != null)
			b.append(" WHEN "+colName+"_"+userLanguage+" IS NOT NULL AND " + colName + "_" + userLanguage + " NOT LIKE "+s+"||'%'" 
					+	" THEN " + colName + "_" + userLanguage);
		if (userFallbackLanguage != null)
			b.append(" WHEN "+colName+"_"+userFallbackLanguage+" IS NOT NULL AND " + colName + "_" + userFallbackLanguage + " NOT LIKE "+s+"||'%'" 
					+	" THEN " + colName + "_" + userFallbackLanguage);
		if (hasFallbackColumn)
			b.append(" WHEN "+colName+" IS NOT NULL AND " + colName + " NOT LIKE "+s+"||'%'" 
					+ " THEN " + colName);
		b.append(" WHEN " + colName + "_" + systemFallbackLanguage + " IS NOT NULL AND " + colName + "_" + systemFallbackLanguage + " NOT LIKE "+s+"||'%'" 
				+	" THEN " + colName + "_" + systemFallbackLanguage);
		String orig = loc_as(colName, null);
		b.append(" ELSE "+orig+" END) AS "+as);
		return b.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false; the fields hashed
		// are exactly those compared in equals, which keeps the two consistent.
		result = prime * result + (hasFallbackColumn ? 1231 : 1237);
		result = prime * result + (hasNameNormalizedColumn ? 1231 : 1237);
		result = prime * result
				+ ((systemFallbackLanguage == null) ? 0 : systemFallbackLanguage.hashCode());
		result = prime * result
				+ ((userFallbackLanguage == null) ? 0 : userFallbackLanguage.hashCode());
		result = prime * result
				+ ((userLanguage == null) ? 0 : userLanguage.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// Logs every comparison; hasPoiCategoryTypes and hasTourClimbDescent are not compared, so
		// objects that differ only in those fields are equal.
		Log.d("BCGApp", "comparing "+this+" with "+obj);
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DBVersion other = (DBVersion) obj;
		if (hasFallbackColumn != other.hasFallbackColumn)
			return false;
		if (hasNameNormalizedColumn != other.hasNameNormalizedColumn)
			return false;
		if (systemFallbackLanguage == null) {
			if (other.systemFallbackLanguage != null)
				return false;
		} else if (!systemFallbackLanguage.equals(other.systemFallbackLanguage))
			return false;
		if (userFallbackLanguage == null) {
			if (other.userFallbackLanguage != null)
				return false;
		} else if (!userFallbackLanguage.equals(other.userFallbackLanguage))
			return false;
		if (userLanguage == null) {
			if (other.userLanguage != null)
				return false;
		} else if (!userLanguage.equals(other.userLanguage))
			return false;
		return true;
	}

}
