package com.ralvenex.pdmgui.model.definitions;

import java.util.HashMap;
import java.util.Map;

/**
 * Parsed definition files by device type and parameter version. Entries are stored and handed out
 * as given, without copying.
 */
class DefinitionCache {

	/**
	 * Every method locks this cache, so one call never sees another half done; contains followed
	 * by getDefinitionFileData is still two separate steps.
	 */
	private final Map<ParameterDefinitionKey, DefinitionFileData> cache = new HashMap<ParameterDefinitionKey, DefinitionFileData>();

	public synchronized boolean contains(ParameterDefinitionKey key) {
		return cache.containsKey(key);
	}

	public synchronized DefinitionFileData getDefinitionFileData(ParameterDefinitionKey key) {
		return cache.get(key);
	}

	/**
	 * Stores the data under its own key, replacing an entry for the same device type and version.
	 */
	public synchronized void updateCache(DefinitionFileData data) {
		cache.put(data.getParameterDefinitionKey(), data);
	}

	public synchronized void removeDefinitionFromCache(ParameterDefinitionKey key) {
		cache.remove(key);
	}

	public synchronized void clear() {
		cache.clear();
	}
}
