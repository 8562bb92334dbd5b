/*
 * Turns a device PDM response into a set of License records, one per device element under data and
 * devices. parseXml creates a fresh set on each call, fills each License from the device's child
 * values, turns status and revision into ints and collects option strings; getLicenses returns
 * that set.
 */
package com.ralvenex.pdmgui.remote.licenses;

import com.ralvenex.pdmgui.remote.AbstractResponse;
import com.ralvenex.util.DomUtils;

import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Device PDM response with a list of its licenses
 * 
 *
 */
public class DeviceLicenseListResponse extends AbstractResponse {
   /**
    * Plain holder for one device's license fields; it keeps identity equality, so the HashSet
    * never merges two devices with equal fields.
    */
   public class License {
      public String serialNumber;
      public String deviceType;
      public String hardwareId;
      public String softwareVersion;
      public int status;
      public int revision;
      public Set<String> options;
   }

   private Set<License> licenses;

   public DeviceLicenseListResponse(Element data) {
      super(data);
   }

   @Override
   public void parseXml(Element response) {
      this.licenses = new HashSet<License>();
      Node data = DomUtils.getFirstChildElementByName(response, "data");
      Node devices = DomUtils.getFirstChildElementByName(data, "devices");
      Node[] deviceNodes = DomUtils.getChildElementsByName(devices, "device");
      for (Node device : deviceNodes) {

         License l = new License();
         l.deviceType = DomUtils.getChildValueByName(device, "devicetype");
         l.hardwareId = DomUtils.getChildValueByName(device, "deviceid");
         l.serialNumber = DomUtils.getChildValueByName(device, "serialnumber");
         l.softwareVersion = DomUtils.getChildValueByName(device,
               "softwareversion");

         String statusString = DomUtils.getChildValueByName(device, "status");
         // A status that makes parseInt throw, such as an empty or non-numeric value, is stored as
         // 0; "3" gives 3, "x" gives 0.
         try {
            l.status = Integer.parseInt(statusString);
         } catch (NumberFormatException e) {
            // ignore if number is not valid
            l.status = 0;
         }
         // The same variable is reused for revision, parsed with the same fallback to 0.
         statusString = DomUtils.getChildValueByName(device, "revision");
         try {
            l.revision = Integer.parseInt(statusString);
         } catch (NumberFormatException e) {
            // ignore if number is not valid
            l.revision = 0;
         }

         Node options = DomUtils.getFirstChildElementByName(device, "options");
         Node[] optionNodes = DomUtils
               .getChildElementsByName(options, "option");
         // Options go into a set, so a repeated option string is kept only once.
         l.options = new HashSet<String>();
         for (Node option : optionNodes) {
            l.options.add(DomUtils.getNodeValue(option));
         }
         licenses.add(l);
      }
   }

   /**
    * @return the list of the licenses present on this PDM
    * @see License
    */
   public Set<License> getLicenses() {
      return this.licenses;
   }
}
