/*
 * Parses the device list reply: the device limit from the first maxdevices element, and one Device
 * per p element found at any depth. Inside each p, a cs child supplies capability names from its c
 * children. Every other element child is stored by name in xmlData together with its attributes.
 * Text nodes between elements are skipped by the element-type check.
 */
package com.ralvenex.pdmgui.remote.devices;

import com.ralvenex.pdmgui.remote.AbstractResponse;
import com.ralvenex.util.DomUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DeviceListResponse extends AbstractResponse {
	public class Device {
		public HashMap<String, String> xmlData;
		public HashSet<String> capabilities;
	}
	
	private String operation;
	private int maxDevices;
	private Set<Device> devices;
	
	public DeviceListResponse(Element root) {
		super(root);
	}
	
	@Override
	public void parseXml(Element root) {
		NodeList maxDevicesTag = root.getElementsByTagName("maxdevices");
		
		try {
			// A non-numeric maxdevices value falls back to 0 instead of failing the whole parse.
			maxDevices = Integer.parseInt(DomUtils.getNodeValue(maxDevicesTag.item(0)));
		} catch (NumberFormatException e) {
			maxDevices = 0;
		}
		

        NodeList lists = root.getElementsByTagName("p");

        devices = new HashSet<Device>();

        for(int z = 0; z < lists.getLength(); z++)
        {
                Device d = new Device();
                d.xmlData = new HashMap<String, String>();
                d.capabilities = new HashSet<String>();

                Node item = lists.item(z);
                NodeList components = item.getChildNodes();

                for(int i = 0; i < components.getLength(); i++)
                {
                        Node component = components.item(i);
                        
                        if (component.getNodeName().equals("cs")) {
							Node[] caps = DomUtils.getChildElementsByName(component, "c");
							
							if (caps != null) {
								for (Node cap : caps) {
									d.capabilities.add(DomUtils.getNodeValue(cap));
								}
							}
						} else if (component.getNodeType() == Node.ELEMENT_NODE) {
							// Element text is stored first and its attributes after, all in one
							// map. So an attribute that shares a name with an element, or a later
							// element with the same name, replaces the earlier value. Example:
							// <name type="x">A</name> gives name=A and type=x.
							d.xmlData.put(component.getNodeName(), DomUtils.getNodeValue(component));
							
							// attributes are stored alongside the element values
							for (int a = 0; a < component.getAttributes().getLength(); a++) {
								Node attribute = component.getAttributes().item(a);
								d.xmlData.put(attribute.getNodeName(), attribute.getNodeValue());
							}
						}
						
                }
                // Device uses identity equality, so two identical p elements still give two
                // entries in the set.
                devices.add(d);
        }
			

	}
	
	public String getOperation() {
		return operation;
	}
	
	public Set<Device> getDeviceList () {
		return devices;
	}
	
	public int getMaxDevices() {
		return maxDevices;
	}
}
