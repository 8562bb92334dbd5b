package com.ralvenex.pdmgui.remote.filehandling.userfiles;

import com.ralvenex.pdmgui.remote.AbstractResponse;
import com.ralvenex.util.Base64;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Response to a {@link UserFileExportRequest} 
 *
 */
public class UserFileExportResponse extends AbstractResponse {
   private String filename;
   private byte[] fileData;

   /**
    * Create a new {@code UserFileExportResponse} object by given response data
    * 
    * @param response
    */
   public UserFileExportResponse(Element response) {
      super(response);
   }

   /**
    * @return the decoded user file data as a {@code byte[]}
    */
   public byte[] getFileData() {
      return this.fileData;
   }

   /**
    * @return the filename
    */
   public String getSiteId() {
      // Despite its name, this getter returns the exported file's name, not a site id.
      return this.filename;
   }

   /*
    * (non-Javadoc)
    * @see com.ralvenex.pdmgui.remote.AbstractResponse#parseXml(org.w3c.dom.Element)
    */
   @Override
   public void parseXml(Element data) {
      // Both lists search the whole subtree, so a matching tag at any depth is found. Only the
      // first match of each is used.
      NodeList filenames = data.getElementsByTagName("filename");
      NodeList filedatas = data.getElementsByTagName("filedata");
      // If there is no filename element, the field stays null.
      if (filenames.getLength() > 0)
         this.filename = filenames.item(0).getTextContent();
      if (filedatas.getLength() > 0) {
         // The file content arrives as Base64 text and is decoded to raw bytes here. If there is
         // no filedata element, getFileData returns null.
         this.fileData = Base64.decode(data.getElementsByTagName("filedata")
               .item(0).getTextContent());
      }
   }
}
