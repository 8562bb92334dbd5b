/*
 * Builds the XML text of an outgoing request on first use and caches it. getRequestString or
 * toString calls toXml, which creates a new DOM document from the shared factory. createHeader
 * then writes the common header children under an application element, the subclass adds its own
 * content through dataToXml, and getXMLStringFormat serializes the result. Because requestString
 * is never reset, setters called after the first build do not change the text. Subclasses supply
 * the activity id and the payload, and an optional file stream with its length travels beside the
 * XML.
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

    public static final String DEFAULT_PRIORITY = "1";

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
    public static final String DISKSPACE = "diskspace";

    /**
     * Replaced on every toXml call; createHeader attaches appNode to it as the document element.
     */
    private Document doc;
    /**
     * Set by createHeader and handed to dataToXml, so subclass content lands after the header
     * children.
     */
    private Node appNode;

    /**
     * Flag to determine if this request is prioritized
     */
    private boolean isPrioritized = false;

    /**
     * Page id used for the request
     */
    private Integer pageId = 0;

    /**
     * Value representing the group
     */
    private String groupId = "";

    /**
     * Value representing the user
     */
    private String userId = "";

    /**
     * Value representing the session
     */
    private String sessionId = "";

    /**
     * The request type
     */
    private String requestType;

    /**
     * The request in string format
     */
    private String requestString;

    /**
     * Requested timeout of the request
     */
    private Long requestTimeout = null;

    /**
     * Stream of file data as part of this request
     */
    private InputStream fileDataStream;


    /**
     * Length of file being sent as part of this request
     */
    private int fileDataLength;

    public static final String APPLICATION_TAG = "application";
    public static final String REQUEST = "request";
    public static final String NORMAL_REQUEST_TYPE = "normal";
    public static final String DEFAULT_USER_ID = "unknown";
    public static final String ISO_HEADER = CommunicationConstants.XML_HEADER;

    /**
     * Both factories are static and shared by every request, which is why toXml and
     * getXMLStringFormat lock on them.
     */
    private static DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    private static TransformerFactory tFactory = TransformerFactory.newInstance();

    /**
     * Builds the xml document of the request and stores it in string format.
     */
    private void toXml() {
        // The lock on the shared factory covers the whole build, including createHeader, dataToXml
        // and serialization, so two requests never build concurrently. If either exception is
        // caught, requestString stays null and the next getRequestString call tries the build
        // again.
        synchronized (factory) {
            try {
                doc = factory.newDocumentBuilder().newDocument();
                createHeader();
                dataToXml(appNode);
                // Only the application element is serialized, and ISO_HEADER is put in front of it
                // by getXMLStringFormat.
                requestString = getXMLStringFormat(appNode);
            } catch (ParserConfigurationException e) {
                logger.log(Level.SEVERE, "Failed to create XML: " + e.getMessage(), e);
            } catch (TransformerException e) {
                logger.log(Level.SEVERE, "Failed to create XML: " + e.getMessage(), e);
            }

        }
    }

    /**
     * Lazy and cached: the first call builds the XML, and later calls return the same string even
     * if fields have changed since.
     */
    public String getRequestString() {
        if (requestString == null) {
            toXml();
        }
        return requestString;
    }

    /**
     * Gives the xml string format of the given doc element
     *
     * @return String xml string format.
     */
    private String getXMLStringFormat(Node root) throws TransformerException {
        Transformer transformer = null;
        // Only creating the transformer needs the factory lock; the transformer is local to this
        // call, so it is used outside the lock.
        synchronized (tFactory) {
            transformer = tFactory.newTransformer();
        }
        // The transformer's own declaration is suppressed because ISO_HEADER is prepended at the
        // return.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        DOMSource source = new DOMSource(root);
        StringWriter stringWriter = new StringWriter();
        StreamResult streamResult = new StreamResult(stringWriter);
        try {
            transformer.transform(source, streamResult);
        } catch (OutOfMemoryError oofme) {
            // Logged and rethrown, so the error still reaches the caller.
            logger.log(Level.SEVERE, "Out of memory", oofme);
           throw oofme;

        }
        return ISO_HEADER + stringWriter.toString();

    }

    /**
     * Create the header of the doc
     */
    private void createHeader() {
        // Resulting shape with defaults: application type="request" containing pageid 0, an empty
        // userid, an empty groupid, activityid n, type normal and an empty sessionid. The name
        // type is used both for the attribute and for a child element.
        appNode = doc.createElement(APPLICATION_TAG);
        Attr attr = doc.createAttribute(TYPE);
        attr.setNodeValue(REQUEST);
        ((Element) appNode).setAttributeNode(attr);

        // The priority element carries no text; its presence alone marks the request as
        // prioritized.
        if (isPrioritized) {
            Element elPriority = DomUtils.createElement(doc, PRIORITY);
            appNode.appendChild(elPriority);

        }
        // String concatenation writes a null pageId as the text "null".
        Element elPageRef = DomUtils.createElement(doc, PAGE_ID, pageId + "");
        appNode.appendChild(elPageRef);

        Element elUserId;
        // Only null falls back to DEFAULT_USER_ID; the field's default empty string is written as
        // an empty element.
        if (userId != null) {
            elUserId = DomUtils.createElement(doc, USER_ID, userId);
        } else {
            elUserId = DomUtils.createElement(doc, USER_ID, DEFAULT_USER_ID);
        }
        appNode.appendChild(elUserId);
        // The group and session elements are left out only when the value is null; the default ""
        // still produces an empty element.
        if (groupId != null) {
            Element elGroupRef = DomUtils.createElement(doc, GROUP_ID, groupId);
            appNode.appendChild(elGroupRef);
        }
        // getActivityId must return a non-null constant here, because asInt is called on it
        // directly.
        Element activityRef = DomUtils.createElement(doc, ACTIVITY_ID, Integer.toString(getActivityId().asInt()));
        appNode.appendChild(activityRef);
        Element elRequestType;
        // A null type becomes NORMAL_REQUEST_TYPE; callers can set values such as PING_REQ_TYPE
        // through setRequestType.
        if (requestType != null)
            elRequestType = DomUtils.createElement(doc, TYPE, requestType);
        else {
            elRequestType = DomUtils.createElement(doc, TYPE, NORMAL_REQUEST_TYPE);

        }

        appNode.appendChild(elRequestType);
        if (sessionId != null) {
            Element elSessionId = DomUtils.createElement(doc, SESSION_ID, sessionId);
            appNode.appendChild(elSessionId);

        }

        // The finished element becomes the document root.
        doc.appendChild(appNode);
    }

    protected abstract ActivityConstants getActivityId();

    /**
     * Receives appNode with the header children already present; anything appended follows them.
     */
    protected abstract void dataToXml(Node dataNode);

    public Long getRequestTimeout() {
        return requestTimeout;
    }

    /**
     * Only stored and returned here; createHeader does not write it into the XML.
     */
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

    public void setRequestType(String type) {
        this.requestType = type;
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

    @Override
    public String toString() {
        if (requestString == null) {
            toXml();
        }
        // Caps the result at 4096 characters, while getRequestString returns the full text.
        if (requestString.length() > 4096) return requestString.substring(0, 4096);
        else return requestString.toString();
    }

    /**
     *
     * Set the file stream for the request.
     *
     * @param fileDataStream
     * @param fileDataLength
     */
    protected void setFileDataStream(InputStream fileDataStream, long fileDataLength) {
        // The stream is stored before the length check, so if setFileDataLength throws, the stream
        // stays set.
        this.fileDataStream = fileDataStream;
        setFileDataLength(fileDataLength);
    }

    /**
     *
     * Sets the file data length.
     *
     * @param fileDataLength
     */
    private void setFileDataLength(long fileDataLength) {
        // The length is kept as an int, so anything above 2147483647 bytes is rejected; for
        // example, a 3 GB file throws.
        if (fileDataLength > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("File size can not be larger than " + Integer.MAX_VALUE + " bytes");
        }
        this.fileDataLength = (int) fileDataLength;
    }

    /**
     *
     * Gives the file input stream associated with the request.
     *
     * @return the associated stream, or null if none.
     */
    public InputStream getFileDataStream() {
        return fileDataStream;
    }

    public int getFileDataLength() {
        return fileDataLength;
    }

    public boolean hasFileDataStream() {
        return fileDataStream != null;
    }
}
