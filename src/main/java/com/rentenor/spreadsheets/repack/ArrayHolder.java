/*
 * The constructor builds a local list of string arrays and then discards it.
 */
package com.rentenor.spreadsheets.repack;

import java.util.ArrayList;

public class ArrayHolder {
	public ArrayHolder() {
		@SuppressWarnings("unused")
		ArrayList<String[]> items = new ArrayList();
	}
}
