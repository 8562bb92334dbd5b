/*
 * Presents a ParameterTreeBranch hierarchy as a Swing tree that shows only each branch's visible
 * child branches, so hidden branches have no index, no count and no leaf effect. Edits through
 * valueForPathChanged are ignored, and listeners are not stored, so this model never sends change
 * events to a JTree.
 */
package com.ralvenex.pdmgui.presentation.parameters;

import com.ralvenex.pdmgui.model.parameters.ParameterTreeBranch;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Specialization of TreeModel for the definition
 */
public class ParametersTreeModel implements TreeModel {
    private ParameterTreeBranch root;
    
    /**
     * Constructor
     * 
     * @param root Root node
     */
    public ParametersTreeModel (ParameterTreeBranch root) {
        this.root = root;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getChild (Object parent,
                            int index) {
        // Indexes into the visible branches only, so child indices differ from positions among all
        // branches whenever some are hidden.
        return ((ParameterTreeBranch) parent).getVisibleBranches ()[index];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getChildCount (Object parent) {
        return ((ParameterTreeBranch) parent).getVisibleBranches ().length;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getIndexOfChild (Object parent,
                                Object child) {
        // Matches by reference identity and returns -1 when the child is not a visible branch of
        // the parent.
        return find (child, ((ParameterTreeBranch) parent).getVisibleBranches ());
    }

    private int find (Object object,
                      ParameterTreeBranch array[]) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == object) {
                return i;
            }
        }
        
        return -1;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Object getRoot () {
        return root;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isLeaf (Object node) {
        // A branch whose children are all hidden counts as a leaf.
        return ((ParameterTreeBranch) node).getVisibleBranches ().length == 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void valueForPathChanged (TreePath path,
                                     Object newValue) {
        
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addTreeModelListener (TreeModelListener listener) {
        
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeTreeModelListener (TreeModelListener listener) {
        
    }
}
