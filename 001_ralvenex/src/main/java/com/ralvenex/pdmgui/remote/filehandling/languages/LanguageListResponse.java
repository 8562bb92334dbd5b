/*
 * Parses a language list reply into Language records, each holding a file name, a locale and the
 * device types it applies to. parseXml creates a new Vector on every call. getLanguageList returns
 * that same Vector, so it reflects only the last element parsed and is null before any parse.
 */
package com.ralvenex.pdmgui.remote.filehandling.languages;

import com.ralvenex.pdmgui.remote.filehandling.FileListResponse;
import com.ralvenex.util.DomUtils;

import java.util.ArrayList;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LanguageListResponse extends FileListResponse {
    
    private Vector<Language> languages;
    
    /**
     * Plain record filled by parseXml; the language field holds the text of the locale child, not
     * of an element named language.
     */
    public class Language {
	public String filename;
	public String language;
	public String[] deviceTypes;
    }
    
    public LanguageListResponse(Element parent) {
	super(parent);
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public void parseXml(Element parent) {
	languages = new Vector<Language>();
	// Each language element below parent, at any depth, becomes one entry, in document order.
	NodeList languageList = parent.getElementsByTagName("language");
	for (int i = 0; i < languageList.getLength(); i++) {
	    Node lang = languageList.item(i);
	    Language language = new Language();
	    ArrayList deviceTypes = new ArrayList();
	    // getElementsByTagName walks all descendants of this language element, so device types
	    // nested at any depth are collected in document order.
	    NodeList deviceTypeNodes = ((Element)lang).getElementsByTagName("devicetype");
	    DomUtils.getChildElementsByName(lang, "devicetype");
	    for (int j = 0; j < deviceTypeNodes.getLength(); j++) {
		deviceTypes.add(DomUtils.getNodeValue(deviceTypeNodes.item(j)));
	    }
	    language.filename = DomUtils.getChildValueByName(lang, "filename");
	    language.language = DomUtils.getChildValueByName(lang, "locale");
	    language.deviceTypes = (String[]) deviceTypes.toArray(new String[deviceTypes.size()]);
	    
	    languages.add(language);
	}
    }
    
    public Vector<Language> getLanguageList() {
	return languages;
    }
}
