package com.bratavik.hyr.ndriver.common.utility;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class StringUtil {

	/**
	 * 字符串分割成字符串数组
	 * 
	 * @param node
	 * @param pattern
	 * @return
	 */
	public static String[] splitStr2Array(String node, String pattern) {
		String[] nodes = null;
		if (!TextUtils.isEmpty(node) && !TextUtils.isEmpty(pattern)) {
			nodes = node.split(pattern);
		}
		return nodes;
	}

	/**
	 * 字符串分割成字符串List
	 * 
	 * @param node
	 * @param pattern
	 * @return
	 */
	public static List<String> splitStr2List(String node, String pattern) {
		// Empty input gives an empty list; else the list from Arrays.asList is fixed-size and
		// cannot grow.
		if (TextUtils.isEmpty(node)) {
			return new ArrayList<String>();
		}
		return Arrays.asList(node.split(pattern));
	}

	/**
	 * Map value用特定字符串连接成一个字符串
	 * 
	 * @param map
	 * @param pattern
	 * @return
	 */
	public static String map2StrWithPatter(Map<String, String> map, String pattern) {
		// Values are joined in the map's own iteration order, and the trailing pattern is cut off.
		StringBuilder sb = new StringBuilder();
		for (String v : map.values()) {
			sb.append(v + pattern);
		}
		// An empty map gives an empty string.
		return sb.length() == 0 ? "" : sb.delete(sb.length() - pattern.length(), sb.length()).toString();
	}

}
