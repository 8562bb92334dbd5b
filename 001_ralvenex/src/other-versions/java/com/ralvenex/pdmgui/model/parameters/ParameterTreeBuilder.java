/*
 * Turns a parameter definition DOM into a tree of ParameterTreeBranch nodes that hold parsed
 * Parameter objects. The protocolVersion attribute on parameter_def picks the format. Without it,
 * nested elements are walked in the V1 layout, and every element that is not a parameter becomes a
 * branch. With it, V2 encryption definitions are read first, then parameters and named group
 * elements are parsed, and finally the V2 parser resolves dependencies and enumerations.
 */
package com.ralvenex.pdmgui.model.parameters;

import com.ralvenex.pdmgui.model.parameters.v1.ParameterParserV1;
import com.ralvenex.pdmgui.model.parameters.v2.Certificate;
import com.ralvenex.pdmgui.model.parameters.v2.ParameterParserV2;
import com.ralvenex.pdmgui.model.users.UserType;
import com.ralvenex.util.DomUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ParameterTreeBuilder
{
    private ParameterTreeBuilder()
    {
    }

    private static final String PARAMETER = "parameter";
    private static Logger logger = Logger.getLogger(ParameterTreeBuilder.class.getName());

    public static ParameterTreeBranch createParameterTree(Node parameterDefinitionDoc, UserType userLevel, Certificate[] certs)
    {
        XPathFactory xpFactory = XPathFactory.newInstance();
        XPath xpath = xpFactory.newXPath();

        String protocolVersion = "";
        try
        {
            // XPath returns an empty string when the attribute is absent, and that empty string
            // selects V1 below.
            protocolVersion = xpath.evaluate("parameter_def/@protocolVersion", parameterDefinitionDoc);
            if (protocolVersion.equals(""))
            {
                // For V1 the walk starts at parameter_def/parameters if it exists, otherwise at
                // the first child of the given node; V2 keeps the original node because its XPath
                // expressions begin at parameter_def.
                Node tree = (Node) xpath.evaluate("parameter_def/parameters", parameterDefinitionDoc, XPathConstants.NODE);
                if (tree != null)
                {
                    parameterDefinitionDoc = tree;
                }
                else
                {
                    parameterDefinitionDoc = parameterDefinitionDoc.getFirstChild();
                }
            }
        }
        catch (XPathExpressionException e)
        {
            // No protocol version, so just drop into V1 parsing
        }

        // The root branch takes the name of the node parsing starts from, after the V1 rebasing
        // above; it is "parameters" when that element was found.
        ParameterTreeBranch parameterTree = new ParameterTreeBranch(parameterDefinitionDoc.getNodeName());
        if (protocolVersion.equals(""))
        {
            createV1ParameterTree(parameterDefinitionDoc, parameterTree, userLevel);
        }
        else
        {
            createV2ParameterTree(parameterDefinitionDoc, parameterTree, userLevel, certs);
        }

        logger.info("Finished parsing parameter definition tree");
        return parameterTree;
    }

    private static void createV1ParameterTree(Node node, ParameterTreeBranch parent, UserType userLevel)
    {
        // V1 trees are parsed in a recursive descent manner: every non-parameter element becomes a branch.
        NodeList nodes = node.getChildNodes();
        ParameterParserV1 parser = new ParameterParserV1();

        for (int i = 0; i < nodes.getLength(); i++)
        {
            Node n = nodes.item(i);
            // Text, comment and other non-element nodes are skipped.
            if (n.getNodeType() == Node.ELEMENT_NODE)
            {
                if (PARAMETER.equals(n.getNodeName()))
                {
                    Parameter p = parser.parseXml(n, userLevel);
                    // Elements for which the parser returns null are left out of the tree.
                    if (p != null)
                    {
                        parent.addParameter(p);
                    }
                }
                else
                {
                    ParameterTreeBranch branch = new ParameterTreeBranch(n.getNodeName());
                    parent.addBranch(branch);

                    // Recursion depth follows element nesting, and each level creates its own
                    // ParameterParserV1.
                    createV1ParameterTree(n, branch, userLevel);
                }
            }
        }
        return;
    }        

    private static void createV2ParameterTree(Node node, ParameterTreeBranch parent, UserType userType, Certificate[] certs)
    {
        XPathFactory xpFactory = XPathFactory.newInstance();
        XPath xpath = xpFactory.newXPath();

        EncryptionDefinitions encryptionDefinitions = new EncryptionDefinitions();

        try
        {
            // Each encryption element supplies an id attribute plus method and key children; they
            // are collected before the parser is created, so it has them when parameters are
            // parsed.
            NodeList nodeList = (NodeList) xpath.evaluate("parameter_def/encryptionDefinitions/encryption", node, XPathConstants.NODESET);
            for (int i = 0; i < nodeList.getLength(); i++)
            {
                String id = xpath.evaluate("@id", nodeList.item(i));
                String encryptionString = xpath.evaluate("method", nodeList.item(i));
                String keystring = xpath.evaluate("key", nodeList.item(i));

                // valueOf needs the method text to match an EncryptionType constant name exactly,
                // including case; any other text throws IllegalArgumentException, which is not
                // caught here.
                EncryptionType encryptionType = EncryptionType.valueOf(encryptionString);
                encryptionDefinitions.putEncryptionDefinition(id, new EncryptionDefinition(encryptionType, keystring));
            }
        }
        catch (XPathExpressionException e)
        {
            logger.log(Level.SEVERE, "Unable to parse XML", e);
        }

        ParameterParserV2 parser = new ParameterParserV2(certs);
        parser.setEncryptionDefinitions(encryptionDefinitions);

        try
        {
            // If the parameters element is missing or the expression fails, the tree stays empty,
            // but the dependency and enumeration passes below still run.
            Node parametersNode = (Node) xpath.evaluate("parameter_def/parameters", node, XPathConstants.NODE);
            if (parametersNode != null)
            {
                logger.finest("Parsing parameters");
                createParameters(parametersNode, parser, parent, userType);
                logger.finest("Parameter parse complete");
            }
        }
        catch (XPathExpressionException e)
        {
        }

        // These passes run once, after every parameter in every group has gone through the same
        // parser.
        parser.setAllDependencies();
        parser.setAllEnumerations();
    }

    private static void createParameters(Node node, ParameterParserV2 parser, ParameterTreeBranch parent, UserType userType)
    {

        // Within one branch, all parameter children are added before any group sub-branches,
        // whatever their order in the document.
        Node[] parameters = DomUtils.getChildElementsByName(node, PARAMETER);
        for (Node p : parameters)
        {
            Parameter param = parser.parseParameterXml(p, userType);
            if (param != null)
            {
                parent.addParameter(param);
            }
        }

        Node[] groups = DomUtils.getChildElementsByName(node, "group");
        for (Node group : groups)
        {
            // Each group becomes a branch named by its name attribute and is filled recursively
            // with the same parser.
            String groupName = DomUtils.getAttribute(group, "name");
            ParameterTreeBranch branch = new ParameterTreeBranch(groupName);
            parent.addBranch(branch);
            createParameters(group, parser, branch, userType);
        }
    }
}
