/*
 * Orders contacts by their group letter with plain string order, putting "#" after every other
 * letter.
 */
package com.evvolin.util;

import java.util.Comparator;

/**
 * 按分组字母排序联系人，"#" 排在最后
 */
public class EntryComparator implements Comparator<Contact> {

	@Override
	public int compare(Contact a, Contact b) {
		String x = a.getSortLetter(), y = b.getSortLetter();
		// Checked first, so two "#" entries compare equal instead of each being pushed after the
		// other.
		if (x.equals(y)) {
			return 0;
		}
		// "#" against "a" gives 1 and "a" against "#" gives -1; other pairs use String.compareTo,
		// so "a" comes before "b".
		return "#".equals(x) ? 1 : "#".equals(y) ? -1 : x.compareTo(y);
	}
}
