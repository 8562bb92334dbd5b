/*
 * Holds one language's translations as a map from TranslationId to Text; getTranslation returns
 * null for unknown keys, putTranslation replaces and returns any earlier entry, and
 * getTranslations hands out the live map itself.
 */
package com.ralvenex.pdmgui.model.translation;

import com.ralvenex.util.translation.TranslationId;

import java.util.HashMap;

public class TranslationData {

	private String language;
	private HashMap<TranslationId, Text> translations;

	public TranslationData(String aLanguage) {
		language = aLanguage;
		translations = new HashMap<TranslationId, Text>();
	}
	
	public String getLanguage() {
		return (language);
	}
	
	public HashMap<TranslationId, Text> getTranslations() {
		return (translations);
	}

	public Text getTranslation(TranslationId key) {
		return (translations.get(key));
	}

	public Text putTranslation(TranslationId key, Text translation) {
		return (translations.put(key, translation));
	}

}
