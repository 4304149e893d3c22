/*
 * Splits a list into consecutive groups of num elements, with the last group holding the
 * remainder.
 */
package com.talvitia.ycy.utils;

import java.util.ArrayList;
import java.util.List;

public class ListUtil {
	
	// 将列表按每组num个元素拆分
	public static <T> List<List<T>> split(List<T> list, int num) {
		
		List<List<T>> result = new ArrayList<List<T>>();
		List<T> objs = null;

		for (int i = 0; i < list.size(); i++) {
			// A new group starts at each index divisible by num, so 7 items with num 3 give groups
			// of 3, 3 and 1. An empty list gives an empty result, and num 0 throws
			// ArithmeticException on a non-empty list.
			if (i % num == 0) {
				if (objs != null)
					result.add(objs);
				objs = new ArrayList<T>();
			}
			objs.add(list.get(i));
		}
		if (objs != null && objs.size() > 0)
			result.add(objs);
		
		return result;
	}
}
