/*
 * Holds a parsed response and its common header values. The Element constructor first fills the
 * shared fields from the owner document through parseResponseHeader, then passes the same element
 * to the subclass's parseXml, so header values are already set when that runs. The other two
 * constructors build responses without XML, carrying only an error message or a status and
 * activity taken from a request. Every tag lookup searches the whole owner document and takes the
 * first match, not only children of the application element.
 */
package com.ralvenex.pdmgui.remote;

import com.ralvenex.util.DomUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class AbstractResponse {
    private String type;
    private String groupId;
    private String userId;
    private String sessionId;
    private Long timestamp;
    private Integer requestId;
    /**
     * Set only by the Element constructor; it stays null for the other two constructors.
     */
    private Element applicationNode;

    private String message;
    private int status;
    private String errorMessage = "";
    private int activityId;
    /**
     * -1 means the diskspace element was missing or not numeric.
     */
    private long diskSpace = -1;

    private InputStream attachment;

    /**
     * Creates a response that only carries an error message.
     *
     * @param errorMessage
     */
    public AbstractResponse(String errorMessage) {
        // Every other field keeps its default, such as status 0, activityId 0 and a null type.
        this.errorMessage = errorMessage;
    }

    /**
     * Creates a new AbstractResponse by parsing the passed in Element.
     *
     * @param applicationNode
     */
    public AbstractResponse(Element applicationNode) {
        this.applicationNode = applicationNode;
        parseResponseHeader();
        // parseXml runs inside this constructor, before any field initializers of the subclass
        // run, so it must not rely on them.
        parseXml(this.applicationNode);
    }
    
    public AbstractResponse(AbstractRequest request, int statusCode, String errorMessage) {
        // The request must be non-null; only its activity id is copied, and the other header
        // fields stay unset.
        this.activityId = request.getActivityId().asInt();
        this.status = statusCode;
        this.errorMessage = errorMessage;
    }

    /**
     * Parse the common header fields of the response document to initialize
     * the object's members with the available values.
     */
    private void parseResponseHeader() {
        Document owner = applicationNode.getOwnerDocument();
        NodeList list = owner.getElementsByTagName(AbstractRequest.PAGE_ID);
        if (list.getLength() > 0) {
            String pageRef = DomUtils.getNodeValue(list.item(0));
            // An empty pageid leaves requestId null, and non-numeric text throws
            // NumberFormatException out of the constructor.
            if (!pageRef.equals("")) {
                requestId = new Integer(pageRef);
            }
        }

        list = owner.getElementsByTagName(AbstractRequest.ACTIVITY_ID);
        if (list.getLength() > 0) {
            // No guard here: a non-numeric activityid throws NumberFormatException out of the
            // constructor.
            activityId = Integer.parseInt(DomUtils.getNodeValue(list.item(0)));
        }
        list = owner.getElementsByTagName(AbstractRequest.USER_ID);
        if (list.getLength() > 0) {
            userId = DomUtils.getNodeValue(list.item(0));
        }
        list = owner.getElementsByTagName(AbstractRequest.GROUP_ID);
        if (list.getLength() > 0) {
            groupId = DomUtils.getNodeValue(list.item(0));
        }
        list = owner.getElementsByTagName(AbstractRequest.SESSION_ID);
        if (list.getLength() > 0) {
            sessionId = DomUtils.getNodeValue(list.item(0));
        }

        // Whenever there is no TIMESTAMP we use 0
        timestamp = 0L;
        // Missing or non-numeric timestamps leave the 0 set just above.
        list = owner.getElementsByTagName(AbstractRequest.TIMESTAMP);
        if (list.getLength() > 0) {
            try {
                timestamp = Long.parseLong(DomUtils.getNodeValue(list.item(0)));
            } catch (NumberFormatException ex) {
                // We will just use the default value of 0
            }
        }

        list = owner.getElementsByTagName(AbstractRequest.TYPE);
        // The length is not checked, so this is the first element named type anywhere in the
        // document; the application element's type attribute is not an element and is not matched.
        type = DomUtils.getNodeValue(list.item(0));

        list = owner.getElementsByTagName(AbstractRequest.STATUS_ID);
        // status is the only required header field; without it, construction fails.
        if (list.getLength() == 0) {
            throw new IllegalArgumentException("Could not find status for response message");
        }

        status = Integer.parseInt(DomUtils.getNodeValue(list.item(0)));

        // errortext is read only for non-200 codes; for example, status 500 with an errortext
        // element sets errorMessage, while on 200 it stays "".
        if (status != HttpURLConnection.HTTP_OK) {
            list = owner.getElementsByTagName("errortext");
            if (list.getLength() > 0) {
                errorMessage = DomUtils.getNodeValue(list.item(0));
            }
        } 

        list = owner.getElementsByTagName(AbstractRequest.TIMESTAMP);
        if (list.getLength() > 0) {
            try {
                timestamp = Long.parseLong(DomUtils.getNodeValue(list.item(0)));
            } catch (NumberFormatException ex) {
                // We will just use the default value of 0
            }

        }

        list = owner.getElementsByTagName(AbstractRequest.DISKSPACE);
        // Not numeric leaves the -1 default in place.
        if (list.getLength() > 0) {
            try {
                diskSpace = Long.parseLong(DomUtils.getNodeValue(list.item(0)));
            } catch (NumberFormatException ex) {
                // We will just use the default value of -1
            }
        }
    }

    public Element getApplicationNode() {
        return applicationNode;
    }

    public Integer getRequestId() {
        return requestId;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getUserId() {
        return userId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public int getStatus() {
        return status;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getType() {
        return type;
    }

    public String getMessageString() {
        return message;
    }

    public abstract void parseXml(Element rsp);

    public String getErrorMessage() {
        return errorMessage;
    }

    public int getActivityId() {
        return activityId;
    }

    public long getDiskSpace() {
        return diskSpace;
    }

    /**
     *
     * Tells if the response has an associated attachment InputStream.
     *
     * @return true, if an inputstream exists, false otherwise.
     */
    public boolean hasAttachment() {
        return attachment != null;
    }

    public void setAttachment(InputStream attachment) {
        this.attachment = attachment;
    }
    
    /**
     *
     * Get the file InputStream
     *
     * @return InputStream of the file.
     */
    public InputStream getAttachment() {
    	return hasAttachment() ? attachment : null;
    }
}
