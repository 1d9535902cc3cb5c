/*
 * Orders models by their collation strings with a locale-aware Collator, through a shared instance
 * built once when the class loads.
 */
package org.tallemex.data.util;

import java.text.Collator;
import java.util.Comparator;

import org.tallemex.data.BaseModel;

public class CollatedModelComparator implements Comparator<BaseModel> {

	public static CollatedModelComparator getInstance() {
		return instance;
	}
	
	private static CollatedModelComparator instance;
	private Collator collator;
	
	public CollatedModelComparator() {
		collator = Collator.getInstance();
	}
	
	/**
	 * A null collation string is compared as an empty string, so such models sort with empty names
	 * instead of throwing.
	 */
	public int compare(BaseModel lhs, BaseModel rhs) {
		String leftStr = lhs.getCollationString();
		String rightStr = rhs.getCollationString();
		
		if (leftStr == null) {
			leftStr = "";
		}
		if (rightStr == null) {
			rightStr = "";
		}
		
		return collator.compare(leftStr, rightStr);
	}
	
	static {
		instance = new CollatedModelComparator();
	}
}
