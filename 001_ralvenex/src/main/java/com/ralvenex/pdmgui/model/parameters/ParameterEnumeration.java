/*
 * Converts between stored keys and display values of a choice list, and returns its entries as
 * string pairs.
 */
package com.ralvenex.pdmgui.model.parameters;

import com.ralvenex.pdmgui.model.Pair;

import java.util.List;

public interface ParameterEnumeration {

	public String getKey(String displayValue);
	
	public String getDisplayValue(String key);
	
	public List<Pair<String, String>> getValues();
}
