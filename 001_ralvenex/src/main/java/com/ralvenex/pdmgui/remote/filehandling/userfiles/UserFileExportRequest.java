package com.ralvenex.pdmgui.remote.filehandling.userfiles;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Request for exporting an existing user file from PDM. 
 *
 */
public class UserFileExportRequest extends AbstractRequest {
   private String filename;

   /*
    * (non-Javadoc)
    * @see com.ralvenex.pdmgui.remote.AbstractRequest#dataToXml(org.w3c.dom.Node)
    */
   @Override
   protected void dataToXml(Node parent) {
      // Every element must be created by the document that owns the parent, or appending it to the
      // parent fails.
      Document doc = parent.getOwnerDocument();
      Element dataElem = doc.createElement("data");
      Element filenameElem = doc.createElement("filename");
      // The filename is sent exactly as it was set. It should name a user file that already exists
      // on PDM.
      filenameElem.appendChild(doc.createTextNode(this.filename));
      dataElem.appendChild(filenameElem);
      parent.appendChild(dataElem);
   }

   /**
    * Set the filename (has to match an existing userfile in the system)
    * 
    * @param filename
    *            the filename of the user file to export
    */
   public void setFilename(String filename) {
      // Must be called before the request is serialized, because dataToXml reads this field.
      this.filename = filename;
   }

   @Override
   protected ActivityConstants getActivityId() {
      // Selects the user file export activity for this request.
      return ActivityConstants.USERFILE_EXPORT;
   }
}
