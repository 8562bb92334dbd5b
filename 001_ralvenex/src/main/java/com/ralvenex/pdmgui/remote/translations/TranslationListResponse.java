/*
 * Reads the languages returned for a translation list request: parseXml collects the value of
 * every language element below data into a fresh list, and getLanguages hands it out as an array.
 */
package com.ralvenex.pdmgui.remote.translations;

import com.ralvenex.pdmgui.remote.AbstractResponse;
import com.ralvenex.util.DomUtils;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TranslationListResponse extends AbstractResponse {

    private ArrayList<String> languages;

    public TranslationListResponse(Element data) {
        super(data);
    }

    @Override
    public void parseXml(Element data) {
        NodeList languageNodeList;

        languages = new ArrayList<String>();

        // Language elements are read only when a languageList element exists somewhere below data;
        // otherwise the list stays empty and getLanguages returns a zero-length array.
        if (data.getElementsByTagName("languageList").getLength() > 0) {
            languageNodeList = data.getElementsByTagName("language");
            for (int i = 0; i < languageNodeList.getLength(); i++) {
                String tmpLang = DomUtils.getNodeValue(languageNodeList.item(i));
                languages.add(tmpLang);
            }
        }
    }

    public String[] getLanguages() {
        return languages.toArray(new String[languages.size()]);
    }

}
