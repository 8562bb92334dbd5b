/*
 * Lists the download states a device can report, each tied to the numeric string code the server
 * sends and to a translated label for display. fromCode maps an incoming code to its constant,
 * isActive groups the states still in progress, and toString yields the label so a constant can be
 * shown directly in the interface.
 */
package com.ralvenex.pdmgui.model.devices;

import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

public enum DownloadStatus {
    IDLE("0",					Translator.translate(TranslationId.DEV_STATUS_IDLE)),
    SCHEDULED("1000",			Translator.translate(TranslationId.DEV_STATUS_SCHEDULED)),
    PENDING("1020",				Translator.translate(TranslationId.DEV_STATUS_PENDING)),
    REQUEST_SENT("1025",		Translator.translate(TranslationId.DEV_STATUS_REQUEST_SENT)),
    ACCEPTED("1030",			Translator.translate(TranslationId.DEV_STATUS_ACCEPTED)),
    DOWNLOADING("1040",			Translator.translate(TranslationId.DEV_STATUS_DOWNLOADING)),
    ABORTING("1045",			Translator.translate(TranslationId.DEV_STATUS_ABORTING)),
    FAILURE_REJECTED("1050",	Translator.translate(TranslationId.DEV_STATUS_REJECTED)),
    FAILURE_TRANSPORT("1051",	Translator.translate(TranslationId.DEV_STATUS_TRANSPORT)),
    FAILURE_TIMEOUT("1052",		Translator.translate(TranslationId.DEV_STATUS_TIMEOUT)),
    FAILURE_ABORTED("1053",		Translator.translate(TranslationId.DEV_STATUS_ABORTED)),
    FAILURE_DEVICE("1054",		Translator.translate(TranslationId.DEV_STATUS_FAILURE)),
    FAILURE_RETRY("1055",		Translator.translate(TranslationId.DEV_STATUS_RETRY)),
    FAILURE_BUSY("1056",		Translator.translate(TranslationId.DEV_STATUS_BUSY)),
    FAILURE_STOPPED("1057",		Translator.translate(TranslationId.DEV_STATUS_STOPPED)),
    COMPLETE("1060",			Translator.translate(TranslationId.DEV_STATUS_COMPLETE)),
    CANCELLING("1080",			Translator.translate(TranslationId.DEV_STATUS_CANCELLING)),
    CANCELLED("1081",			Translator.translate(TranslationId.DEV_STATUS_CANCELLED));

    /**
     * Exact code string matched by fromCode, for example "1040" for DOWNLOADING.
     */
    private String code;
    /**
     * Label looked up through Translator once, when the enum constants are created, so it reflects
     * the translation in force at that moment.
     */
    private String text;

    DownloadStatus(String code, String text) {
        this.code = code;
        this.text = text;
    }

    /**
     * Linear search over all constants comparing each stored code to s with equals, so "1052"
     * gives FAILURE_TIMEOUT. A null or unlisted code matches nothing and ends in
     * IllegalArgumentException; this method never returns null.
     */
    public static DownloadStatus fromCode(String s) {
        for (DownloadStatus downloadStatus : DownloadStatus.values()) {
            if (downloadStatus.code.equals(s)) {
                return downloadStatus;
            }
        }
        throw new IllegalArgumentException("Unknown code: " + s);
    }

    public String getCode() {
        return code;
    }

    /**
     * True for the seven states listed, which include CANCELLING and FAILURE_RETRY; ABORTING,
     * IDLE, COMPLETE, CANCELLED and the other failures give false.
     */
    public boolean isActive() {
        switch (this) {
            case SCHEDULED:
            case PENDING:
            case REQUEST_SENT:
            case ACCEPTED:
            case DOWNLOADING:
            case CANCELLING:
            case FAILURE_RETRY:
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns the translated label instead of the constant name; use name() where the identifier
     * itself is needed.
     */
    @Override
    public String toString() {
        return text;
    }

}
