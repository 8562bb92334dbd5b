/*
 * Reads a translation XML stream into a TranslationData for one language, keyed by TranslationId
 * constants. parse builds a DOM with the shared factory, parseXmlData checks the <language> and
 * <app> elements, and parseTextNode turns each <text> child of <app> into a Text entry. Along the
 * way it fills two static collections: ids unknown to TranslationId with their text, and ids seen
 * more than once. Both are replaced at the start of each parse, so the getters report only the
 * latest call and return null before the first one.
 */
package com.ralvenex.util.translation;

import com.ralvenex.pdmgui.model.translation.Text;
import com.ralvenex.pdmgui.model.translation.TranslationData;
import com.ralvenex.util.DomUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class TranslationParser {
	
	/**
	 * Shared by every parse call; the static block below configures it once, before any parse
	 * runs.
	 */
	private static DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	private final static Logger logger = Logger.getLogger(TranslationParser.class.getName());

	/**
	 * Maps an unknown id to its translation text, which is null when that <text> had no
	 * <translation> child.
	 */
	private static HashMap<String, String> missingTranslations;
	/**
	 * Ids of recognised keys that appeared in more than one <text> element.
	 */
	private static HashSet<String> multipleTranslations;
	
	// Keep external entities and DTDs from being resolved while parsing
	static {
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException exception) {
			logger.log(Level.WARNING, "Failed to disable external entities for translation parsing", exception);
		}
		factory.setXIncludeAware(false);
	}
	
	/**
	 * Returns null when the builder cannot be created, the stream is unreadable or not well-formed
	 * XML, or the structure checks below fail; each failure is logged, not thrown.
	 */
	public static TranslationData parse(InputStream inputStream) {
		missingTranslations = new HashMap<String, String>();
		multipleTranslations = new HashSet<String>();
		
		TranslationData translationData = null;
		try {
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(inputStream);
			translationData = parseXmlData(document);
		} catch (ParserConfigurationException exception) {
			logger.log(Level.SEVERE, "Failed to parse translation data", exception);
		} catch (SAXException exception) {
			logger.log(Level.SEVERE, "Failed to parse translation data", exception);
		} catch (IOException exception) {
			logger.log(Level.SEVERE, "Failed to parse translation data", exception);
		}
		return translationData;
	}
	
	private static TranslationData parseXmlData(Document document) {
		
		NodeList languageTags = document.getElementsByTagName("language");
		if (languageTags.getLength() == 0) {
			logger.log(Level.SEVERE,
					"Failed to parse translation data: couldn't find the <language>-tag in the XML structure");
			return null;
		}
		
		// If several <language> elements exist, only the first counts, and its id attribute names
		// the language.
		Node languageNode = languageTags.item(0);
		Node languageNameAttribute = languageNode.getAttributes().getNamedItem("id");
		String language = languageNameAttribute.getNodeValue();
		TranslationData translation = new TranslationData(language);

		NodeList apps = document.getElementsByTagName("app");
		// Exactly one <app> is required, so a document with zero or two <app> elements yields
		// null.
		if (apps.getLength() != 1) {
			logger.log(Level.SEVERE, "Failed to parse translation data: could not find the <app>-tag in the XML structure");
			return null;
		}

		Node app = apps.item(0);
		NodeList children = app.getChildNodes();
		// Only direct children named text, in any letter case, are read; nested <text> elements
		// and other tags are ignored.
		for (int i = 0; i < children.getLength(); i++) {
			Node currentNode = children.item(i);
			if (currentNode.getNodeName().equalsIgnoreCase("text"))
				parseTextNode(currentNode, translation);
		}
		
		return translation;
	}

	private static void parseTextNode(Node textNode, TranslationData translation) {
		
		String translationId = null, translationText = null, translationHelpText = null;
		Node textIdAttribute = textNode.getAttributes().getNamedItem("id");
		if (textIdAttribute == null) {
			logger.warning("The id attribute is missing in the translation XML for the language \"" + 
					translation.getLanguage() + "\".");
			return;
		}
		translationId = textIdAttribute.getNodeValue();
		
		NodeList children = textNode.getChildNodes();
		
		// If a <text> holds several <translation> or <helptext> children, the last of each wins.
		for (int i = 0; i < children.getLength(); i++) {
			Node currentNode = children.item(i);
			if (currentNode.getNodeName().equalsIgnoreCase("translation")) {
				translationText = DomUtils.getNodeValue(currentNode);
			} else if (currentNode.getNodeName().equalsIgnoreCase("helptext")) {
				translationHelpText = DomUtils.getNodeValue(currentNode);
			}
		}
		
		TranslationId id;
		
		try {
			// valueOf needs the exact constant name, so an id that differs only in letter case is
			// also recorded as missing.
			id = TranslationId.valueOf(translationId);
		} catch(IllegalArgumentException e) {
			missingTranslations.put(translationId, translationText);
			logger.warning("The translation id: \"" + textIdAttribute.getNodeValue() + "\" is not available in the enumeration. Has it been removed?");
			return;
		}
		
		// A known id without a <translation> child is dropped without a warning, even if it has
		// help text.
		if(translationText != null) {
			Text text = new Text(id, translationText, translationHelpText);
			// A non-null result from putTranslation is treated as a duplicate and logged with both
			// the old and the new value.
			Text previousEntry = translation.putTranslation(id, text);
			if (previousEntry != null) {
				logger.warning("Duplicate translation key: \"" + id + "\"" + 
						"\nOld value: " + previousEntry + 
						"\nNew value: " + text);
				multipleTranslations.add(id.toString());
			}
		}
	}

	/**
	 * Both getters return the collections built by the most recent parse call.
	 */
	public static HashMap<String, String> getMissingTranslations() {
		return missingTranslations;
	}
	
	public static HashSet<String> getMultipleTranslations() {
		return multipleTranslations;
	}
}
