/*
 * Builds a tree of ParameterTreeBranch objects from a parameter-definition DOM node and picks the
 * format by whether parameter_def carries a protocolVersion attribute. With no attribute, the V1
 * walk turns every element named "parameter" into a Parameter through ParameterParserV1 and every
 * other element into a nested branch. With the attribute, the V2 walk first reads the encryption
 * definitions. It then builds parameters, groups and lists with a single ParameterParserV2. Only
 * after the whole tree exists does it register every list that has an id with that parser and
 * resolve dependencies and enumerations, so those final calls depend on the completed tree.
 */
package com.ralvenex.pdmgui.model.parameters;

import com.ralvenex.pdmgui.model.parameters.v1.ParameterParserV1;
import com.ralvenex.pdmgui.model.parameters.v2.Certificate;
import com.ralvenex.pdmgui.model.parameters.v2.ParameterParserV2;
import com.ralvenex.pdmgui.model.users.UserType;
import com.ralvenex.util.DomUtils;

import java.util.HashMap;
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
	private static final String PARAMETER = "parameter";
	
	private static Logger logger = Logger.getLogger(ParameterTreeBuilder.class.getName());

	//Not instantiable
	private ParameterTreeBuilder() {}
	
	public static ParameterTreeBranch createParameterTree(Node documentElement, UserType userType, Certificate[] certificates)
	{
		XPath xPath = XPathFactory.newInstance().newXPath();
		String protocolVersion = "";
		
		try
		{
			// A string-typed XPath result turns a missing attribute into "", which is why an empty
			// string selects the V1 path.
			protocolVersion = xPath.evaluate("parameter_def/@protocolVersion", documentElement);
			
			// Without a protocol version the V1 format is assumed
			if(protocolVersion.equals(""))
			{
				// V1 only: descend to parameter_def/parameters when it exists, otherwise to the
				// first child of the given node, whatever its node type.
				Node parametersNode = (Node) xPath.evaluate("parameter_def/parameters", documentElement, XPathConstants.NODE);
				//Use the parameters node if present, otherwise the first child.
				if(parametersNode != null)
				{
					documentElement = parametersNode;
				}
				else
				{
					documentElement = documentElement.getFirstChild();
				}
			}
		}
		catch(XPathExpressionException e)
		{
			//Do nothing.  Keep searching for parameters.
		}
		
		// If the XPath evaluation threw, protocolVersion is still "" and the node is unchanged, so
		// the V1 walk runs on the original element. On the V2 path the root branch is named after
		// the element that was passed in.
		ParameterTreeBranch parentBranch = new ParameterTreeBranch(documentElement.getNodeName());
		
		if(protocolVersion.equals(""))
		{
			createV1ParameterTree(documentElement, parentBranch, userType);
		}
		else
		{
			createV2ParameterTree(documentElement, parentBranch, userType, certificates);
		}

		logger.info("Finished parsing parameter definition tree");
		
		return parentBranch;
	}
	
	/**
	 * Depth-first recursion in document order. Text, comment and other non-element children are
	 * skipped, and parameters for which the parser returns null are dropped.
	 */
	private static void createV1ParameterTree(Node currentNode, ParameterTreeBranch currentBranch, UserType userType)
	{
		NodeList childList = currentNode.getChildNodes();
		ParameterParserV1 parser = new ParameterParserV1();

		// Parse each child element node
		for(int i = 0; i < childList.getLength(); ++i)
		{
			Node childNode = childList.item(i);

			if(childNode.getNodeType() == Node.ELEMENT_NODE)
			{
				// Is this a parameter or a branch?
				if(PARAMETER.equals(childNode.getNodeName()))
				{
					Parameter newParam = parser.parseXml(childNode, userType);
					if(newParam != null)
					{
						currentBranch.addParameter(newParam);
					}
				}
				else
				{
					// The branch is attached before its children are parsed, so it stays in the
					// tree even if it ends up empty.
					ParameterTreeBranch newBranch = new ParameterTreeBranch(childNode.getNodeName());
					currentBranch.addBranch(newBranch);

					createV1ParameterTree(childNode, newBranch, userType);
				}
			}
		}		
	}
	
	/**
	 * Paths here start with parameter_def because currentNode is the same document-level node that
	 * createParameterTree received.
	 */
	private static void createV2ParameterTree(Node currentNode, ParameterTreeBranch currentBranch, UserType userType, Certificate[] certificates)
	{
		
		//Create encryptionDefinitions. 
		XPath xPath = XPathFactory.newInstance().newXPath();
		EncryptionDefinitions encryptionDefinitions = new EncryptionDefinitions();
		try
		{
			NodeList encryptions = (NodeList) xPath.evaluate("parameter_def/encryptionDefinitions/encryption", currentNode, XPathConstants.NODESET);
			for(int i=0; i<encryptions.getLength(); i++)
			{
				String id = xPath.evaluate("@id", encryptions.item(i));
				String methodString = xPath.evaluate("method", encryptions.item(i));
				String encryptionClass = xPath.evaluate("key", encryptions.item(i));
				// An unknown method name makes valueOf throw IllegalArgumentException, which is
				// not caught here. An XPathExpressionException ends the loop but keeps the
				// definitions read so far.
				EncryptionType method = EncryptionType.valueOf(methodString);
				encryptionDefinitions.putEncryptionDefinition(id, new EncryptionDefinition(method, encryptionClass));
			}
		}
		catch (XPathExpressionException e)
		{
			logger.log(Level.SEVERE, "Unable to parse XML", e);
		}

		// The encryption definitions must be set before parseParameterXml runs in
		// createParameters, because parsing happens during the tree walk below.
		ParameterParserV2 parser = new ParameterParserV2(certificates);
		parser.setEncryptionDefinitions(encryptionDefinitions);

		//Recursively iterate through the branches.
		Node parameters;
		try
		{
			parameters = (Node) xPath.evaluate("parameter_def/parameters", currentNode, XPathConstants.NODE);
			if(parameters != null)
			{
				logger.finest("Parsing parameters");
				createParameters(parameters, parser, currentBranch, userType);
				logger.finest("Parameter parse complete");
			}
		}
		catch (XPathExpressionException e){}
				
		// Lists are collected only after the whole tree exists, so a dependency can refer to a
		// list declared anywhere in the document.
		HashMap<String,ParameterList> parameterLists = new HashMap<String,ParameterList>();
		getParameterLists(parameterLists, currentBranch);
		parser.setParameterLists(parameterLists);
		parser.setAllDependencies();
		parser.setAllEnumerations();
		
	}
	
	/**
	 * Handles a branch. All direct "parameter" children are parsed first, and only then are
	 * "group" and "list" children visited. A branch's own parameters therefore come before any
	 * sub-branch, however they interleave in the XML.
	 */
	private static void createParameters(Node currentNode, ParameterParserV2 parser, ParameterTreeBranch currentBranch, UserType userType)
	{
		
		//Parse all parameters.
		Node[] parameterNodes = DomUtils.getChildElementsByName(currentNode, "parameter");
		for(Node parameter : parameterNodes)
		{
			Parameter newParam = parser.parseParameterXml(parameter, userType);
			if(newParam != null)
			{
				currentBranch.addParameter(newParam);
			}
		}
				
		//Iterate through branches
		NodeList childList = currentNode.getChildNodes();
		for(int i = 0; i < childList.getLength(); ++i)
		{
			Node childNode = childList.item(i);
			// Only "group" and "list" children are turned into branches or lists.
			if("group".equals(childNode.getNodeName()))
			{
				String title = DomUtils.getAttribute(childNode, "name");
				String uiHint = DomUtils.getAttribute(childNode, "access");
				ParameterTreeBranch newBranch = new ParameterTreeBranch(title);
				// For groups only HIDDEN has an effect. A READ access value is ignored here,
				// unlike for lists below.
				ParameterRights rights = ParameterRights.getRights(uiHint);
				if(rights == ParameterRights.HIDDEN)
				{
					newBranch.setVisible(false);
				}
				currentBranch.addBranch(newBranch);
				createParameters(childNode, parser, newBranch, userType);
			}
			else if ("list".equals(childNode.getNodeName()))
			{
				String id = DomUtils.getAttribute(childNode, "id");
				String title = DomUtils.getAttribute(childNode, "name");
				String listLengthString = DomUtils.getAttribute(childNode, "maxItems");
				String uiHint = DomUtils.getAttribute(childNode, "access");
				// A maxItems value that is not a decimal int throws NumberFormatException, and
				// that exception propagates out of createParameterTree.
				ParameterList newList = new ParameterList(id, title, Integer.parseInt(listLengthString));
				ParameterRights rights = ParameterRights.getRights(uiHint);
				if(rights == ParameterRights.HIDDEN)
				{
					newList.setVisible(false);
				}
				else if(rights == ParameterRights.READ)
				{
					newList.setReadOnly(true);
				}
				currentBranch.addParameterList(newList);
				createParameters(childNode, parser, newList, userType);
			}
		}
	}
	
	/**
	 * Handles a list. It builds one ParameterListItem from the list's direct "parameter" and
	 * "group" children, and any other child, such as a nested list, is not read. The item is
	 * handed to the list once, at the end, after it is complete.
	 */
	private static void createParameters(Node currentNode, ParameterParserV2 parser, ParameterList currentList, UserType userType)
	{
		String itemName = DomUtils.getAttribute(currentNode, "itemName");
		String itemNameDependency = DomUtils.getAttribute(currentNode, "itemNameDependency");
		ParameterListItem parameterListItem = new ParameterListItem(itemName, itemNameDependency);
		
		//Parse all parameters.
		Node[] parameterNodes = DomUtils.getChildElementsByName(currentNode, "parameter");
		for(Node parameter : parameterNodes)
		{
			Parameter newParam = parser.parseParameterXml(parameter, userType);
			if(newParam != null)
			{
				parameterListItem.addParameter(newParam);
			}
		}
				
		//Iterate through branches
		parameterNodes = DomUtils.getChildElementsByName(currentNode, "group");
		for(Node childNode : parameterNodes)
		{
			String title = DomUtils.getAttribute(childNode, "name");
			String uiHint = DomUtils.getAttribute(childNode, "access");
			ParameterTreeBranch newBranch = new ParameterTreeBranch(title);
			ParameterRights rights = ParameterRights.getRights(uiHint);
			if(rights == ParameterRights.HIDDEN)
			{
				newBranch.setVisible(false);
			}
			parameterListItem.addBranch(newBranch);
			createParameters(childNode, parser, newBranch, userType);
		}
		currentList.setListParameterSet(parameterListItem);
	}
	
	/**
	 * Walks only the branches returned by getBranches, collecting lists whose id is non-empty. If
	 * two lists share an id, the one visited later replaces the earlier one in the map.
	 */
	private static void getParameterLists(HashMap<String, ParameterList> parameterLists, ParameterTreeBranch currentBranch)
	{
		
		for(ParameterList list : currentBranch.getParameterLists())
		{
			if(!list.getId().isEmpty())
			{
				parameterLists.put(list.getId(), list);
			}
		}
		
		ParameterTreeBranch[] branches = currentBranch.getBranches();
		for(int i=0; i<branches.length; i++)
		{
			getParameterLists(parameterLists, branches[i]);
		}
	}
	
}
