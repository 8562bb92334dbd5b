/*
 * Turns one parameter XML element into a ParameterV2 for a given user type, applying that user's
 * access rights, and records cross-references for later resolution. Each accepted parameter is
 * kept in an internal set, while its dependency and enumeration elements are only recorded by
 * symbolic name. After every parameter element has gone through parseParameterXml,
 * setAllDependencies and setAllEnumerations resolve those names against the parsed parameters and
 * the certificates given to the constructor. setEncryptionDefinitions must be called before
 * parsing, because each parameter with a data format looks up its encryption there.
 */
package com.ralvenex.pdmgui.model.parameters.v2;

import com.ralvenex.pdmgui.model.parameters.DeviceVariable;
import com.ralvenex.pdmgui.model.parameters.EncryptionDefinitions;
import com.ralvenex.pdmgui.model.parameters.Parameter;
import com.ralvenex.pdmgui.model.parameters.ParameterRights;
import com.ralvenex.pdmgui.model.users.UserType;
import com.ralvenex.pdmgui.settings.Config;
import com.ralvenex.pdmgui.settings.SystemSetting;
import com.ralvenex.util.DomUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.logging.Logger;

import org.w3c.dom.Node;

public class ParameterParserV2 {
    private final static Logger logger = Logger.getLogger(ParameterParserV2.class.getName());
    /**
     * Searched by symbolic name when an enumeration entry refers to a certificate.
     */
    private Certificate[] certificates;
    private EncryptionDefinitions encryptionDefinitions;
    /**
     * Every parameter returned by parseParameterXml, searched linearly by symbolic name when
     * dependencies and enumerations are resolved; nothing in this class clears these sets, so
     * later parses add to the same pool.
     */
    private HashSet<ParameterV2> internalParameterCache = new HashSet<ParameterV2>();
    private HashSet<Dependency> internalDependencyCache = new HashSet<Dependency>();
    private HashSet<Enumeration> internalEnumerationCache = new HashSet<Enumeration>();
    
    public ParameterParserV2(Certificate[] certificates) {
        this.certificates = certificates;
    }
    
    public void setEncryptionDefinitions(EncryptionDefinitions encryptionDefinitions) {
        this.encryptionDefinitions = encryptionDefinitions;
    }
    
