/*
 * Extracts a parameter definition that arrives as Base64 text inside a definition element and
 * parses it into a separate DOM Document, returned by getParameterDef. One statically configured
 * DocumentBuilderFactory serves all instances, and each parse takes a fresh DocumentBuilder from
 * it. Parse failures are only logged and leave the earlier definition in place, which is null for
 * a new response.
 */
package com.ralvenex.pdmgui.remote.filehandling.definitions;

import com.ralvenex.pdmgui.remote.AbstractResponse;
import com.ralvenex.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class DefinitionGetResponse extends AbstractResponse {

	private static Logger logger = Logger.getLogger(DefinitionGetResponse.class.getName());

	private Document parameterDef;
	
	private static final String DEFINITION = "definition";

	private static DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

	// the definition comes from the remote side, so external entities and DTDs are not resolved
	static {
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			logger.log(Level.WARNING, "Failed to configure parser", e);
		}
		// Sits outside the try, so it still runs when a setFeature call throws; a throwing
		// setFeature skips the calls listed after it inside the try.
		factory.setXIncludeAware(false);
	}

	public DefinitionGetResponse(Element parent) {
		super(parent);
	}

	private void setParameterDef(Document definition) {
		this.parameterDef = definition;
	}

	public Document getParameterDef() {
		return parameterDef;
	}

	@Override
	public void parseXml(Element parent) {
		// Only the first definition element at any depth is used. With none present, parameterDef
		// is left unchanged.
		if (parent.getElementsByTagName(DEFINITION).getLength() > 0) {
			Node definition = (Node) parent.getElementsByTagName(DEFINITION).item(0);
			try {
				DocumentBuilder builder;
				// DocumentBuilderFactory is not guaranteed to be thread-safe, so builder creation
				// on the shared factory is locked. The builder itself stays local to this call and
				// needs no lock.
				synchronized(factory){
					builder = factory.newDocumentBuilder();
				}

				// The decoded bytes are parsed as a complete XML document, so the element text
				// must be the Base64 form of a well-formed document, or a SAXException is logged.
				byte buf[] = Base64.decode(definition.getTextContent());		
				setParameterDef(builder.parse(new DataInputStream(new ByteArrayInputStream(buf))));	
			} catch (ParserConfigurationException e1) {
				logger.log(Level.WARNING,"Failed to parse parameter definition",e1);
			} catch (SAXException e2) {
				logger.log(Level.WARNING,"Failed to parse parameter definition",e2);
			} catch (IOException e3) {
				logger.log(Level.WARNING,"Failed to parse parameter definition",e3);
			}
		}
	}

}
