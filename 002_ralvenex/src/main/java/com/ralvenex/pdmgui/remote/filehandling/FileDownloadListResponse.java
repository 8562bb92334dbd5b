package com.ralvenex.pdmgui.remote.filehandling;

import com.ralvenex.util.DomUtils;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This response contains the informations about the downloads. This class
 * stores the list of the downloads and the download informations in an local
 * class which can be accessed by the getDownloadList Method.
 * 
 * 
 */
public class FileDownloadListResponse extends FileListResponse {

	/**
	 * Details of the single download.
	 */
	public class Download {
		/**
		 * The device id at which the download is performed.
		 */
		public String deviceId;
		/**
		 * State of the download.
		 */
		public String downloadStatus;
		/**
		 * The type of the download.
		 */
		public String downloadType;
		/**
		 * The name of the file to be downloaded.
		 */
		public String fileName;
		/**
		 * The file owner of the file to be downloaded.
		 */
		public String fileOwner;
		/**
		 * A boolean which indicates whether the URL points to a internal URL or
		 * an external.
		 */
		public String isInternal;
		/**
		 * The percentage of the download which have been loaded.
		 */
		public String progress;
		/**
		 * The scheduled time for the download.
		 */
		public String scheduledTime;
		/**
		 * The URL to be used for the download.
		 */
		public String url;
	}

	/**
	 * The list of the details to the scheduled downloads.
	 */
	private ArrayList<Download> downloads;

	/**
	 * The superclass constructor is passed the element; whether parseXml runs from it is not shown
	 * here, so downloads stays null until parseXml has been called.
	 */
	public FileDownloadListResponse(final Element responseXmlElement) {
		super(responseXmlElement);
	}
	
	/**
	 * This method parses the details of the downloads and stored then into the locale
	 * list downloads. 
	 */
	@Override
	public void parseXml(final Element responseXmlElement) {
		// A fresh list on every call, so parsing twice never keeps entries from an earlier
		// response.
		downloads = new ArrayList<Download>();

		// Without a "downloads" element the list stays empty rather than null.
		if (responseXmlElement.getElementsByTagName("downloads").getLength() > 0) {
	        // The search covers all descendants, so "download" elements anywhere under the
	        // response are collected, not only direct children of "downloads".
	        NodeList downloadElements = responseXmlElement.getElementsByTagName("download");
	        
	        // iterate over all download
	        for (int templateNumber = 0; templateNumber < downloadElements.getLength(); templateNumber++) {
	    		Download download;
	    		
	    		// Child nodes include text and whitespace nodes; those match no name below and are
	    		// skipped.
	    		NodeList downloadNodes = downloadElements.item(templateNumber).getChildNodes();
	    		download = new Download();
		        for (int attributeIndex = 0; attributeIndex < downloadNodes.getLength(); attributeIndex++) {
		        	// Names are compared ignoring case, so "DeviceId" and "deviceid" both fill
		        	// deviceId. Children that do not appear leave their field null, and a repeated
		        	// child overwrites the earlier value.
		        	if (downloadNodes.item(attributeIndex).getNodeName().equalsIgnoreCase("deviceid"))
		        		download.deviceId = DomUtils.getNodeValue(downloadNodes.item(attributeIndex));
		        	else if (downloadNodes.item(attributeIndex).getNodeName().equalsIgnoreCase("status"))
		        		download.downloadStatus = DomUtils.getNodeValue(downloadNodes.item(attributeIndex));
		        	else if (downloadNodes.item(attributeIndex).getNodeName().equalsIgnoreCase("type"))
		        		download.downloadType = DomUtils.getNodeValue(downloadNodes.item(attributeIndex));
		        	else if (downloadNodes.item(attributeIndex).getNodeName().equalsIgnoreCase("name"))
		        		download.fileName = DomUtils.getNodeValue(downloadNodes.item(attributeIndex));
		        	else if (downloadNodes.item(attributeIndex).getNodeName().equalsIgnoreCase("owner"))
		        		download.fileOwner = DomUtils.getNodeValue(downloadNodes.item(attributeIndex));
		        	else if (downloadNodes.item(attributeIndex).getNodeName().equalsIgnoreCase("progress"))
		        		download.progress = DomUtils.getNodeValue(downloadNodes.item(attributeIndex));
		        	else if (downloadNodes.item(attributeIndex).getNodeName().equalsIgnoreCase("url")) {
		        		download.url = DomUtils.getNodeValue(downloadNodes.item(attributeIndex));
		        		// Assumes every url element carries an "internal" attribute; if it is
		        		// absent, getNamedItem returns null and this line throws.
		        		download.isInternal = downloadNodes.item(attributeIndex).getAttributes().getNamedItem("internal").getNodeValue();
		        	}
		        	else if (downloadNodes.item(attributeIndex).getNodeName().equalsIgnoreCase("scheduledtime"))
		        		download.scheduledTime = DomUtils.getNodeValue(downloadNodes.item(attributeIndex));
		        }
		        // Every download element gives one entry, even one with no recognised children.
		        downloads.add(download);
	        }
		}
	}

	/**
	 * Get the list of the details of the downloads.
	 * 
	 * @return The list of the details of the downloads.
	 */
	public ArrayList<Download> getDownloadsList() {
		// Returns the live list, so callers share it with this response.
		return downloads;
	}

}
