/*
 * Feeds definition XML as UTF-8 bytes to DefinitionFileParser and checks the parsed parameter,
 * certificate and contact trees, the conversion of version 1 files, nested list items and the
 * refusal of bad input. The login manager passed in always reports an ADMIN user, so the per-user
 * access rules in a file are resolved for that user. Parameters are looked up through flatten,
 * which keys the flattened tree by symbolic name. Parameters nested in groups or lists are
 * therefore found the same way as top-level ones.
 */
package com.ralvenex.pdmgui.model.definitions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralvenex.pdmgui.model.Communication;
import com.ralvenex.pdmgui.model.loginhandling.LoginManager;
import com.ralvenex.pdmgui.model.parameters.ContactDefinition.ContactType;
import com.ralvenex.pdmgui.model.parameters.Parameter;
import com.ralvenex.pdmgui.model.parameters.ParameterListItem;
import com.ralvenex.pdmgui.model.parameters.ParameterTreeBranch;
import com.ralvenex.pdmgui.model.users.UserType;
import com.ralvenex.pdmgui.remote.Connection;
import com.ralvenex.pdmgui.remote.MessageBox;
import com.ralvenex.util.Tools;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DefinitionFileParserTest {

    /** A version 2 definition file: parameters (one in a group), certificates and contacts. */
    static final String DEFINITION = "<parameter_def deviceType=\"DT1\" parameterVersion=\"2.1\" protocolVersion=\"2.0.9\">"
            + "<capabilities><personalPhonebook maxEntries=\"100\" firstEntryNumber=\"1\"/></capabilities>"
            + "<parameters>"
            + "<parameter name=\"Volume\"><symbolicName>VOLUME</symbolicName><shortHelpText>Ring volume</shortHelpText>"
            + "<dataFormat><decimal defaultValue=\"5\"><decimalPresentation minValue=\"0\" maxValue=\"10\"/></decimal></dataFormat></parameter>"
            + "<parameter name=\"Mode\"><symbolicName>MODE</symbolicName><adminUserAccess>ReadOnly</adminUserAccess>"
            + "<dataFormat><hex defaultValue=\"01\"><enumPresentation><element name=\"Off\">00</element><element name=\"On\">01</element>"
            + "</enumPresentation></hex></dataFormat></parameter>"
            + "<group name=\"Network\"><parameter name=\"Host\"><symbolicName>HOST</symbolicName>"
            + "<dependency display=\"hide\"><symbolicName>MODE</symbolicName><equals>01</equals></dependency>"
            + "<dataFormat><string defaultValue=\"pdm\"><stringPresentation minLength=\"1\" maxLength=\"32\"/></string></dataFormat>"
            + "</parameter></group>"
            + "</parameters>"
            + "<certificates><root><certificate name=\"Root CA\"><symbolicName>ROOT_CA</symbolicName></certificate></root>"
            + "<client><certificate name=\"Client\"><symbolicName>CLIENT_CERT</symbolicName></certificate></client></certificates>"
            + "<personalPhonebookParameters><parameter><symbolicName>PB_NAME</symbolicName><contactName/></parameter>"
            + "<parameter><symbolicName>PB_MOBILE</symbolicName><contactMobileNumber/></parameter></personalPhonebookParameters>"
            + "</parameter_def>";

    /**
     * Builds a real LoginManager over a MessageBox whose Connection has a null host and port 0,
     * and overrides only getLoggedInUser to return ADMIN; for example, adminUserAccess ReadOnly on
     * MODE then makes it read-only.
     */
    static LoginManager admin() {
        MessageBox messageBox = new MessageBox(new Connection(null, 0));
        return new LoginManager(messageBox, new Communication(messageBox, null)) {
            @Override
            public UserType getLoggedInUser() {
                return UserType.ADMIN;
            }
        };
    }

    /**
     * Parameters sharing a symbolic name collide in the HashMap, and the one flattened last wins.
     */
    static Map<String, Parameter> flatten(ParameterTreeBranch tree) {
        Map<String, Parameter> result = new HashMap<>();
        for (Parameter p : DefinitionManager.flattenDefinitionTree(tree))
            result.put(p.getSymbolicName(), p);
        return result;
    }

    @Test
    void readsDefinitionFile() {
        DefinitionFileParser parser = new DefinitionFileParser(DEFINITION.getBytes(StandardCharsets.UTF_8), admin());
        assertEquals("DT1", parser.getDeviceType());
        // The short version comes from the parameterVersion attribute of the root element.
        assertEquals("2.1", parser.getParameterVersion().getShortVersion());

        DefinitionFileData data = parser.getDefinitionFileData();
        Map<String, Parameter> parameters = flatten(data.getParameterTree());
        assertEquals("5", parameters.get("VOLUME").getDefaultValue());
        // The decimalPresentation range is inclusive: maxValue 10 is accepted and 11 is refused.
        assertTrue(parameters.get("VOLUME").isValidValue("10"));
        assertFalse(parameters.get("VOLUME").isValidValue("11"));
        // The hex default 01 is shown by the name of its enum element, On, not by the raw value.
        assertEquals("On", parameters.get("MODE").getDisplayValue());
        assertFalse(parameters.get("MODE").isEditable(), "admin has read-only access");
        // The Network group becomes the first branch of the tree, while HOST inside it is still
        // found through flatten.
        assertEquals("Network", data.getParameterTree().getBranches()[0].getName());
        assertEquals("pdm", parameters.get("HOST").getDefaultValue());

        assertEquals("ROOT_CA", data.getCertificateTree().getRootCertificates()[0].getSymbolicName());
        assertEquals("CLIENT_CERT", data.getCertificateTree().getClientCertificates()[0].getSymbolicName());
        // The contact tree maps MOBILE_NUMBER to the symbolic name of the phonebook parameter that
        // carries contactMobileNumber.
        assertEquals("PB_MOBILE", data.getContactTree().getSymbolicName(ContactType.MOBILE_NUMBER));

        // DefinitionManager caches a deep copy of every parsed file
        assertNotNull(Tools.deepCopy(data).getParameterTree());
    }

    @Test
    void convertsVersion1DefinitionToVersion2() {
        // A version 1 file uses underscore attribute names, a general section and elements such as
        // datatype and default; the default 1e must come out as 30, which is that value read as
        // hexadecimal (0x1e = 30).
        String v1 = "<parameter_def device_type=\"DT0\" parameter_version=\"1.0\"><parameters><general><parameter>"
                + "<symbolic_name>TIMEOUT</symbolic_name><name>Time_out</name><datatype>integer</datatype><adminuser>rw</adminuser>"
                + "<minInclusive>1</minInclusive><maxInclusive>60</maxInclusive><default>1e</default></parameter></general></parameters>"
                + "</parameter_def>";
        ParameterTreeBranch tree = new DefinitionFileParser(v1.getBytes(StandardCharsets.UTF_8), admin()).getDefinitionFileData()
                .getParameterTree();
        // Already after parsing the version 1 file, the parameter displays the converted value.
        assertEquals("30", flatten(tree).get("TIMEOUT").getDisplayValue());

        // as DefinitionManager.export writes it
        String v2 = "<parameter_def deviceType=\"DT0\" parameterVersion=\"1.0\" protocolVersion=\"2.0.9\"><parameters>"
                + ParameterTreeBranch.export(tree, 4) + "</parameters></parameter_def>";
        // Parsing the exported tree again as version 2 must keep everything: the value 30, the
        // name Time_out shown as Time out, and maxInclusive 60, which still refuses 61.
        Parameter converted = flatten(new DefinitionFileParser(v2.getBytes(StandardCharsets.UTF_8), admin()).getDefinitionFileData()
                .getParameterTree()).get("TIMEOUT");
        assertEquals("30", converted.getDisplayValue());
        assertEquals("Time out", converted.getDisplayName());
        assertFalse(converted.isValidValue("61"));
    }

    @Test
    void newListItemKeepsTheListsInItsGroups() {
        // A list holding a group that holds a second list, so that an item added to the outer list
        // must carry its own copy of the inner list.
        String nested = "<parameter_def deviceType=\"DT1\" parameterVersion=\"2.1\" protocolVersion=\"2.0.9\"><parameters>"
                + "<list id=\"lines\" name=\"Lines\" maxItems=\"2\" itemName=\"Line\"><group name=\"Keys\">"
                + "<list id=\"keys\" name=\"Keys\" maxItems=\"4\" itemName=\"Key\"><parameter name=\"Key\"><symbolicName>KEY</symbolicName>"
                + "<dataFormat><string><stringPresentation minLength=\"0\" maxLength=\"8\"/></string></dataFormat></parameter></list>"
                + "</group></list></parameters></parameter_def>";
        ParameterTreeBranch tree = new DefinitionFileParser(nested.getBytes(StandardCharsets.UTF_8), admin()).getDefinitionFileData()
                .getParameterTree();
        // The new outer item's first branch is the Keys group; a non-null item from its inner list
        // shows the inner list came along with the group.
        ParameterListItem line = tree.getParameterLists()[0].addEmptyListItem();
        assertNotNull(line.getBranches()[0].getParameterLists()[0].addEmptyListItem());
    }

    @Test
    void rejectsBrokenFile() {
        // Created once outside the lambdas so that both assertThrows calls use the same manager.
        LoginManager loginManager = admin();
        // Cutting the file after 200 characters leaves malformed XML, and a root with only
        // protocolVersion, without deviceType or parameterVersion, is refused as well; both must
        // raise IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> new DefinitionFileParser(DEFINITION.substring(0, 200).getBytes(StandardCharsets.UTF_8), loginManager));
        assertThrows(IllegalArgumentException.class,
                () -> new DefinitionFileParser("<parameter_def protocolVersion=\"2.0.9\"/>".getBytes(StandardCharsets.UTF_8), loginManager));
    }
}
