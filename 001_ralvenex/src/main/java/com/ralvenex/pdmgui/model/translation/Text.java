/*
 * Read-only holder that pairs a TranslationId with its translated string and its help text;
 * toString renders all three as quoted name=value pairs.
 */
package com.ralvenex.pdmgui.model.translation;

import com.ralvenex.util.translation.TranslationId;

public class Text {

    private TranslationId id;
    private String translation;
    private String helptext;

    public Text(TranslationId id, String translation, String helptext) {
        this.id = id;
        this.translation = translation;
        this.helptext = helptext;
    }

    public TranslationId getId() {
        return id;
    }

    public String getTranslation() {
        return translation;
    }

    public String getHelptext() {
        return helptext;
    }

    @Override
    public String toString() {
        // A null translation or help text prints as the word null inside the quotes, because
        // string concatenation converts null that way.
        return "id=\"" + getId() + "\", "
             + "translation=\"" + translation + "\", "
             + "helptext=\"" + helptext +"\"";
    }

}
