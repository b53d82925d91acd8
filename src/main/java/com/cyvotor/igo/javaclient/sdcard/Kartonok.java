package com.cyvotor.igo.javaclient.sdcard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A list of storage entries.
 */
public class Kartonok extends ArrayList<Karton> {

	/**
	 * Ascending text order of the values under key; entries without the key come first.
	 */
	public void sort(final String key) {
		Collections.sort(this, new Comparator<Karton>() {
			public int compare(Karton a, Karton b) {
				String va = a.get(key);
				String vb = b.get(key);
				// Missing values come before present ones. Collections.sort is stable, so two
				// missing keep their order.
				if (va == null) return (vb == null) ? 0 : -1;
				if (vb == null) return 1;
				return va.compareTo(vb);
			}
		});
	}

	public void reverse() {
		Collections.reverse(this);
	}

	/**
	 * A new list holding copies of the entries, so changes to the copy leave this one alone.
	 */
	@Override
	public Object clone() {
		Kartonok copy = new Kartonok();
		for (Karton k : this) {
			// Each entry is a new map; the strings in it are shared, and strings cannot change.
			copy.add((Karton) k.clone());
		}
		return copy;
	}
}