    /**
     * Returns null when the element lacks a name or symbolic name, when the user's rights are
     * DISABLED or UNKNOWN, or when there is no dataFormat with a data type element. HIDDEN
     * parameters are still returned, with read and edit both false.
     */
    public Parameter parseParameterXml(Node oneParameterV2Node, UserType utype) {
        
        String parameterName = DomUtils.getAttribute(oneParameterV2Node, "name");
        String parameterSymName = DomUtils.getNodeValue(DomUtils.getFirstChildElementByName(oneParameterV2Node, "symbolicName"));
        String parameterAccessServiceUser = DomUtils.getNodeValue(DomUtils.getFirstChildElementByName(oneParameterV2Node, "serviceUserAccess"));
        String parameterAccessAdminUser = DomUtils.getNodeValue(DomUtils.getFirstChildElementByName(oneParameterV2Node, "adminUserAccess"));
        String parameterAccessCommonUser = DomUtils.getNodeValue(DomUtils.getFirstChildElementByName(oneParameterV2Node, "commonUserAccess"));
        String parameterShortHelpText = DomUtils.getNodeValue(DomUtils.getFirstChildElementByName(oneParameterV2Node, "shortHelpText"));
        String parameterFullHelpText = DomUtils.getNodeValue(DomUtils.getFirstChildElementByName(oneParameterV2Node, "fullHelpText"));
        boolean initFromCallNo = false;
        boolean onlyOnce = false;
        Node initFromCallNoNode = DomUtils.getFirstChildElementByName(oneParameterV2Node, "initFromCallNo");
        if (initFromCallNoNode != null) {
            initFromCallNo = true;
            // Only the exact text "true" sets onlyOnce, and onlyOnce also forces the parameter to
            // be nontransferable below.
            onlyOnce = DomUtils.getAttribute(initFromCallNoNode, "onlyOnce").equals("true");
        }

        boolean nontransferable = (DomUtils.getFirstChildElementByName(oneParameterV2Node, "nontransferable") != null) || onlyOnce;
        
        // A parameter without a name is unsupported
        if (parameterName == null || parameterName.length() == 0) {
            return null;
        }
        // A parameter without a symbolic name is unsupported
        if (parameterSymName == null || parameterSymName.length() == 0) {
            return null;
        }
        
        // An empty access element grants ReadWrite for that user class.
        if (parameterAccessServiceUser.equals("")) {
            parameterAccessServiceUser = "ReadWrite";
        }
        if (parameterAccessAdminUser.equals("")) {
            parameterAccessAdminUser = "ReadWrite";
        }
        if (parameterAccessCommonUser.equals("")) {
            parameterAccessCommonUser = "ReadWrite";
        }
        
        // -- check if this user can edit the parameter
        ParameterRights pRights = ParameterRights.UNKNOWN;
        // A user type with no case here keeps UNKNOWN, and the parameter is dropped below.
        switch (utype) {
        case SYSADMIN:
            pRights = ParameterRights.getRights(parameterAccessServiceUser);
            break;
        case ADMIN:
            pRights = ParameterRights.getRights(parameterAccessAdminUser);
            break;
        case NORMAL:
            pRights = ParameterRights.getRights(parameterAccessCommonUser);
            break;
        }
        
        boolean canUserEdit = false;
        boolean canUserRead = false;
        switch (pRights) {
        case DISABLED:
            logger.finer("Parameter '" + parameterSymName + "' is disabled");
            return null;
        case HIDDEN:
            canUserEdit = false;
            canUserRead = false;
            break;
        case READWRITE:
            canUserEdit = true;
            canUserRead = true;
            break;
        case READ:
            canUserEdit = false;
            canUserRead = true;
            break;
        case UNKNOWN:
            // Do not allow user to handle unspecified parameters
        default:
            logger.finer("Parameter '" + parameterSymName + "' is not usable according to parameter rights: " + pRights);
            return null;
        }

        // Read rights are untouched; only editing is withdrawn when the system setting is off.
        if (initFromCallNo) {
            // overwrite user rights if editing of (all) initFromCallNo parameters is disabled 
            if (!Config.isSet(SystemSetting.EDIT_INIT_FROM_CALL_NO)) {
                canUserEdit = false;
            }
        }
        
        // dependency tag is not mandatory
        Node[] parameterDependenciesXml = DomUtils.getChildElementsByName(oneParameterV2Node, "dependency");
        
        
        Node dataFormatNode = DomUtils.getFirstChildElementByName(oneParameterV2Node, "dataFormat");
        
        // The data type is the first child element of dataFormat, and its element name (such as
        // hex, decimal or string) selects the ParameterDataType.
        Node dataTypeNode = DomUtils.getFirstChildElement(dataFormatNode);
        if (dataFormatNode != null && dataTypeNode != null) {
            ParameterValue pValue = parseParameterValue(dataTypeNode);
            if (pValue == null) {
                return null;
            }
            
            long minValue = pValue.getBounds().getMin();
            long maxValue = pValue.getBounds().getMax();
            // Inverted bounds are only logged; the parameter is still created with them.
            if (minValue>maxValue) {
                logger.warning("Parameterer min value is greater than max value. Symbolic name: '" + parameterSymName + "' Min: " + minValue + ", max: " + maxValue);
            }
            String encryptionId = DomUtils.getAttribute(dataFormatNode, "encryption");
            
            /**
             * Dependencies and enumerations are only cached here and resolved later,
             * because they may refer to parameters that have not been parsed yet.
             */
            storeDependenciesInCache(parameterSymName, parameterDependenciesXml);
            // Enumerations are recorded only when an enumPresentation child exists. Dependencies
            // were recorded just before, so both are cached only for parameters that passed every
            // check above.
            Node enumPresentationNode = DomUtils.getFirstChildElementByName(dataTypeNode, "enumPresentation");
            if (enumPresentationNode != null) {
                parseEnumeration(parameterSymName, pValue.getDataType(), enumPresentationNode);
            }
            
            // getEncryptionDefinition receives the raw encryption attribute; if
            // setEncryptionDefinitions was never called, the field is null and this line throws.
            ParameterV2 parameter = new ParameterV2(parameterName, parameterSymName, parameterShortHelpText, parameterFullHelpText,
                    pValue, this.encryptionDefinitions.getEncryptionDefinition(encryptionId), initFromCallNo, canUserEdit, nontransferable, canUserRead);

            // Must happen before setAllDependencies and setAllEnumerations, which find parameters
            // only in this set.
            internalParameterCache.add(parameter);
            
            return parameter;
        }
        
        return null;
    }
    
