package org.tallemex.util;

import java.util.ArrayList;

public abstract class Cache<T> {
	private ArrayList<T> cache = new ArrayList<T>();
	private int used = 0;
	
	protected abstract T createObject();
	protected abstract void cleanObject(T obj);
	
	/** obtain next cached object */
	public T obtain() {
		// Objects are reused in order. A new one is created only when all existing ones are in
		// use.
		if(used == cache.size()) {
			cache.add(createObject());
		}
		used++;
		return cache.get(used-1);
	}
	
	/** drop all cached objects */
	public void empty() {
		used = 0;
		cache.clear();
	}
	
	/** clean cache for next use */
	public void clean() {
		// Objects are kept and reset, and will be handed out again by obtain().
		used = 0;
		for(T obj : cache) {
			cleanObject(obj);
		}
	}
}
