/*
 * Maps numeric event code strings to event kinds, each carrying a display label that is translated
 * once, when the constants are created.
 */
package com.ralvenex.pdmgui.model.logs;

import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

public enum LogEventType {
	NONE("0", ""),
	SOFTWAREDOWLOAD("1", Translator.translate(TranslationId.LOG_EVENT_TYPE_SW_DOWNLOAD)),
	APPDOWNLOAD("2", Translator.translate(TranslationId.LOG_EVENT_TYPE_APP_DOWNLOAD)),
	APPDELETE("3", Translator.translate(TranslationId.LOG_EVENT_TYPE_APP_DELETE)),
	CERTDOWNLOAD("4", Translator.translate(TranslationId.LOG_EVENT_TYPE_CERT_DOWNLOAD));

	private String type;
	private String text;

	private LogEventType(String type, String text) {
		this.type = type;
		this.text = text;
	}

	public String getValue() {
		return this.type;
	}

	/**
	 * Scans all constants in order; an unmatched code falls back to NONE, and a null value throws
	 * NullPointerException.
	 */
	public static LogEventType getLogeEventType(String value) {
		for (LogEventType c : LogEventType.values()) {
			if (value.equals(c.getValue())) {
				return c;
			}
		}
		return NONE;
	}

	/**
	 * Returns the translated label, which is empty for NONE.
	 */
	public String toString() {
		return text;
	}
}