    /**
     * Builds the value description from the data type element: its name gives the data type, its
     * first child element gives the presentation, and its defaultValue attribute gives the
     * default.
     */
    private ParameterValue parseParameterValue(Node dataTypeNode) {
        if (dataTypeNode == null) {
            return null;
        }
        
        Node presentationNode = DomUtils.getFirstChildElement(dataTypeNode);
        String presentationDefaultValue = DomUtils.getAttribute(dataTypeNode, "defaultValue");
        
        // valueOf throws IllegalArgumentException for an element name that is not a
        // ParameterDataType constant, and it propagates out of parseParameterXml.
        ParameterDataType dataType = ParameterDataType.valueOf(dataTypeNode.getNodeName());
        ParameterPresentationType presentation = new ParameterPresentationType(presentationNode.getNodeName());
        
        BoundedValue boundedValue = null;
        long minValue = 0;
        // These defaults, 0 and 0xFFFFFFFF (4294967295), apply when an attribute is missing or
        // unparseable. Min and max are parsed one after the other, so if min parses and max fails,
        // the parsed min is kept with the default max.
        long maxValue = 0xFFFFFFFFL;
        
        switch (presentation.getType()) {
        case decimalPresentation:
            try {
                minValue = Long.parseLong(DomUtils.getAttribute(presentationNode, "minValue"));
                maxValue = Long.parseLong(DomUtils.getAttribute(presentationNode, "maxValue"));
            } catch (NumberFormatException e) {}
            
            boundedValue = new ValueBoundedValue(minValue, maxValue, 10);
            break;
            
        case hexPresentation:
            try {
                // Hex bounds are read in base 16, so a minValue of "FF" gives 255; 16 is passed on
                // where the decimal case passes 10.
                minValue = Long.parseLong(DomUtils.getAttribute(presentationNode, "minValue"), 16);
                maxValue = Long.parseLong(DomUtils.getAttribute(presentationNode, "maxValue"), 16);
            } catch (NumberFormatException e) {}
            
            boundedValue = new ValueBoundedValue(minValue, maxValue, 16);
            break;
            
        case customPresentation:
            // Each parameter has its own presentation, so each keeps its own pattern.
            presentation.setCustomPresentationValue(DomUtils.getAttribute(presentationNode, "pattern"));
        // customPresentation falls through to here after storing its pattern, so its bounds are a
        // length range like the text kinds.
        case decimalArrayPresentation:
        case hexArrayPresentation:
        case asciiPresentation:
        case enumPresentation:
        case dynamicEnumPresentation:
        case stringPresentation:
            try {
                minValue = Long.parseLong(DomUtils.getAttribute(presentationNode, "minLength"));
                maxValue = Long.parseLong(DomUtils.getAttribute(presentationNode, "maxLength"));
            } catch (NumberFormatException e) {}
            
            boundedValue = new LengthBoundedValue(minValue, maxValue);
            break;
            
        // No bounds are read for IP addresses; the defaults 0 to 0xFFFFFFFF become the length
        // bounds.
        case ipAddressPresentation:
            boundedValue = new LengthBoundedValue(minValue, maxValue);
            break;
        }
        
        ParameterValue pVal = new ParameterValue(dataType, presentation, boundedValue, presentationDefaultValue);
        return pVal;
    }
    
