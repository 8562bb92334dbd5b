/*
 * Builds the XML text of an outgoing request. Setters fill the header fields. On the first call to
 * getRequestString or toString, the header is written under an application element, the subclass
 * adds its body through dataToXml, and the tree is serialised after a fixed header string. The
 * result is cached, so setters called afterwards no longer change the text. A request may also
 * carry a file stream and its length.
 */
package com.ralvenex.pdmgui.remote;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.constants.CommunicationConstants;
import com.ralvenex.util.DomUtils;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class AbstractRequest {
	private static Logger logger = Logger.getLogger(AbstractRequest.class.getName());

	public static final String PING_REQ_TYPE = "ping";
	public static final String SUBSCRIBE_REQ_TYPE = "subscribe";
	public static final String UNSUBSCRIBE_REQ_TYPE = "unsubscribe";

	public final static String DEFAULT_PRIORITY = "1";

	/**
	 * Element and attribute names shared with AbstractResponse, which looks up the same tags when
	 * parsing replies.
	 */
	public static final String APPLICATION = "application";
	public static final String DATA = "data";
	public static final String PAGE_ID = "pageid";
	public static final String SESSION_ID = "sessionid";
	public static final String TIMESTAMP = "timestamp";
	public static final String GROUP_ID = "groupid";
	public static final String ACTIVITY_ID = "activityid";
	public static final String USER_ID = "userid";
	public static final String STATUS_ID = "status";
	public static final String TYPE = "type";
	public static final String REQUEST_TIMEOUT = "requesttimeout";
	public static final String PRIORITY = "priority";
	
	/**
	 * doc and appNode are rebuilt on each toXml call; requestString caches the serialised text and
	 * also serves as the flag that the XML was built.
	 */
	private Document doc;
	private Node appNode;
	private boolean isPrioritized = false;
	/**
	 * With these defaults, createHeader writes pageid 0 and empty userid, groupid and sessionid
	 * elements unless a setter replaces them. A null userId becomes DEFAULT_USER_ID, while a null
	 * groupId or sessionId drops that element.
	 */
	private Integer pageId = 0;
	private String groupId = "";
	private String userId = "";
	private String sessionId = "";
	private String requestType;
	private String requestString;
	private Long requestTimeout = null;
	private InputStream fileDataStream;
	private int fileDataLength;

	
	
	// /////////////////////////////////////////////////////////////////////////////////////////
	// //////////////////// constants ////////////////////////
	// /////////////////////////////////////////////////////////////////////////////////////////
	
	public static final String APPLICATION_TAG = "application";
	public static final String REQUEST = "request";
	public static final String NORMAL_REQUEST_TYPE = "normal";
	
	public static final String DEFAULT_USER_ID = "unknown";	
	public static final String ISO_HEADER = CommunicationConstants.XML_HEADER;

	/**
	 * The JAXP factories are not guaranteed to be thread-safe, so each use below synchronizes on
	 * the shared instance.
	 */
	private static DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	private static TransformerFactory tFactory = TransformerFactory.newInstance();
	
	
	/**
	 * On a parser or transformer failure the error is logged and requestString stays null, so
	 * getRequestString returns null and a later call tries again.
	 */
	private void toXml() {
		try {
			// The lock on factory covers the whole build, so XML building for all requests runs
			// one at a time across threads.
			synchronized (factory) {
				doc = factory.newDocumentBuilder().newDocument();
				// createHeader must run first because it creates appNode, which dataToXml then
				// fills.
				createHeader();
				dataToXml(appNode);
				
				requestString = getXMLStringFormat(appNode);
			}
		} catch (ParserConfigurationException e) {
			logger.log(Level.SEVERE, "Failed to create XML: " + e.getMessage(), e);
		} catch (TransformerException e) {
			logger.log(Level.SEVERE, "Failed to create XML: " + e.getMessage(), e);
		}
	}
	
	public String getRequestString() {
		if (requestString == null) {
			toXml();
		}
		return requestString;
	}
	// /////////////////////////////////////////////////////////////////////////////////////////
	// //////////////////// CREATION METHODS ////////////////////////
	// /////////////////////////////////////////////////////////////////////////////////////////

	private String getXMLStringFormat(Node node) throws TransformerException {

		Transformer transformer;
		synchronized (tFactory) {
			transformer = tFactory.newTransformer();
		}
		// The transformer's own declaration is omitted, and ISO_HEADER is prepended to the text
		// instead.
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

		DOMSource source = new DOMSource(node);

		StringWriter writer = new StringWriter();
		StreamResult result = new StreamResult(writer);

		try {
			transformer.transform(source, result);
		} catch (OutOfMemoryError e) {
			// An out-of-memory error while serialising a large tree is logged and rethrown
			// unchanged.
			logger.log(Level.SEVERE, "Out of memory", e);
			throw e;
		}

		return ISO_HEADER + writer.toString();
	}

	/**
	 * Creates the header for a request
	 */
	private void createHeader() {
		// The root gets the attribute type="request". With defaults and no priority, its children
		// come in this order: pageid 0, userid, groupid, activityid from the subclass, type
		// normal, sessionid.
		appNode = doc.createElement(APPLICATION);
		Attr attribute = doc.createAttribute(TYPE);
		attribute.setNodeValue(REQUEST);
		((Element) appNode).setAttributeNode(attribute);
		
		if (isPrioritized) {
			Element priority = DomUtils.createElement(doc, PRIORITY);
			appNode.appendChild(priority);
		}

		Element activityElement = DomUtils.createElement(doc, PAGE_ID, pageId + "");
		appNode.appendChild(activityElement);

		Element uid;
		if (userId != null) {
			uid = DomUtils.createElement(doc, USER_ID, userId);
		} else {
			uid = DomUtils.createElement(doc, USER_ID, DEFAULT_USER_ID);
		}
		appNode.appendChild(uid);

		if (groupId != null) {
			Element gid = DomUtils.createElement(doc, GROUP_ID, groupId);
			appNode.appendChild(gid);
		}
		
		// getActivityId is the subclass hook; its asInt value becomes the activityid text.
		Element aidNode = DomUtils.createElement(doc, ACTIVITY_ID, Integer.toString(getActivityId().asInt()));
		appNode.appendChild(aidNode);
		

		Element typeElement;
		if (requestType != null) {
			typeElement = DomUtils.createElement(doc, TYPE, requestType);
		} else {
			typeElement = DomUtils.createElement(doc, TYPE, NORMAL_REQUEST_TYPE);
		}
		appNode.appendChild(typeElement);
		
		
		if(sessionId != null) {
			Element sidNode = DomUtils.createElement(doc, SESSION_ID, sessionId);
			appNode.appendChild(sidNode);
		}
		// appNode becomes the document root once the header children are in place; dataToXml adds
		// the body after that.
		doc.appendChild(appNode);
	}


	/**
	 * Subclasses supply the activity id for the header and append their own elements under the
	 * application node they are given.
	 */
	protected abstract ActivityConstants getActivityId();

	protected abstract void dataToXml(Node node);

	public Long getRequestTimeout() {
		return requestTimeout;
	}
	
	public void setRequestTimeout(Long requestTimeout) {
		this.requestTimeout = requestTimeout;
	}
	
	public Integer getPageId() {
		return pageId;
	}
	
	public void setPageId(Integer pageId) {
		this.pageId = pageId;
	}
	
	public void setPrioritized(boolean isPrioritized) {
		this.isPrioritized = isPrioritized;
	}
	
	public void setRequestType(String requestType) {
		this.requestType = requestType;
	}
	
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	
	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}
	
	/**
	 * Builds the XML if needed and returns at most its first 4096 characters, so a request with a
	 * large body is cut short.
	 */
	@Override
	public String toString() {
		if (requestString == null) {
			toXml();
		}
		if (requestString.length() > 4096) {
			return requestString.substring(0, 4096);
		} else {
			return requestString.toString();
		}
	}

	protected void setFileDataStream(InputStream fileDataStream, long fileSize) { 
		this.fileDataStream = fileDataStream;
		setFileDataLength(fileSize);
	}
	
	/**
	 * The length is narrowed to int, so a size over Integer.MAX_VALUE is rejected with
	 * IllegalArgumentException; setFileDataStream has already stored the stream by then.
	 */
	private void setFileDataLength(long fileSize) {
		if(fileSize > Integer.MAX_VALUE) {
			throw new IllegalArgumentException("File size can not be larger than "+ Integer.MAX_VALUE + " bytes");
		}
		fileDataLength = (int) fileSize;
	}

	
	public InputStream getFileDataStream() {
		return fileDataStream;
	}
	
	public int getFileDataLength() {
		return fileDataLength;
	}
	
	/**
	 * The length stays 0 when no stream was ever set.
	 */
	public boolean hasFileDataStream() {
		return fileDataStream != null;
	}
	
	
	
	
}
