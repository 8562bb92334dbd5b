/*
 * Holds the result of one definition file parse in final fields and hands the trees out as stored,
 * without copying. DefinitionFileParser creates it, and DefinitionCache files it under
 * getParameterDefinitionKey(), so a later entry with an equal key replaces it.
 */
package com.ralvenex.pdmgui.model.definitions;

import com.ralvenex.pdmgui.model.parameters.CertificateTreeBranch;
import com.ralvenex.pdmgui.model.parameters.ContactsTreeBranch;
import com.ralvenex.pdmgui.model.parameters.ParameterTreeBranch;

import java.io.Serializable;

/**
 * The parsed content of one definition file: its parameter, certificate and contact trees, keyed
 * by device type and parameter version.
 */
public class DefinitionFileData implements Serializable {

	private static final long serialVersionUID = 4871265409930247113L;

	/**
	 * The cache key is fixed at construction. It has to name the same device type and version the
	 * trees were built from, because DefinitionCache.updateCache stores the data under it.
	 */
	private final ParameterDefinitionKey key;
	private final ParameterTreeBranch parameterTree;
	private final CertificateTreeBranch certificateTree;
	private final ContactsTreeBranch contactTree;

	/**
	 * Package-private, so only code in the definitions package can create instances.
	 */
	DefinitionFileData(ParameterDefinitionKey key, ParameterTreeBranch parameterTree, CertificateTreeBranch certificateTree,
			ContactsTreeBranch contactTree) {
		this.key = key;
		this.parameterTree = parameterTree;
		this.certificateTree = certificateTree;
		this.contactTree = contactTree;
	}

	ParameterDefinitionKey getParameterDefinitionKey() {
		return key;
	}

	public ParameterTreeBranch getParameterTree() {
		return parameterTree;
	}

	public CertificateTreeBranch getCertificateTree() {
		return certificateTree;
	}

	public ContactsTreeBranch getContactTree() {
		return contactTree;
	}
}
