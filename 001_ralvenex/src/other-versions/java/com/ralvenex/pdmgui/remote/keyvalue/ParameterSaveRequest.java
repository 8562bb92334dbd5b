package com.ralvenex.pdmgui.remote.keyvalue;

import com.ralvenex.pdmgui.remote.AbstractRequest;

import java.util.Map;
import java.util.Set;

/**
 * Abstract base class for requests to save key/value pairs on PDM
 * 
 * 
 */
public abstract class ParameterSaveRequest extends AbstractRequest {
   Map<String, String> parameters;

   /**
    * @param parameterMap
    *            the key/value pairs to send as a {@link Map}<String, String>
    */
   public ParameterSaveRequest(Map<String, String> parameterMap) {
      // The map is kept by reference, so changes made to it later by the caller show up in the
      // request.
      this.parameters = parameterMap;
   }

   /**
    * @return the parameter's names as a {@link Set<String>}
    */
   protected Set<String> getParameters() {
      // This is a view of the map's keys, not a copy.
      return this.parameters.keySet();
   }

   /**
    * @param key
    *            the parameter's name
    * @return the value belonging to a certain parameter name
    */
   protected String getValue(String key) {
      return this.parameters.get(key);
   }
}
