/*
 * Writes a set of device licenses to an XML file and reports the outcome to export listeners. A
 * DOM tree is built with a credentials root that carries a protocol version attribute. Under it
 * sits a devices element with one device element per license, holding the type, an optional
 * hardware id, the serial number and an optional software version. A Transformer then serializes
 * the tree to the file. Each checked failure ends with fireExportFailed and a completed run ends
 * with fireExportSucceeded. The shared static JAXP factories are used only inside synchronized
 * blocks, since those factories are not guaranteed thread safe.
 */
package com.ralvenex.pdmgui.model.licenses;

import com.ralvenex.pdmgui.model.PdmClientFileExporter;
import com.ralvenex.util.DomUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DeviceLicenseExporter extends PdmClientFileExporter {
  private static final Logger logger = Logger.getLogger(DeviceLicenseExporter.class.getName());

  private static String LICENSE_CREDENTIALS = "licenseCredentials";
  private static String PROTOCOL_VERSION = "protocolVersion";
  private static String DEVICES = "devices";
  private static String DEVICE = "device";
  private static String TYPE = "type";
  private static String HARDWARE_ID = "hardwareId";
  private static String SERIAL_NUMBER = "serialNumber";
  private static String SOFTWARE_VERSION = "softwareVersion";

  private static DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
  private static TransformerFactory tFactory = TransformerFactory.newInstance();

  /**
   * Exports a list of prepared device licenses to a file.
   * 
   * @param licenses array of DeviceLicense
   * @param file single file to write xml to
   */
  public void exportDeviceLicenses(DeviceLicense[] licenses, File file) {
    // Locking the shared builder factory around the whole build-and-write serializes concurrent
    // exports, so two calls never write at the same time through this class.
    synchronized (factory) {
      try {
        Document document = factory.newDocumentBuilder().newDocument();
        buildDocument(document, licenses);
        writeDocumentToFile(document, file);
      } catch (ParserConfigurationException e) {
        logger.log(Level.SEVERE, "Failed to create XML: " + e.getMessage(), e);
        // Each catch returns before fireExportSucceeded, so a checked failure produces only the
        // failure callback; unchecked exceptions propagate with neither callback.
        fireExportFailed();
        return;
      } catch (TransformerException e) {
        logger.log(Level.SEVERE, "Failed to create XML: " + e.getMessage(), e);
        fireExportFailed();
        return;
      } catch (IOException e) {
        logger.log(Level.SEVERE, "Failed to transform XML: " + e.getMessage(), e);
        fireExportFailed();
        return;
      }
    }
    fireExportSucceeded();
  }

  private void buildDocument(Document document, DeviceLicense[] licenses) {
    // The root is appended to the document only after all device children have been built beneath
    // it.
    Element credentials = DomUtils.createElement(document, LICENSE_CREDENTIALS);
    credentials.setAttribute(PROTOCOL_VERSION, "1.1");

    Element devices = DomUtils.createElement(document, credentials, DEVICES);

    for (DeviceLicense license : licenses) {
      Element device = DomUtils.createElement(document, devices, DEVICE);
      device.setAttribute(TYPE, license.getDeviceType());

      // Hardware id and software version are written only when non-empty; a license with no device
      // information returns "" for both, so its device element holds just the type attribute and
      // the serial number.
      if (license.getHardwareId() != null && !license.getHardwareId().isEmpty())
        DomUtils.createElement(document, device, HARDWARE_ID, license.getHardwareId());
      DomUtils.createElement(document, device, SERIAL_NUMBER, license.getSerialNumber());
      if (license.getSoftwareVersion() != null && !license.getSoftwareVersion().isEmpty())
        DomUtils.createElement(document, device, SOFTWARE_VERSION, license.getSoftwareVersion());

    }
    document.appendChild(credentials);
  }

  private void writeDocumentToFile(Document document, File file) throws TransformerException,
      IOException {
    Transformer transformer;
    // Only creating the transformer needs the factory lock; the transformer itself is local to
    // this call.
    synchronized (tFactory) {
      transformer = tFactory.newTransformer();
    }
    // These keys are the standard OutputKeys names: declared encoding, indentation and a
    // standalone declaration.
    transformer.setOutputProperty("encoding", "utf-8");
    transformer.setOutputProperty("indent", "yes");
    transformer.setOutputProperty("standalone", "yes");

    DOMSource source = new DOMSource(document);
    // The false flag truncates any existing file instead of appending to it.
    FileWriter fileWriter = new FileWriter(file, false);
    StreamResult result = new StreamResult(fileWriter);
    try {
      transformer.transform(source, result);
    } catch (OutOfMemoryError e) {
      logger.log(Level.SEVERE, "Out of memory", e);
      throw e;
    }
    fileWriter.close();
  }
}