    /**
     * Records one Dependency per dependency element, named after the declaring parameter and the
     * parameter in its symbolicName child. Every other child element adds one valid value, with
     * the element name as data format and its text as value.
     */
    private void storeDependenciesInCache(String parameterSymName, Node[] parameterDependenciesXml) {
        for (Node dependencyNode: parameterDependenciesXml) {
            String dependingSymbolicName = DomUtils.getNodeValue(DomUtils.getFirstChildElementByName(dependencyNode, "symbolicName"));
            Dependency dependency = new Dependency(parameterSymName, dependingSymbolicName);
            
            String action = DomUtils.getAttribute(dependencyNode, "display");
            
            for (Node dependingValueNode: DomUtils.getChildElements(dependencyNode)) {
                String name = dependingValueNode.getNodeName();
                if (name.equals("symbolicName")) {
                    // Already parsed
                    continue;
                }
                
                String symName = DomUtils.getNodeValue(dependingValueNode);
                // if 'action' is missing assume "disable"
                if (action == null || action.isEmpty()) {
                    action = "disable";
                }
                try {
                    // A rejected value name is logged and skipped, and the remaining children are
                    // still added.
                    dependency.addValidValue(name, action, symName);
                } catch (IllegalArgumentException e) {
                    logger.info("Unable to parse dependency: " + name + " is not a valid type");
                }
            }
            
            // Added even if no valid value was accepted.
            internalDependencyCache.add(dependency);
        }
    }
    
    /**
     * Collects one entry per element, parameter or certificate child, and ignores children with
     * any other name. The element text and the attribute are passed as name and key, but
     * addEnumeration swaps them when storing.
     */
    private void parseEnumeration(String parameterSymName, ParameterDataType dataType, Node enumPresentationNode) {
        Enumeration enumeration = new Enumeration(parameterSymName, dataType);
        for (Node enumNode: DomUtils.getChildElements(enumPresentationNode)) {
            String enumNodeName = enumNode.getNodeName();
            if (enumNodeName.equals("element")) {
                String name = DomUtils.getNodeValue(enumNode);
                String key = DomUtils.getAttribute(enumNode, "name");
                enumeration.addEnumeration(Enumeration.Type.STATIC, name, key);
            } else if (enumNodeName.equals("parameter")) {
                String symbolicName = DomUtils.getNodeValue(enumNode);
                String key = DomUtils.getAttribute(enumNode, "symbolicName");
                enumeration.addEnumeration(Enumeration.Type.PARAMETER, symbolicName, key);
            } else if (enumNodeName.equals("certificate")) {
                String uniqueId = DomUtils.getNodeValue(enumNode);
                String key = DomUtils.getAttribute(enumNode, "symbolicName");
                enumeration.addEnumeration(Enumeration.Type.CERTIFICATE, uniqueId, key);
            }
        }
        
        internalEnumerationCache.add(enumeration);
    }
    
    /**
     * Must run after all parseParameterXml calls. A dependency whose declaring or depended-upon
     * parameter is not in the cache, for example because the user's rights dropped it, is skipped;
     * set iteration order decides the order in which dependencies are added.
     */
    public void setAllDependencies() {
        for (Dependency dependency: internalDependencyCache) {
            ParameterV2 targetParameter = getParameter(dependency.getSymbolicName());
            ParameterV2 dependantParameter = getParameter(dependency.getDependantUpon());
            if (targetParameter == null || dependantParameter == null) {
                continue;
            }

            // The dependency is stored in the target parameter and refers to
            // the parameter it depends upon.
            ParameterDependency paramDep = new ParameterDependency(dependantParameter);
            
            paramDep.setValidValues(dependency.getValidValues());
            targetParameter.addDependency(paramDep);
        }
    }
    
    /**
     * Must run after all parameters are parsed. Each recorded enumeration becomes a
     * ParameterEnumerationV2 on its parameter; entries whose certificate or parameter cannot be
     * found are left out, and the enumeration is set even if none remain.
     */
    public void setAllEnumerations() {
        for (Enumeration enumeration: internalEnumerationCache) {
            ParameterV2 param = getParameter(enumeration.getSymbolicName());
            if (param == null) {
                continue;
            }
            
            ParameterEnumerationV2 paramEnum = new ParameterEnumerationV2(enumeration.getDataType());
            DeviceVariable enumVariable;
            for (Enumeration.EnumerationValue enumerationValue: enumeration.getEnumerations()) {
                // Because addEnumeration swaps the slots, name here holds the XML attribute and
                // key holds the element text.
                String outerName = enumerationValue.name;
                String outerKey = enumerationValue.key;
                enumVariable = null;
                switch (enumerationValue.type) {
                case STATIC:
                    // Static entries take the element text as first argument and the name
                    // attribute as second.
                    enumVariable = new StaticEnumerationVariable(outerKey, outerName);
                    break;
                    
                case CERTIFICATE:
                    // Certificates and parameters are both looked up by the symbolicName
                    // attribute; the element text serves only as the key.
                    enumVariable = getCertificate(enumerationValue.name);
                    break;
                    
                case PARAMETER:
                    enumVariable = getParameter(enumerationValue.name);
                    break;
                }
                
                if (enumVariable == null) {
                    continue;
                }
                
                // The element text is the key under which the entry is added.
                paramEnum.add(outerKey, enumVariable);
            }
            
            param.setEnumeration(paramEnum);
        }
    }
    
