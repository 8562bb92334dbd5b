package com.ralvenex.pdmgui.model.devices;

import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

/**
 * Enumeration of the download types
 */
public enum DownloadType {

	/**
	 * These codes are what getDownloadType matches against and what hashCode uses, so they must
	 * stay unique.
	 */
	UNKNOWN(0), SOFTWARE(1), PHONEBOOK(2), LANGUAGE(3), BOOTSOFTWARE(4), GENERICFILE_DOWNLOAD(5), GENERICFILE_DELETE(6),
	APP_DOWNLOAD(7), APP_DELETE(8), CERTIFICATE_DOWNLOAD(9), CERTIFICATE_DELETE(10);
	private int type;

	/**
	 * Constructs the enumeration object for this format
	 *
	 * @param type The numeric value of the download type
	 */
	DownloadType(int type) {
		this.type = type;
	}

	/**
	 * Get the numeric value for this format
	 *
	 * @return The numeric value for this format
	 */
	public int getNumericValue() {
		return this.type;
	}


	/**
	 * Get the download type from the numeric value
	 *
	 * @param type The numeric value for the download type
	 * @return The download type
	 */
	public static DownloadType getDownloadType(int type) {
		for (DownloadType d : DownloadType.values()) {
			if (type == d.getNumericValue()) {
				return d;
			}
		}

		// Unknown codes map to UNKNOWN instead of null.
		return DownloadType.UNKNOWN;
	}
	
	/**
	 * Returns the text representation of the download type (to be used by for example combo boxes)
	 */
	@Override
	public String toString() {
		String text;
		// Only the file and app types use translated text; the others use fixed English labels,
		// and UNKNOWN falls through to "Unknown".
		switch (this) {
			case SOFTWARE:
				text = "Software";
				break;
			case PHONEBOOK:
				text = "Phonebook";
				break;
			case LANGUAGE:
				text = "Language";
				break;
			case BOOTSOFTWARE:
				text = "Boot";
				break;
			case GENERICFILE_DOWNLOAD:
				text = Translator.translate(TranslationId.DOWNLOAD_TYPE_DOWNLOAD);
				break;
			case GENERICFILE_DELETE:
				text = Translator.translate(TranslationId.DOWNLOAD_TYPE_DELETE);
				break;
			case APP_DOWNLOAD:
				text = Translator.translate(TranslationId.APP_TYPE_DOWNLOAD);
				break;
			case APP_DELETE:
				text = Translator.translate(TranslationId.APP_TYPE_DELETE);
				break;
			case CERTIFICATE_DOWNLOAD:
				text = "Certificate download"; 
				break;
			case CERTIFICATE_DELETE:
				text = "Certificate delete";
				break;
			default:
				text = "Unknown";
				break;
		}
		return text;
	}
}
