/*
 * Represents one entry of a parameter list: a parameter tree branch with a list index, a removed
 * flag, a new-item flag and an optional name of a parameter whose value labels the entry. Setting
 * the index or the removed flag also pushes that value down to every parameter in the subtree,
 * which keeps them in step with the item. Change collection reports every direct parameter of a
 * new item, but only the modified ones once the item is no longer new.
 */
package com.ralvenex.pdmgui.model.parameters;

import java.util.HashMap;
import java.util.Map;

public class ParameterListItem extends ParameterTreeBranch {
    private static final long serialVersionUID = -7458322552911702210L;
    private boolean removed = false;
    private int listIndex = 0;
    private String nameDependency = null;
    private boolean isNewItem = true;

    public ParameterListItem(ParameterListItem clone) {
        // Copies the branch content through the superclass and then the item's own flags, so a
        // copy of a removed or indexed item starts in the same state.
        super(clone);
        this.removed = clone.removed;
        this.listIndex = clone.listIndex;
        this.nameDependency = clone.nameDependency;
        this.isNewItem = clone.isNewItem;
    }

    public ParameterListItem(String name, String nameDependency) {
        super(name);
        this.nameDependency = nameDependency;
    }

    public ParameterListItem(String name, String nameDependency, int listIndex) {
        super(name);
        this.nameDependency = nameDependency;
        this.listIndex = listIndex;
    }

    public void setNewItem(boolean isNewItem) {
        this.isNewItem = isNewItem;
    }

    public boolean isNewItem() {
        return isNewItem;
    }

    @Override
    protected Map<String, String> getChangedParametersRecursive() {
        Map<String, String> result = new HashMap<>();
        ParameterTreeBranch[] listItemBranches = getBranches();
        for (ParameterTreeBranch listItemBranch : listItemBranches) {
            result.putAll(listItemBranch.getChangedParametersRecursive());
        }
        for (Parameter parameter : getParameters()) {
            // A new item with three untouched direct parameters yields three entries here, while a
            // not-new item with the same parameters yields none.
            if (isNewItem || parameter.isModified())
                result.put(parameter.getSymbolicName(), parameter.getDataValue());
        }
        return result;
    }

    public void setListIndex(int index) {
        listIndex = index;
        setListIndexRecursive(this, index);
    }

    private static void setListIndexRecursive(ParameterTreeBranch branch, int listIndex) {
        Parameter[] parameters = branch.getParameters();
        for (Parameter parameter : parameters) {
            parameter.setListIndex(listIndex);
        }
        ParameterTreeBranch[] branches = branch.getBranches();
        for (ParameterTreeBranch branch1 : branches) {
            setListIndexRecursive(branch1, listIndex);
        }
    }

    public int getListIndex() {
        return listIndex;
    }

    public void setRemoved(boolean removed) {
        this.removed = removed;
        setRemovedRecursive(this, removed);
    }

    private static void setRemovedRecursive(ParameterTreeBranch branch, boolean removed) {
        Parameter[] parameters = branch.getParameters();
        for (Parameter parameter : parameters) {
            parameter.setRemoved(removed);
        }
        ParameterTreeBranch[] branches = branch.getBranches();
        for (ParameterTreeBranch branch1 : branches) {
            setRemovedRecursive(branch1, removed);
        }
    }

    public boolean isRemoved() {
        return removed;
    }

    @Override
    public String toString() {
        // Labels the item with the display value of the direct parameter whose unindexed name
        // equals nameDependency; an empty value or no match falls back to the branch name with
        // underscores shown as spaces.
        if (nameDependency != null && !nameDependency.isEmpty()) {
            Parameter[] params = getParameters();
            for (Parameter param : params) {
                if (param.getSymbolicNameWithoutIndex().equals(nameDependency)) {
                    String displayValue = param.getDisplayValue();
                    if (!displayValue.isEmpty())
                        return displayValue;
                    break;
                }
            }
        }
        return name.replace("_", " ");
    }
}
