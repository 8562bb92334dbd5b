/*
 * Parses the common header of a reply from the server. Given the application element, the
 * constructor first reads page id, activity id, user, group and session ids, timestamp, type and
 * status from the owning document. It then hands the element to the subclass's parseXml for the
 * body. The other constructor only records an acknowledgement text as the error message and leaves
 * the header fields unset.
 */
package com.ralvenex.pdmgui.remote;

import com.ralvenex.util.DomUtils;

import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class AbstractResponse {

	private String type;

	private String groupId;

	private String userId;
	private String sessionId;

	private Long timestamp;

	/**
	 * Holds the value of the pageid element; it is null when that element is absent or empty.
	 */
	private Integer requestId;

	private Element applicationNode;

	private String message;

	private int status;
	
	private String errorMessage = "";

	private int activityId;
	
	private InputStream attachment;

	/**
	 * No XML is parsed here: ackMsg becomes the error message, status is left at 0 and
	 * applicationNode stays null.
	 */
	public AbstractResponse(String ackMsg) {
		this.errorMessage = ackMsg;
	}

	/**
	 * The header fields are set before parseXml runs, so a subclass can read them while parsing
	 * its body.
	 */
	public AbstractResponse(Element applicationNode) {
		this.applicationNode = applicationNode;
		parseResponseHeader();
		parseXml(this.applicationNode);
	}

	private void parseResponseHeader() {
		// Lookups go through the owner document, so getElementsByTagName searches the whole
		// document, not only applicationNode, and the first match in document order wins.
		Document doc = applicationNode.getOwnerDocument();


		NodeList nodes = doc.getElementsByTagName(AbstractRequest.PAGE_ID);
		if (nodes.getLength() > 0) {
			String idString = DomUtils.getNodeValue(nodes.item(0));
			// An empty pageid leaves requestId null instead of failing.
			if (!idString.equals("")) {
				this.requestId = new Integer(idString);
			}
		}

		nodes = doc.getElementsByTagName(AbstractRequest.ACTIVITY_ID);
		if (nodes.getLength() > 0){
			// Integer.parseInt throws NumberFormatException on a non-numeric activityid, which
			// aborts the constructor.
			activityId = Integer.parseInt(DomUtils.getNodeValue(nodes.item(0)));
		}
		
		nodes = doc.getElementsByTagName(AbstractRequest.USER_ID);
		if (nodes.getLength() > 0)
			this.userId = DomUtils.getNodeValue(nodes.item(0));

		nodes = doc.getElementsByTagName(AbstractRequest.GROUP_ID);
		if (nodes.getLength() > 0)
			this.groupId = DomUtils.getNodeValue(nodes.item(0));

		nodes = doc.getElementsByTagName(AbstractRequest.SESSION_ID);
		if (nodes.getLength() > 0)
			this.sessionId = DomUtils.getNodeValue(nodes.item(0));
		
		
		// The timestamp defaults to 0 and stays 0 when the element is missing or does not parse as
		// a long.
		timestamp = 0l;
		nodes = doc.getElementsByTagName(AbstractRequest.TIMESTAMP);
		if (nodes.getLength() > 0) {
			try {
				timestamp = Long.parseLong(DomUtils.getNodeValue(nodes.item(0)));
			} catch (NumberFormatException e) {			
			}
		}

		// The first element named type in document order is taken.
		nodes = doc.getElementsByTagName(AbstractRequest.TYPE);
		this.type = DomUtils.getNodeValue(nodes.item(0));

		nodes = doc.getElementsByTagName(AbstractRequest.STATUS_ID);
		// A missing status aborts construction. Any status other than 200 also copies the first
		// errortext element, if present, into errorMessage, which otherwise stays empty.
		if (nodes.getLength() == 0) {
			throw new IllegalArgumentException("Could not find status for response message");
		} else {
			status = Integer.parseInt(DomUtils.getNodeValue(nodes.item(0)));
			if (status != 200) {
				nodes = doc.getElementsByTagName("errortext");
				if(nodes.getLength()>0) {
					errorMessage = DomUtils.getNodeValue(nodes.item(0));
				}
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

	// Every class extending this class implements this method to parse its message type
	public abstract void parseXml(Element applicationNode);

	public String getErrorMessage() {
		return errorMessage;
	}
	
	public int getActivityId(){
		return activityId;
	}

	public boolean hasAttachment() {
		return attachment != null;
	}
	
	public void setAttachment(InputStream attachment) {
		this.attachment = attachment;
	}
	
}
