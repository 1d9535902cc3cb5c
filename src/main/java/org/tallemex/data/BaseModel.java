package org.tallemex.data;

import java.io.Serializable;

public abstract class BaseModel implements Serializable {

	/**
	 * The fixed id keeps serialized instances readable after compatible class changes.
	 */
	private static final long serialVersionUID = 5044619871790536428L;
	
	public int id;
	
	public String getCollationString() {
		// Default sort key; subclasses may override this.
		return toString();
	}

}