    /**
     * Linear scan of the parameter set. If several parameters share a symbolic name, the one
     * returned depends on the set's iteration order; null means none matched.
     */
    private ParameterV2 getParameter(String symbolicName) {
        /* Loop through all parameters to find the parameter or return NULL */
        for (ParameterV2 param: internalParameterCache) {
            if (param.getSymbolicName().equals(symbolicName)) {
                return param;
            }
        }
        return null;
    }
    
    /**
     * Linear scan of the constructor's array: the first certificate with an equal symbolic name is
     * returned, or null if none matches.
     */
    private Certificate getCertificate(String symbolicName) {
        for (Certificate cert: certificates) {
            if (cert.getSymbolicName().equals(symbolicName)) {
                return cert;
            }
        }
        return null;
    }
    
    /**
     * This class is a helper class for parsing parameter dependency and is
     * only supposed to be used in the ParameterParserV2 class
     */
    private static class Dependency {
        /**
         * Symbolic name of the parameter that declared the dependency and receives it;
         * dependantUpon names the parameter it depends upon.
         */
        private String symbolicName;
        private String dependantUpon;
        /**
         * A set, so valid values that ParameterDependencyValue's equals treats as equal collapse
         * into one.
         */
        private HashSet<ParameterDependency.ParameterDependencyValue> validValues;
        
        public Dependency(String symbolicName, String dependantUpon) {
            this.symbolicName = symbolicName;
            this.dependantUpon = dependantUpon;
            this.validValues = new HashSet<ParameterDependency.ParameterDependencyValue>();
        }
        
        public void addValidValue(String dataFormat, String action, String symbolicName) {
            validValues.add(new ParameterDependency.ParameterDependencyValue(dataFormat, action, symbolicName));
        }
        
        public String getSymbolicName() {
            return symbolicName;
        }
        
        public String getDependantUpon() {
            return dependantUpon;
        }

        public HashSet<ParameterDependency.ParameterDependencyValue> getValidValues() {
            return validValues;
        }
    }
    
    /**
     * This class is a helper class for parsing enumerations and is
     * only supposed to be used in the ParameterParserV2 class
     */
    private static class Enumeration {
        private String symbolicName;
        private ParameterDataType dataType;
        /**
         * Entries keep their XML order, unlike the hash-set caches.
         */
        private ArrayList<EnumerationValue> enumerations;
        
        /**
         * Where an entry comes from: a fixed value, another parameter or a certificate.
         */
        public static enum Type {STATIC, PARAMETER, CERTIFICATE };
        
        private static class EnumerationValue {
            private Type type;
            private String key;
            private String name;
            
            public EnumerationValue(Type type, String key, String name) {
                this.type = type;
                this.key = key;
                this.name = name;
            }
        }
        
        public Enumeration(String symbolicName, ParameterDataType dataType) {
            this.symbolicName = symbolicName;
            this.dataType = dataType;
            this.enumerations = new ArrayList<EnumerationValue>();
        }
        
        /**
         * Stores outerName in the key field and outerKey in the name field, because the
         * constructor order is (type, key, name); setAllEnumerations reads them back with that
         * swap.
         */
        public void addEnumeration(Type outerType, String outerName, String outerKey) {
            enumerations.add(new EnumerationValue(outerType, outerName, outerKey));
        }
        
        public String getSymbolicName() {
            return symbolicName;
        }
        
        public ParameterDataType getDataType() {
            return dataType;
        }
        
        public ArrayList<EnumerationValue> getEnumerations() {
            return enumerations;
        }
    }
}
