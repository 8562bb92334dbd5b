/*
 * Maps the event codes "0" to "3" of a log entry to event types whose toString returns a
 * translated label. The labels are translated once, when the enum is first loaded.
 */
package com.ralvenex.pdmgui.model.logs;

import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

public enum LogEventType
{
	NONE("0", ""),
	SOFTWAREDOWLOAD("1", Translator.translate(TranslationId.LOG_EVENT_TYPE_SW_DOWNLOAD)),
	APPDOWNLOAD("2", Translator.translate(TranslationId.LOG_EVENT_TYPE_APP_DOWNLOAD)),
	APPDELETE("3", Translator.translate(TranslationId.LOG_EVENT_TYPE_APP_DELETE));
	
	private String type;
	private String text;
	
	LogEventType(String type, String text)
	{
		this.type = type;
		this.text = text;
	}
	
	public String getValue(){return type;}

	/**
	 * A code that matches no constant falls back to NONE, whose text is empty.
	 */
	public static LogEventType getLogeEventType(String type)
	{
		for(LogEventType logEventType : LogEventType.values())
		{
			if(type.equals(logEventType.getValue()))
			{
				return logEventType;
			}
		}
		return NONE;
	}
	
	@Override
	public String toString() 
	{
		return text;
	}
}
