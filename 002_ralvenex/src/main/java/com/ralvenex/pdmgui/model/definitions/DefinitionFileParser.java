/*
 * Turns a definition file into a DefinitionFileData in one pass inside the constructor, so a
 * parser object either holds a finished result or was never created. The data goes from the DOM
 * document to the naming attributes of parameter_def, then into the three tree builders. The
 * getters only return what the constructor stored. getParameterDefinitionKey builds the key under
 * which DefinitionCache files the data.
 */
package com.ralvenex.pdmgui.model.definitions;

import com.ralvenex.pdmgui.model.loginhandling.LoginManager;
import com.ralvenex.pdmgui.model.parameters.CertificateTreeBranch;
import com.ralvenex.pdmgui.model.parameters.CertificateTreeBuilder;
import com.ralvenex.pdmgui.model.parameters.ContactsTreeBuilder;
import com.ralvenex.pdmgui.model.parameters.ParameterTreeBuilder;
import com.ralvenex.pdmgui.model.parameters.ParameterVersion;
import com.ralvenex.pdmgui.model.users.UserType;
import com.ralvenex.util.DomUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Parses a definition file: a parameter_def document whose deviceType and parameterVersion
 * attributes (device_type and parameter_version in version 1) name the definition. The certificate
 * tree is built first, because parameters can enumerate certificates; the trees are built for the
 * rights of the logged in user. A file that is not XML or lacks the parameter_def root, device type
 * or parameter version is rejected with IllegalArgumentException.
 */
public class DefinitionFileParser {

	private static final Logger logger = Logger.getLogger(DefinitionFileParser.class.getName());

	private final String deviceType;
	private final ParameterVersion parameterVersion;
	private final DefinitionFileData definitionFileData;

	/**
	 * Wraps the bytes without copying them. The resulting stream needs no closing.
	 */
	public DefinitionFileParser(byte[] fileData, LoginManager loginManager) {
		this(new ByteArrayInputStream(fileData), loginManager);
	}

	public DefinitionFileParser(InputStream fileData, LoginManager loginManager) {
		Document document = parse(fileData);
		Node parameterDef = DomUtils.getFirstChildElementByName(document, "parameter_def");
		String type = DomUtils.getAttribute(parameterDef, "deviceType");
		// The camel-case attribute wins, and the version 1 name is read only when it is empty. For
		// example, a root carrying only device_type="X" gives deviceType "X".
		deviceType = type.isEmpty() ? DomUtils.getAttribute(parameterDef, "device_type") : type;
		String version = DomUtils.getAttribute(parameterDef, "parameterVersion");
		if (version.isEmpty())
			version = DomUtils.getAttribute(parameterDef, "parameter_version");
		// Checked before any tree is built, so a nameless file is refused without any tree work
		// and never yields a cache key.
		if (deviceType.isEmpty() || version.isEmpty())
			throw new IllegalArgumentException("Not a definition file: parameter_def with deviceType and parameterVersion expected");
		parameterVersion = new ParameterVersion(version);

		// The user type is taken once and passed to both the certificate builder and the parameter
		// builder, so the same bytes can give different trees under another login.
		UserType userType = loginManager.getLoggedInUser();
		CertificateTreeBranch certificateTree = CertificateTreeBuilder.createCertificateTree(document, userType);
		// getParameterDefinitionKey reads deviceType and parameterVersion, so this call must stay
		// after both fields are assigned.
		definitionFileData = new DefinitionFileData(getParameterDefinitionKey(),
				ParameterTreeBuilder.createParameterTree(document, userType, certificateTree.getCertificates()), certificateTree,
				ContactsTreeBuilder.createContactsTree(document));
		logger.fine("Parsed definition file " + deviceType + ", " + version);
	}

	/**
	 * Any parser configuration, SAX or I/O failure is rethrown as IllegalArgumentException with
	 * the cause attached. This is the same type the constructor throws for a missing name, so
	 * callers handle a single exception type.
	 */
	private static Document parse(InputStream fileData) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// These settings keep the parser from pulling in XInclude content, external general or
			// parameter entities, or an external DTD the file names.
			factory.setXIncludeAware(false);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			return factory.newDocumentBuilder().parse(fileData);
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new IllegalArgumentException("Unable to parse definition file", e);
		}
	}

	public String getDeviceType() {
		return deviceType;
	}

	public ParameterVersion getParameterVersion() {
		return parameterVersion;
	}

	/**
	 * A new key is built on each call from the two fields.
	 */
	ParameterDefinitionKey getParameterDefinitionKey() {
		return new ParameterDefinitionKey(deviceType, parameterVersion);
	}

	public DefinitionFileData getDefinitionFileData() {
		return definitionFileData;
	}
}
