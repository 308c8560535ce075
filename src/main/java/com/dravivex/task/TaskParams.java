/*
 * String-keyed bag of task arguments backed by a HashMap; its typed getters convert whatever value
 * was stored.
 */
package com.dravivex.task;

import java.util.HashMap;

/**
 * The named arguments handed to a {@link GenericTask}.
 */
public class TaskParams {

	/**
	 * A second put with the same key replaces the value; a key put with null still counts for
	 * has().
	 */
	private final HashMap<String, Object> params = new HashMap<String, Object>();

	public void put(String key, Object value) {
		params.put(key, value);
	}

	public boolean has(String key) {
		return params.containsKey(key);
	}

	public Object get(String key) {
		return params.get(key);
	}

	public String getString(String key) {
		Object value = params.get(key);
		// Non-string values come back as their text, e.g. the Integer 42 becomes "42".
		return value == null ? null : String.valueOf(value);
	}

	public boolean getBoolean(String key) {
		Object value = params.get(key);
		// A missing key becomes the text "null", so the result is false; any string other than
		// "true" (in any case) also gives false.
		return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
	}

	public int getInt(String key) {
		Object value = params.get(key);
		// Numbers are truncated (3.9 gives 3); other values are parsed from their text, so a
		// missing key or "abc" throws NumberFormatException.
		return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(String.valueOf(value));
	}

	public long getLong(String key) {
		Object value = params.get(key);
		return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(String.valueOf(value));
	}
}
