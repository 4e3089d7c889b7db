package com.sollario.infinity.utils;

import java.util.ArrayList;

/**
 * Finds placeholders written between two delimiters, e.g. "%name%".
 */
public class TextParser {

	/**
	 * Returns the names between each pair of delimiters, in order and without the delimiters.
	 * "a %x% b %y%" gives [x, y]. Empty names and a trailing unpaired delimiter are skipped.
	 */
	public static ArrayList<String> findPlaceholders(String text, String delimiter) {
		ArrayList<String> placeholders = new ArrayList<String>();
		// An empty delimiter would match at every index, so nothing is searched.
		if(text == null || delimiter == null || delimiter.length() == 0){
			return placeholders;
		}
		int start = text.indexOf(delimiter);
		while(start != -1){
			// The search starts after the opening delimiter, so "%%" is an empty name and not one
			// delimiter matching itself.
			int end = text.indexOf(delimiter, start + delimiter.length());
			if(end == -1){
				break;
			}
			String name = text.substring(start + delimiter.length(), end);
			if(name.length() > 0){
				placeholders.add(name);
			}
			// The closing delimiter is never reused as an opening one, so "%a%b%c%" gives [a, c].
			start = text.indexOf(delimiter, end + delimiter.length());
		}
		return placeholders;
	}
}
