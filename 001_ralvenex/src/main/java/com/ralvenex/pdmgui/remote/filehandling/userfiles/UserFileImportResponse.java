package com.ralvenex.pdmgui.remote.filehandling.userfiles;

import com.ralvenex.pdmgui.remote.filehandling.FileImportResponse;

import org.w3c.dom.Element;

/**
 * Response to a {@link UserFileImportRequest}
 * 
 * @see FileImportResponse
 */
public class UserFileImportResponse extends FileImportResponse {

   /**
    * Create a new {@code UserFileImportResponse} by given response data
    * 
    * @param response
    */
   public UserFileImportResponse(Element response) {
      // All parsing of the import result is done in FileImportResponse.
      super(response);
   }
}
