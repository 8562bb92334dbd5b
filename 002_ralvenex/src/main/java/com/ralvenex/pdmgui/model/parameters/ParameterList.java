/*
 * Models a repeatable list of parameter groups: one template item (the parameter set) plus the
 * items, each copied from the template and identified by a list index. No method here deletes an
 * item; removal is a flag, and the change, removal and branch views filter on it. Lookups by a
 * symbolic name of the form prefix|index search live items. When the prefix exists in the template
 * but no live item holds the name, the lookup creates an item with that index. setListParameterSet
 * must run before any lookup or item creation, because both read the template.
 */
package com.ralvenex.pdmgui.model.parameters;

import com.ralvenex.pdmgui.model.parameters.v2.ParameterDependency;
import com.ralvenex.pdmgui.model.parameters.v2.ParameterV2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class ParameterList extends ParameterTreeBranch {
    private static final long serialVersionUID = 128459433L;
    /**
     * Cap on items not flagged removed; removed items do not count toward it.
     */
    private int maxListItems;
    private String id;
    private String name;

    private ParameterListItem parameterSet = null;
    private ArrayList<ParameterListItem> listItems = new ArrayList<>();

    public ParameterList(String id, String name, int maxNoOfItems) {
        super(name);
        this.id = id;
        this.name = name;
        this.maxListItems = maxNoOfItems;
    }

    @Override
    protected Map<String, String> getChangedParametersRecursive() {
        // Live items are merged in list order, so when two share a symbolic name the later one's
        // value wins.
        Map<String, String> result = new HashMap<>();
        for (ParameterListItem item : listItems) {
            if (!item.isRemoved()) {
                result.putAll(item.getChangedParametersRecursive());
            }
        }
        return result;
    }

    @Override
    protected Set<String> getRemovedParametersRecursive() {
        Set<String> result = new HashSet<>();
        for (ParameterListItem item : listItems) {
            if (item.isRemoved()) {
                result.addAll(item.getRemovedParametersRecursive());
            }
        }
        return result;
    }

    @Override
    public ParameterTreeBranch[] getVisibleBranches() {
        return getBranches();
    }

    @Override
    public ParameterTreeBranch[] getBranches() {
        // The TreeMap keyed by list index orders items by ascending index whatever the insertion
        // order; two live items with the same index collapse to the later one.
        Map<Integer, ParameterListItem> listItemsSorted = new TreeMap<>();
        for (ParameterListItem item : listItems) {
            if (!item.isRemoved()) listItemsSorted.put(item.getListIndex(), item);
        }
        List<ParameterListItem> newList = new ArrayList<>();
        for (ParameterListItem item : listItemsSorted.values()) {
            newList.add(item);
        }
        return newList.toArray(new ParameterTreeBranch[newList.size()]);
    }

    @Override
    protected Parameter find(String symbolicName) {
        return findOrAddToList(symbolicName);
    }

    private static Parameter find(final String symbolicName, final ParameterListItem listItem) {
        // Returns null unless the name has a '|' after at least one character, so both |2 and abc
        // give null.
        if (symbolicName.indexOf('|') <= 0) return null;
        Parameter param;
        ParameterTreeBranch[] branches = listItem.getBranches();
        for (ParameterTreeBranch branch : branches) {
            if ((param = branch.find(symbolicName)) != null) {
                return param;
            }
        }
        Parameter[] parameters = listItem.getParameters();
        for (Parameter parameter : parameters) {
            if (parameter.getSymbolicName().equals(symbolicName)) {
                return parameter;
            }
        }
        return null;
    }

    private Parameter findOrAddToList(final String symbolicName) {
        int iEndIndex = symbolicName.indexOf('|');
        if (iEndIndex < 0) return null;
        // For name|3 the prefix name must exist in the template, otherwise the result is null;
        // then each live item is searched for the full name.
        String xTempSymbolicName = symbolicName.substring(0, iEndIndex);
        Parameter param;
        if ((param = parameterSet.find(xTempSymbolicName)) == null) return null;
        ParameterListItem item;
        for (ParameterListItem e : listItems) {
            item = e;
            if (!item.isRemoved() && (param = find(symbolicName, item)) != null)
                return param;
        }
        // Reached only when no live item has the name. The suffix must be a decimal integer or
        // parseInt throws NumberFormatException. For example, x|5 creates an item with index 5
        // that is marked not new, so its parameters are reported as changed only when modified.
        int index = Integer.parseInt(symbolicName.substring(iEndIndex + 1));
        item = addEmptyListItemWithIndex(index);
        item.setNewItem(false);
        if ((param = find(symbolicName, item)) != null) {
            return param;
        }
        return null;
    }

    public ParameterListItem addEmptyListItem() {
        ParameterListItem[] existingItems = getNotRemovedListItems();
        if (existingItems.length >= maxListItems) {
            return null;
        }
        //find the highest index of all existing items
        int maxIndex = 0;
        for (ParameterListItem item : listItems) {
            maxIndex = Math.max(maxIndex, item.getListIndex());
        }
        // Scans all items, removed ones included, and takes the next odd number above the highest
        // index: max 0 gives 1, max 1 gives 3 and max 4 gives 5.
        int index = maxIndex + (1 + (maxIndex % 2));
        return addEmptyListItemWithIndex(index);
    }

    private ParameterListItem addEmptyListItemWithIndex(int index) {
        // Built with the copy constructor from the template, so setListParameterSet must already
        // have run.
        ParameterListItem newItem = new ParameterListItem(parameterSet);
        HashSet<ParameterV2> newItemParameters = new HashSet<>();
        getAllParametersInTree(newItem, newItemParameters);
        // Rebinds each dependency to the parameter in the new item's tree that has the same
        // symbolic name; a dependency with no match keeps its previous target.
        for (ParameterV2 newItemParam : newItemParameters) {
            HashSet<ParameterDependency> deps = newItemParam.getDependencies();
            if (deps != null && !deps.isEmpty()) {
                for (ParameterDependency dep : deps) {
                    for (ParameterV2 newItemParamInner : newItemParameters) {
                        if (newItemParamInner.getSymbolicName().equals(dep.getSymbolicName())) {
                            dep.setDependantUpon(newItemParamInner);
                        }
                    }
                }
            }
        }
        // The index is set on the item and pushed to all its parameters before appending;
        // addListItem skips the append when the live count is already at maxListItems.
        newItem.setListIndex(index);
        addListItem(newItem);
        return newItem;
    }

    private void getAllParametersInTree(ParameterTreeBranch branch, HashSet<ParameterV2> parameters) {
        Parameter[] param = branch.getParameters();
        for (Parameter aParam : param) {
            // Every parameter in the tree must be a ParameterV2, or this cast throws
            // ClassCastException.
            parameters.add((ParameterV2) aParam);
        }
        ParameterTreeBranch[] branches = branch.getBranches();
        for (ParameterTreeBranch branch2 : branches) {
            getAllParametersInTree(branch2, parameters);
        }

    }

    public void setListParameterSet(final ParameterListItem listItem) {
        parameterSet = listItem;
    }

    public String getId() {
        return id;
    }

    public String getListName() {
        return name;
    }

    public int getMaxListItems() {
        return maxListItems;
    }

    private int addListItem(final ParameterListItem item) {
        ParameterListItem[] existingItems = getNotRemovedListItems();
        // Returns the item's position in the backing list, or -1 when the live count has reached
        // the cap.
        if (existingItems.length >= maxListItems) {
            return -1;
        }
        if (listItems.add(item)) {
            return listItems.indexOf(item);
        }
        return -1;
    }

    public boolean setListItem(final ParameterListItem item, final int index) {
        // Replaces by position in the backing list, not by list index; an out-of-range position
        // throws IndexOutOfBoundsException, and otherwise the method returns true.
        listItems.set(index, item);
        return true;
    }

    public ParameterListItem[] getListItems() {
        return listItems.toArray(new ParameterListItem[listItems.size()]);
    }

    public ParameterListItem[] getNotRemovedListItems() {
        List<ParameterListItem> notRemovedListItems = new ArrayList<>();
        for (ParameterListItem listItem : listItems) {
            if (!listItem.isRemoved()) {
                notRemovedListItems.add(listItem);
            }
        }
        return notRemovedListItems.toArray(new ParameterListItem[notRemovedListItems.size()]);
    }

    public ParameterListItem getListParameterSet() {
        return parameterSet;
    }
}
