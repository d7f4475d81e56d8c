package com.syratec.core.db;

import java.util.Map;
import java.util.TreeMap;

/**
 * Per-thread record of the array parameters expanded for the statement being prepared: template
 * position -> number of placeholders it became. Kept in ascending position order, which the index
 * adjustment in SQLDataEntity relies on.
 */
final class ParamPositionHolder {

	private static final ThreadLocal<TreeMap<Integer, Integer>> POSITIONS = new ThreadLocal<>();

	private ParamPositionHolder() {
	}

	static void put(int position, int length) {
		TreeMap<Integer, Integer> positions = POSITIONS.get();
		if (positions == null) {
			positions = new TreeMap<>();
			POSITIONS.set(positions);
		}
		positions.put(position, length);
	}

	/**
	 * Null when nothing was expanded on this thread.
	 */
	static Map<Integer, Integer> get() {
		return POSITIONS.get();
	}

	static boolean isEmpty() {
		Map<Integer, Integer> positions = POSITIONS.get();
		return positions == null || positions.isEmpty();
	}

	static void clear() {
		POSITIONS.remove();
	}
}
