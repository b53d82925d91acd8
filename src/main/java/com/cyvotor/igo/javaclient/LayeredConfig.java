package com.cyvotor.igo.javaclient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The values of all loaded config files, each file at a priority. A value from a smaller priority
 * number wins; within one priority the file loaded last wins; a file loaded again replaces what it
 * gave before.
 */
class LayeredConfig {
	private static final String logname = "LayeredConfig";

	/**
	 * One file's value for one section and key, at that file's priority.
	 */
	private static class Layer {
		int priority;
		String filename;
		String value;
	}

	/** For each section and key, the layers in the order they were added. */
	private Map<String, List<Layer>> mValues = new HashMap<String, List<Layer>>();

	/** Config stores sections and keys lowercased, so a lookup matches them in any case. */
	private static String id(String section, String key) {
		return (section + "\n" + key).toLowerCase();
	}

	public synchronized void add(int priority, String section, String key, String value, String filename) {
		String id = id(section, key);
		List<Layer> layers = mValues.get(id);
		if (layers == null) {
			layers = new ArrayList<Layer>();
			mValues.put(id, layers);
		}
		// Drops this file's earlier value for the key, so a reload replaces it and moves it to the
		// end of the list.
		for (int i = 0; i < layers.size(); i++) {
			if (layers.get(i).filename.equals(filename)) {
				layers.remove(i);
				break;
			}
		}
		Layer layer = new Layer();
		layer.priority = priority;
		layer.filename = filename;
		layer.value = value;
		layers.add(layer);
	}

	private synchronized String get(String section, String key) {
		List<Layer> layers = mValues.get(id(section, key));
		if (layers == null)
			return null;
		Layer best = null;
		for (Layer layer : layers) {
			// With <= a later layer wins a tie. Layers (2,a), (1,b), (1,c) in that order give c.
			if (best == null || layer.priority <= best.priority)
				best = layer;
		}
		return best.value;
	}

	/**
	 * A 0x or 0X prefix reads the rest as hex, so 0x1F gives 31; anything else is decimal.
	 */
	private static long parseLong(String value) {
		value = value.trim();
		if (value.startsWith("0x") || value.startsWith("0X"))
			return Long.parseLong(value.substring(2), 16);
		return Long.parseLong(value);
	}

	public boolean getBool(String section, String key, boolean def) {
		String value = get(section, key);
		if (value == null)
			return def;
		value = value.trim();
		// Only 1, true and yes are true; only 0, false and no are false. Case is ignored for the
		// words, and other text logs and gives def.
		if (value.equals("1") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes"))
			return true;
		if (value.equals("0") || value.equalsIgnoreCase("false") || value.equalsIgnoreCase("no"))
			return false;
		DebugLogger.D2(logname, "not a boolean: [" + section + "] " + key + "=" + value);
		return def;
	}

	public int getInt(String section, String key, int def) {
		// The cast keeps the low 32 bits, so a value outside int range wraps.
		return (int) getLong(section, key, def);
	}

	public long getLong(String section, String key, long def) {
		String value = get(section, key);
		if (value == null)
			return def;
		try {
			return parseLong(value);
		} catch (NumberFormatException e) {
			DebugLogger.D2(logname, "not a number: [" + section + "] " + key + "=" + value);
			return def;
		}
	}

	public double getDouble(String section, String key, double def) {
		String value = get(section, key);
		if (value == null)
			return def;
		try {
			return Double.parseDouble(value.trim());
		} catch (NumberFormatException e) {
			DebugLogger.D2(logname, "not a number: [" + section + "] " + key + "=" + value);
			return def;
		}
	}

	public String getString(String section, String key, String def) {
		String value = get(section, key);
		// Returned untrimmed, unlike the number and boolean getters.
		return value == null ? def : value;
	}
}
