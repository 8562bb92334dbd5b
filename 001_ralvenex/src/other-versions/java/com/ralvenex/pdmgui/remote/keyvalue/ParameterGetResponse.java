package com.ralvenex.pdmgui.remote.keyvalue;

import com.ralvenex.pdmgui.remote.AbstractResponse;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Response holding parameters returned from PDM
 * 
 */
public abstract class ParameterGetResponse extends AbstractResponse {
   private Map<String, String> parameters;

   /**
    * Create new {@code ParameterGetResponse} by given {@code data} element
    * 
    * @param data
    */
   public ParameterGetResponse(Element data) {
      super(data);
   }

   /**
    * Parses an XML response
    * 
    * @param elem
    */
   @Override
   public void parseXml(Element elem) {
      // The map is replaced on every parse and is empty when no parameters element is present.
      this.parameters = new HashMap<String, String>();
      if (elem.getElementsByTagName("parameters").getLength() > 0) {
         NodeList params = ((Element) elem.getElementsByTagName("parameters")
               .item(0)).getElementsByTagName("parameter");
         for (int i = 0; i < params.getLength(); i++) {
            Node n = params.item(i);
            // Every parameter must contain symbolic_name and value children; if one is missing,
            // item(0) returns null and this throws.
            String symbolicName = ((Element) n).getElementsByTagName(
                  "symbolic_name").item(0).getTextContent();
            String value = ((Element) n).getElementsByTagName("value").item(0)
                  .getTextContent();
            // If a symbolic name repeats, the later value replaces the earlier one.
            this.parameters.put(symbolicName, value);
         }
      }
   }

   /**
    * @return the map of parameters returned by the server
    */
   public Map<String, String> getParameters() {
      return this.parameters;
   }
}
