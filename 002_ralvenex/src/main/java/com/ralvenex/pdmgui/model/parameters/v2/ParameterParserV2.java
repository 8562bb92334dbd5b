/*
 * Turns XML parameter definitions into ParameterV2 objects in two phases. parseParameterXml is
 * called once per parameter node: it reads the access rights for the given user type and the data
 * format and bounds, then builds the parameter. Dependency and enumeration references are only
 * recorded by symbolic name in internal caches at that point. After all nodes are parsed,
 * setAllDependencies and setAllEnumerations resolve those names against the cached parameters, the
 * certificate array and the parameter lists, so a reference to a parameter defined later in the
 * XML still resolves. setEncryptionDefinitions must be called before parsing, and
 * setParameterLists before setAllEnumerations when list entries exist.
 */
package com.ralvenex.pdmgui.model.parameters.v2;

import com.ralvenex.pdmgui.model.parameters.DeviceVariable;
import com.ralvenex.pdmgui.model.parameters.EncryptionDefinitions;
import com.ralvenex.pdmgui.model.parameters.Parameter;
import com.ralvenex.pdmgui.model.parameters.ParameterList;
import com.ralvenex.pdmgui.model.parameters.ParameterRights;
import com.ralvenex.pdmgui.model.users.UserType;
import com.ralvenex.pdmgui.settings.Config;
import com.ralvenex.pdmgui.settings.SystemSetting;
import com.ralvenex.util.DomUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.logging.Logger;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class ParameterParserV2 {
    private static final Logger logger = Logger.getLogger(ParameterParserV2.class.getName());
    private EncryptionDefinitions encryptionDefinitions;
    /**
     * Holds every parameter returned by parseParameterXml; getParameter searches it by symbolic
     * name during the resolution phase.
     */
    private HashSet<ParameterV2> internalParameterCache;
    /**
     * Holds names only, filled during parsing and turned into ParameterDependency objects by
     * setAllDependencies.
     */
    private HashSet<Dependency> internalDependencyCache;
    private HashSet<Enumeration> internalEnumerationCache;
    /**
     * The constructor does not create this map; it stays null until setParameterLists supplies it.
     */
    private HashMap<String, ParameterList> internalParameterListCache;
    /**
     * Searched by getCertificate when a certificate-type enumeration entry is resolved.
     */
    private Certificate[] certificates;

    public ParameterParserV2(final Certificate[] certificates) {
        internalParameterCache = new HashSet<ParameterV2>();
        internalDependencyCache = new HashSet<Dependency>();
        internalEnumerationCache = new HashSet<Enumeration>();
        this.certificates = certificates;
    }

    public void setEncryptionDefinitions(
            final EncryptionDefinitions encryptionDefinitions) {
        this.encryptionDefinitions = encryptionDefinitions;
    }

    /**
     * Returns null when the node cannot become a usable parameter. That happens with a missing
     * name attribute or symbolic name, rights other than READWRITE, READ or HIDDEN, or a missing
     * dataFormat or format element. Only parameters that pass these checks have their dependencies
     * and enumeration recorded.
     */
    public Parameter parseParameterXml(final Node parameterNode,
            final UserType userType) {
        //<parameter name="API Name">
        final String apiName = DomUtils.getAttribute(parameterNode, "name");
        // <symbolicName>...</
        String symbolicName = DomUtils.getNodeValue(DomUtils.getFirstChildElementByName(parameterNode, "symbolicName"));
        //<serviceUserAccess>...</
        String serviceUserAccess = DomUtils.getNodeValue(DomUtils.getFirstChildElementByName(parameterNode, "serviceUserAccess"));
        //<adminUserAccess>...</
        String adminUserAccess = DomUtils.getNodeValue(DomUtils.getFirstChildElementByName(parameterNode, "adminUserAccess"));
        //<commonUserAccess>...</
        String normalUserAccess = DomUtils.getNodeValue(DomUtils.getFirstChildElementByName(parameterNode, "commonUserAccess"));
        //<shortHelpText>
        final String shortHelpText = DomUtils.getNodeValue(DomUtils.getFirstChildElementByName(parameterNode, "shortHelpText"));
        //<fullHelpText>
        final String fullHelpText = DomUtils.getNodeValue(DomUtils.getFirstChildElementByName(parameterNode, "fullHelpText"));

        //<initFromCallNo />
        boolean canBeInitFromCallNo = false;
        // Set only when initFromCallNo carries onlyOnce="true"; such a parameter is then forced to
        // be non-transferable just below.
        boolean onlyInitRestrictionsOnSN = false;
        Node initFromCallNo = DomUtils.getFirstChildElementByName(parameterNode, "initFromCallNo");
        if (initFromCallNo != null) {
            canBeInitFromCallNo = true;
            onlyInitRestrictionsOnSN = DomUtils.getAttribute(initFromCallNo, "onlyOnce").equals("true");
        }

        //<nontransferable/>
        boolean nontransferable = DomUtils.getFirstChildElementByName(parameterNode, "nontransferable") != null;

        nontransferable = nontransferable || onlyInitRestrictionsOnSN; // Parameters with sn-only init restrictions
                                                                        // are also non-transferable

        if (apiName == null || apiName.length() == 0) {
            return null;
        }

        if (symbolicName == null || symbolicName.length() == 0) {
            return null;
        }

        // Empty access text means full ReadWrite access for that user type.
        if (serviceUserAccess.equals("")) {
            serviceUserAccess = "ReadWrite";
        }
        if (adminUserAccess.equals("")) {
            adminUserAccess = "ReadWrite";
        }
        if (normalUserAccess.equals("")) {
            normalUserAccess = "ReadWrite";
        }

        ParameterRights parameterRights = ParameterRights.UNKNOWN;
        // Any user type other than these three leaves the rights UNKNOWN. UNKNOWN falls to the
        // default branch below, which discards the parameter.
        switch (userType) {
            case SYSADMIN: {
                parameterRights = ParameterRights.getRights(serviceUserAccess);
                break;
            }

            case ADMIN: {
                parameterRights = ParameterRights.getRights(adminUserAccess);
                break;
            }

            case NORMAL: {
                parameterRights = ParameterRights.getRights(normalUserAccess);
                break;
            }
        }

        boolean wasExcluded = false;
        boolean visible = true;
        // wasExcluded is passed negated to the ParameterV2 constructor, so READ and HIDDEN
        // parameters get false there. HIDDEN also sets visible to false.
        switch (parameterRights) {
            case READWRITE: {
                break;
            }
            case READ: {
                wasExcluded = true;
                break;
            }
            case HIDDEN: {
                visible = false;
                wasExcluded = true;
                break;
            }

            case DISABLED: {
                logger.finer("Parameter '" + symbolicName + "' is disabled");
                return null;
            }

            default: {
                logger.finer("Parameter '" + symbolicName
                        + "' is not usable according to parameter rights: "
                        + parameterRights);
                return null;
            }
        }

        // Parameters that can be initialised from the call number are also excluded unless the
        // EDIT_INIT_FROM_CALL_NO setting is on.
        if (canBeInitFromCallNo && !Config.isSet(SystemSetting.EDIT_INIT_FROM_CALL_NO)) {
            wasExcluded = true;
        }

        // <dependency>...</dependency>
        final Node[] dependencyNodes = DomUtils.getChildElementsByName(parameterNode, "dependency");

        //<dataFormat encryption="AlgId">
        Node dataFormat = DomUtils.getFirstChildElementByName(parameterNode,
                "dataFormat");
        // The first child element of dataFormat is the data type element, and that element's own
        // first child is the presentation element.
        Node formatNode = DomUtils.getFirstChildElement(dataFormat);
        if (dataFormat == null || formatNode == null) {
            return null;
        }

        ParameterValue value = parseParameterValue(formatNode);
        if (value == null) {
            return null;
        }

        long min = value.getBounds().getMin();
        long max = value.getBounds().getMax();

        // Inverted bounds are only logged; the parameter is still built with them.
        if (min > max) {
            logger.warning("Parameter min value is greater than max value. Symbolic name: '" + symbolicName + "' Min: " + min + ", max: " + max);
        }

        final String encryptionName = DomUtils.getAttribute(dataFormat,
                "encryption");

        // This runs after every early return, so a rejected parameter leaves nothing in the
        // dependency or enumeration caches.
        storeDependenciesInCache(symbolicName, dependencyNodes);

        Node enumeration = DomUtils.getFirstChildElementByName(formatNode,
                "enumPresentation");
        if (enumeration != null) {
            parseEnumeration(symbolicName, value.getDataType(), enumeration);
        }

        // encryptionDefinitions must already be set, because the encryption attribute name is
        // looked up there.
        final ParameterV2 result = new ParameterV2(apiName, symbolicName,
                shortHelpText, fullHelpText, value, encryptionDefinitions
                        .getEncryptionDefinition(encryptionName),
                canBeInitFromCallNo, !wasExcluded, nontransferable, visible);

        internalParameterCache.add(result);
        return result;
    }

    /**
     * Example: a decimal element with an empty defaultValue and a decimalPresentation child with
     * only minValue="5" gives data type decimal, default "0", and bounds 5 to 4294967295.
     */
    private ParameterValue parseParameterValue(final Node formatNode) {
        //<formatNode defaultValue="">...</>
        final ParameterValue result;

        if (formatNode == null) {
            return null;
        }

        Node presentation = DomUtils.getFirstChildElement(formatNode);
        String defaultValue = DomUtils.getAttribute(formatNode, "defaultValue");
        String illegalValue = null;
        NamedNodeMap attributes = formatNode.getAttributes();
        // illegalValue stays null when the attribute is absent, unlike defaultValue, which is read
        // through DomUtils.
        Node illegalValueAttribute = attributes.getNamedItem("illegalValue");
        if (illegalValueAttribute != null) {
            illegalValue = illegalValueAttribute.getNodeValue();
        }

        // valueOf throws IllegalArgumentException for an element name that is not a
        // ParameterDataType constant, and nothing in this method catches it.
        ParameterDataType dataType = ParameterDataType.valueOf(formatNode.getNodeName());
        ParameterPresentationType presentationType = new ParameterPresentationType(
                presentation.getNodeName());

        switch (dataType) {
            case decimal:
            case hex: {
                // Decimal and hex values default to "0" when no default is given.
                if (defaultValue.isEmpty()) {
                    defaultValue = Integer.toString(0);
                }
                break;
            }
        }

        BoundedValue boundedValue = null;
        long min = 0;
        // The defaults 0 and 0xFFFFFFFF (4294967295) cover the unsigned 32-bit range. They are
        // kept for any bound attribute that is missing or not a number, since Long.parseLong then
        // throws NumberFormatException.
        long max = 0xFFFFFFFFL;

        switch (presentationType.getType()) {
            case decimalPresentation: {
                // Both bounds are parsed in one try block. If minValue fails, neither bound
                // changes; if only maxValue fails, the parsed min is kept with the default max.
                try {
                    min = Long.parseLong(DomUtils.getAttribute(presentation, "minValue"));
                    max = Long.parseLong(DomUtils.getAttribute(presentation, "maxValue"));
                } catch (NumberFormatException e) {
                    // Do nothing - use default values
                }
                boundedValue = new ValueBoundedValue(min, max, 10);
                break;
            }
            case hexPresentation: {
                try {
                    // Hex bounds are parsed in base 16, so minValue "10" means 16.
                    min = Long.parseLong(DomUtils.getAttribute(presentation, "minValue"), 16);
                    max = Long.parseLong(DomUtils.getAttribute(presentation, "maxValue"), 16);
                } catch (NumberFormatException e) {
                    // Do nothing - use default values
                }
                boundedValue = new ValueBoundedValue(min, max, 16);
                break;
            }
            // There is no break here: after storing the pattern, control falls through to read
            // minLength and maxLength like the array and string presentations.
            case customPresentation: {
                presentationType.setCustomPresentationValue(DomUtils.getAttribute(presentation, "pattern"));
            }
            case decimalArrayPresentation:
            case hexArrayPresentation:
            case stringPresentation:
            case asciiPresentation:
            case enumPresentation: {
                try {
                    min = Long.parseLong(DomUtils.getAttribute(presentation, "minLength"));
                    max = Long.parseLong(DomUtils.getAttribute(presentation, "maxLength"));
                } catch (NumberFormatException e) {
                    // Do nothing - use default values
                }
                boundedValue = new LengthBoundedValue(min, max);
                break;
            }
            // IP addresses get the default length bound of 0 to 0xFFFFFFFF without reading any
            // attributes. A presentation type not listed in this switch leaves boundedValue null.
            case ipAddressPresentation: {
                boundedValue = new LengthBoundedValue(min, max);
                break;
            }
        }
        result = new ParameterValue(dataType, presentationType, boundedValue,
                defaultValue, illegalValue);
        return result;
    }

    /**
     * Each dependency element names the other parameter in its symbolicName child, and every other
     * child becomes one comparison whose type is the child's element name. Example: display="hide"
     * with children symbolicName PIN and equals 1234 records a hide rule, equals "1234", against
     * PIN.
     */
    private void storeDependenciesInCache(final String symbolicName, final Node[] dependencyNodes) {
        for (Node node : dependencyNodes) {
            // <symbolicName>PIN</symbolicName>
            final String dependantUpon = DomUtils.getNodeValue(DomUtils
                    .getFirstChildElementByName(node, "symbolicName"));

            final Dependency dependency = new Dependency(symbolicName, dependantUpon);

            String display = DomUtils.getAttribute(node, "display"); // If absent, 'disable' is assumed.

            for (Node child : DomUtils.getChildElements(node)) {
                final String childNodename = child.getNodeName();
                if (childNodename.equals("symbolicName")) {
                    continue;
                }
                //<equals>1234</equals>
                final String value = DomUtils.getNodeValue(child);

                // A missing or empty display attribute means disable.
                if (display == null || display.isEmpty()) {
                    display = "disable";
                }
                // An element name other than equals or differs, or a display other than disable or
                // hide, throws from valueOf. That entry is logged and skipped while the rest of
                // the dependency is kept.
                try {
                    dependency.addValidValue(childNodename, display, value);
                } catch (final IllegalArgumentException e) {
                    logger.info("Unable to parse dependency: " + childNodename + " is not a valid type");
                }
            }

            // The dependency is cached even if none of its comparisons was accepted. With an empty
            // set, the resulting ParameterDependency reports neither valid nor visible.
            internalDependencyCache.add(dependency);
        }
    }

    /**
     * Records each child of enumPresentation as a key and name pair. An element child uses its
     * text and name attribute, parameter and certificate children use their text and symbolicName
     * attribute, and a list child uses its nullName and id attributes. Children with other names
     * are ignored.
     */
    private void parseEnumeration(final String symbolicName, final ParameterDataType dataType, final Node enumeration) {
        Enumeration enum_ = new Enumeration(symbolicName, dataType);

        for (Node child : DomUtils.getChildElements(enumeration)) {
            final String childName = child.getNodeName();
            if (childName.equals("element")) {
                final String value = DomUtils.getNodeValue(child);
                final String desc = DomUtils.getAttribute(child, "name");

                enum_.addEnumeration(Enumeration.Type.STATIC, value, desc);
            } else if (childName.equals("parameter")) {
                final String value = DomUtils.getNodeValue(child);
                final String desc = DomUtils.getAttribute(child, "symbolicName");

                enum_.addEnumeration(Enumeration.Type.PARAMETER, value, desc);
            } else if (childName.equals("certificate")) {
                final String value = DomUtils.getNodeValue(child);
                final String desc = DomUtils.getAttribute(child, "symbolicName");

                enum_.addEnumeration(Enumeration.Type.CERTIFICATE, value, desc);
            } else if (childName.equals("list")) {
                final String value = DomUtils.getAttribute(child, "nullName");
                final String desc = DomUtils.getAttribute(child, "id");

                enum_.addEnumeration(Enumeration.Type.LIST, value, desc);
            }
        }

        internalEnumerationCache.add(enum_);
    }

    /**
     * Call this after every parameter has been parsed. A dependency whose own or referenced
     * symbolic name matches no cached parameter is dropped without notice.
     */
    public void setAllDependencies() {
        for (Dependency dep : internalDependencyCache) {
            ParameterV2 parameter = getParameter(dep.getSymbolicName());
            ParameterV2 dependantUpon = getParameter(dep.getDependantUpon());
            if (parameter == null || dependantUpon == null) {
                continue;
            }
            ParameterDependency dependency = new ParameterDependency(dependantUpon);
            // The cached set is handed over without a copy, so the Dependency and the new
            // ParameterDependency share it.
            dependency.setValidValues(dep.getValidValues());
            parameter.addDependency(dependency);
        }
    }

    /**
     * For each recorded enumeration that belongs to a known parameter, builds a
     * ParameterEnumerationV2 keyed by the raw values. It sets that enumeration on the parameter
     * even when no entry resolves.
     */
    public void setAllEnumerations() {
        for (Enumeration enum_ : internalEnumerationCache) {
            ParameterV2 parameter = getParameter(enum_.getSymbolicName());

            if (parameter == null) {
                continue;
            }

            ParameterEnumerationV2 parameterEnum = new ParameterEnumerationV2(
                    enum_.getDataType());
            for (Enumeration.EnumerationValue value : enum_.getEnumerations()) {
                final String desc = value.name;
                final String valueString = value.key;

                DeviceVariable var = null;

                switch (value.type) {
                    case STATIC: {
                        var = new StaticEnumerationVariable(valueString, desc);
                        break;
                    }
                    case CERTIFICATE: {
                        // Certificate and parameter entries resolve by their name; an unmatched
                        // name gives null, and the entry is skipped below.
                        var = getCertificate(value.name);
                        break;
                    }
                    case PARAMETER: {
                        var = getParameter(value.name);
                        break;
                    }
                    // A list entry adds no value to the enumeration. Instead it sets an
                    // EnumerationDependency on the parameter from the list with that id and the
                    // nullName text, and leaves var null.
                    case LIST: {
                        String parameterListId = value.name;
                        String param = value.key;
                        ParameterList list = getParameterList(parameterListId);

                        if (list != null) {
                            parameter.setEnumerationDependency(new EnumerationDependency(list, param));
                        }
                        break;
                    }
                }

                if (var == null) {
                    continue;
                }
                parameterEnum.add(valueString, var);
            }

            parameter.setEnumeration(parameterEnum);
        }
    }

    /**
     * Linear search that returns the first match. With duplicate symbolic names, which one is
     * returned depends on HashSet iteration order.
     */
    private ParameterV2 getParameter(final String symbolicName) {
        for (ParameterV2 p : internalParameterCache) {
            if (p.getSymbolicName().equals(symbolicName)) {
                return p;
            }
        }
        return null;
    }

    private Certificate getCertificate(final String symbolicName) {
        for (Certificate c : certificates) {
            if (c.getSymbolicName().equals(symbolicName)) {
                return c;
            }
        }
        return null;
    }

    /**
     * Requires setParameterLists to have been called first; before that the map field is null.
     */
    private ParameterList getParameterList(final String listName) {
        return internalParameterListCache.get(listName);
    }

    /**
     * One unresolved dependency: the dependent parameter's symbolic name, the name it depends on,
     * and the comparisons parsed for it.
     */
    private static class Dependency {
        private String symbolicName;
        private String dependantUpon;
        private HashSet<ParameterDependency.ParameterDependencyValue> validValues;

        public Dependency(String symbolicName, String dependantUpon) {
            this.symbolicName = symbolicName;
            this.dependantUpon = dependantUpon;
            validValues = new HashSet<ParameterDependency.ParameterDependencyValue>();
        }

        public void addValidValue(final String type, final String display, final String value) {
            validValues.add(new ParameterDependency.ParameterDependencyValue(type, display, value));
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
     * One unresolved enumeration for a single parameter; its entries keep document order in a
     * list.
     */
    private static class Enumeration {
        private String symbolicName;
        private ParameterDataType dataType;
        private ArrayList<EnumerationValue> enumerations;

        public static enum Type {
            STATIC, PARAMETER, CERTIFICATE, LIST
        }

        private static class EnumerationValue {
            private Type type;
            private String key;
            private String name;
            public EnumerationValue(final Type type, final String key, final String name) {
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

        public void addEnumeration(final Type type, final String key, final String name) {
            enumerations.add(new EnumerationValue(type, key, name));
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

    public void setParameterLists(
            final HashMap<String, ParameterList> internalParameterListCache) {
        this.internalParameterListCache = internalParameterListCache;
    }

}
