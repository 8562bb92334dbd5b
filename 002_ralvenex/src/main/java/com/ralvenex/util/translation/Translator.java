package com.ralvenex.util.translation;

import com.ralvenex.pdmgui.model.translation.Text;
import com.ralvenex.pdmgui.model.translation.TranslationData;

/**
 * Looks up the text of a TranslationId in the merged TranslationData. The built-in language ships
 * no text file, so it answers the id's name; a merged language answers its own text, and falls
 * back to the id's name where it has none. In translation mode every text is the id's name, so a
 * translator can see which id each label shows.
 */
public final class Translator {

    /**
     * The built-in language is the answer whenever no translation has been merged, including after
     * startup.
     */
    private static final String BUILT_IN_LANGUAGE = "English";

    private static TranslationData translation;
    private static boolean translationMode;

    private Translator() {
    }

    public static String translate(TranslationId id) {
        Text text = getText(id);
        return text == null || text.getTranslation() == null ? id.name() : text.getTranslation();
    }

    /**
     * With no help text this falls back to translate, so to the translation and then to the id's
     * name.
     */
    public static String translateHelptext(TranslationId id) {
        Text text = getText(id);
        return text == null || text.getHelptext() == null ? translate(id) : text.getHelptext();
    }

    public static String getBuiltInLanguage() {
        return BUILT_IN_LANGUAGE;
    }

    public static String getActiveLanguage() {
        return translation == null ? BUILT_IN_LANGUAGE : translation.getLanguage();
    }

    /**
     * Merges the texts of a language over the current ones; null leaves them as they are.
     */
    public static synchronized void mergeTranslation(TranslationData data) {
        if (data == null) {
            return;
        }
        // A different language replaces the whole set, so texts of the previous language never mix
        // in. The same language merges over it, and on a shared id the newer text wins.
        if (translation == null || !translation.getLanguage().equals(data.getLanguage())) {
            translation = new TranslationData(data.getLanguage());
        }
        translation.getTranslations().putAll(data.getTranslations());
    }

    public static void enableTranslationMode(boolean enable) {
        translationMode = enable;
    }

    /**
     * Locked like mergeTranslation, so a lookup never sees the set half replaced.
     */
    private static synchronized Text getText(TranslationId id) {
        return translationMode || translation == null ? null : translation.getTranslation(id);
    }
}
