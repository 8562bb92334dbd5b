/*
 * Turns a login reply given as a DOM element into typed fields and read-only getters. parseXml
 * holds all the logic. It finds the first data, licenseoptions, options, config,
 * maximportfilesize, inactivitytimeout and environment elements anywhere under the root. From
 * these it fills strings, name sets, a parsed bit field, numeric limits and a set of port numbers.
 * Getters only return what the last parse stored.
 */
package com.ralvenex.pdmgui.remote.utils;

import com.ralvenex.pdmgui.remote.AbstractResponse;
import com.ralvenex.util.DomUtils;

import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LoginResponse extends AbstractResponse {
    private String accessPermission;
    private String siteId;
    private Set<String> licenses;
    private Set<String> options;
    private Set<String> config;
    private Set<Integer> availableComPorts;

    /**
     * Holds the optionbits attribute of licenseoptions as a number, set to zero when that text is
     * not a valid long.
     */
    private long licensedOptionBits;

    private String deviceDeploySharedSecret;
    private long maxImportFileSize;
    private int inactivityTimeout;

    /**
     * Create a new response based on xml
     * @param source the response root element
     */
    public LoginResponse(Element source) {
        super(source);
    }

    @Override
    public void parseXml(Element root) {
        // The sets and the two limits are reset on every parse, so a section absent from the reply
        // gives an empty set or zero rather than null.
        licenses = new HashSet<String>();
        options = new HashSet<String>();
        config = new HashSet<String>();
        availableComPorts = new HashSet<Integer>();
        maxImportFileSize = 0;
        inactivityTimeout = 0;

        // getElementsByTagName searches all descendants in document order, so only the first data
        // element counts even if others are nested deeper.
        if(root.getElementsByTagName("data").getLength() > 0){
            Node dataElm = root.getElementsByTagName("data").item(0);

            NodeList children = dataElm.getChildNodes();

            // A repeated child name overwrites the earlier value, so the last accesspermission,
            // siteid or devicedeploysharedsecret wins.
            for(int i=0;i<children.getLength(); i++){
                Node tmpNode = children.item(i);
                String tmpName = tmpNode.getNodeName();
                if(tmpName.equals("accesspermission")){
                    accessPermission = DomUtils.getNodeValue(tmpNode);
                }else if(tmpName.equals("siteid")){
                    siteId = DomUtils.getNodeValue(tmpNode);
                }else if(tmpName.equals("devicedeploysharedsecret")){
                    deviceDeploySharedSecret = DomUtils.getNodeValue(tmpNode);
                }
            }            
        }

        if(root.getElementsByTagName("licenseoptions").getLength() > 0){
            Node licenseAdElm = root.getElementsByTagName("licenseoptions").item(0);

            // The text is trimmed before parsing, so " 12 " becomes 12, while "0x0C" throws and
            // falls back to zero.
            String optionbitsStr = DomUtils.getAttribute(licenseAdElm, "optionbits").trim();
            try{
                licensedOptionBits = Long.parseLong(optionbitsStr);
            }catch(NumberFormatException nfx){
                licensedOptionBits = 0;
            }

            NodeList children = licenseAdElm.getChildNodes();

            // Every child node's name is added whatever its node type, and repeated names collapse
            // to a single set entry.
            for(int i=0; i<children.getLength();i++){
                String tmpKey = children.item(i).getNodeName();
                licenses.add(tmpKey);
            }
        }

        if(root.getElementsByTagName("options").getLength() > 0){
            Node adElm = root.getElementsByTagName("options").item(0);

            NodeList children = adElm.getChildNodes();

            for(int i=0; i<children.getLength(); i++){
                String tmpKey = children.item(i).getNodeName();

                options.add(tmpKey);
            }
        }

        if(root.getElementsByTagName("config").getLength() > 0){
            Node adElm = root.getElementsByTagName("config").item(0);

            NodeList children = adElm.getChildNodes();

            for(int i=0; i<children.getLength(); i++){
                String tmpKey = children.item(i).getNodeName();

                config.add(tmpKey);
            }
        }

        if(root.getElementsByTagName("maximportfilesize").getLength() > 0){
            Node fileSizeNode = root.getElementsByTagName("maximportfilesize").item(0);
            try{
                // Unlike optionbits, this value is not trimmed, so " 1024" fails to parse and the
                // size stays zero.
                maxImportFileSize = Long.parseLong(DomUtils.getNodeValue(fileSizeNode));
            }catch(NumberFormatException ne){
                //Ignore, fileSize == 0.
            }
        }

        if(root.getElementsByTagName("inactivitytimeout").getLength() > 0){
            Node tmpTimeoutNode = root.getElementsByTagName("inactivitytimeout").item(0);
            try{
                // Values beyond the int range, such as 3000000000, also throw here and leave the
                // timeout at zero.
                inactivityTimeout = Integer.parseInt(DomUtils.getNodeValue(tmpTimeoutNode));
            }catch(NumberFormatException nfx){
                //Ignore, timeout == 0.
            }
        }

        if(root.getElementsByTagName("environment").getLength() > 0){
            Node envElm = root.getElementsByTagName("environment").item(0);
            NodeList children = envElm.getChildNodes();
            for(int i=0; i < children.getLength(); i++){
                String tmpName = children.item(i).getNodeName();
                if(tmpName.equals("availablecomports")){
                    String comPortString = DomUtils.getNodeValue(children.item(i));
                    // The list is split on commas with no trimming, so "1,2, 3" yields {1, 2}
                    // because " 3" does not parse as an Integer.
                    String[] comPorts = comPortString.split(",");
                    for(String tmpCom : comPorts){
                        try{
                            availableComPorts.add(new Integer(tmpCom));
                        }catch(NumberFormatException nfx){
                            //Ignore all unparseable values.
                        }
                    }
                }
            }
        }
    }

    public String getAccessPermission() {
        return accessPermission;
    }

    public String getSiteId(){
        return siteId;
    }

    /**
     * The primitive field is boxed on return, and it reads zero if no licenseoptions element was
     * parsed.
     */
    public Long getLicensedOptionBits(){
        return licensedOptionBits;
    }

    /**
     * The set is returned as is, so changes made by a caller show up in this response and in later
     * reads.
     */
    public Set<String> getLicenses(){
        return licenses;
    }

    public Set<String> getOptions(){
        return options;
    }

    public Set<String> getConfig(){
        return config;
    }

    public Set<Integer> getAvailableComPorts(){
        return availableComPorts;
    }

    public String getDeviceDeploySharedSecret(){
        return deviceDeploySharedSecret;
    }

    public long getMaxImportFileSize(){
        return maxImportFileSize;
    }

    public int getInactivityTimeout(){
        return inactivityTimeout;
    }
}
