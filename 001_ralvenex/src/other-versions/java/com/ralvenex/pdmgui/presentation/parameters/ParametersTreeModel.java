/*
 * Exposes a ParameterTreeBranch hierarchy to JTree, reading each node's children directly from
 * getBranches. A node is a leaf exactly when it has no sub-branches; parameters inside a branch
 * are not tree nodes. The listener methods keep nothing and no events are fired, so the view picks
 * up a changed structure only when a new model is installed.
 */
package com.ralvenex.pdmgui.presentation.parameters;

import com.ralvenex.pdmgui.model.parameters.ParameterTreeBranch;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class ParametersTreeModel
	implements TreeModel
{
	private ParameterTreeBranch root;

	public ParametersTreeModel(ParameterTreeBranch root)
	{
		this.root = root;
	}

	@Override
	public void addTreeModelListener(TreeModelListener l)
	{
	}

	@Override
	public Object getChild(Object parent, int index)
	{
		ParameterTreeBranch parentInfo = (ParameterTreeBranch) parent;
		// An index outside the branch array throws ArrayIndexOutOfBoundsException.
		return parentInfo.getBranches()[index];
	}

	@Override
	public int getChildCount(Object parent)
	{
		ParameterTreeBranch parentInfo = (ParameterTreeBranch) parent;
		return parentInfo.getBranches().length;
	}

	@Override
	public int getIndexOfChild(Object parent, Object child)
	{
		ParameterTreeBranch parentInfo = (ParameterTreeBranch) parent;
		return find(child, parentInfo.getBranches());
	}

	/**
	 * Compares by identity and returns -1 when the item is not among the children.
	 */
	private int find(Object item, ParameterTreeBranch[] array)
	{
		for (int i = 0; i < array.length; i++)
		{
			if (array[i] == item)
				return i;
		}
		return -1;
	}

	@Override
	public Object getRoot()
	{
		return this.root;
	}

	@Override
	public boolean isLeaf(Object node)
	{
		ParameterTreeBranch nodeInfo = (ParameterTreeBranch) node;
		// A branch holding only parameters and no sub-branches is shown as a leaf.
		return (nodeInfo.getBranches().length == 0);
	}

	@Override
	public void removeTreeModelListener(TreeModelListener l)
	{
	}

	@Override
	public void valueForPathChanged(TreePath path, Object newValue)
	{
	}
}
