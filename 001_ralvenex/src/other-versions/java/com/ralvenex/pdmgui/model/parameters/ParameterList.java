/*
 * Models a bounded list of parameter sets in which one template entry is copied for each new
 * entry. Entries are kept in an ArrayList, and deleted ones stay there flagged as removed. Lookups
 * by a symbolic name of the form "prefix|index" are resolved against the entries not removed. When
 * no entry holds the name, a new entry is appended with the index parsed from the suffix. The
 * template must be set through setListParameterSet before lookups or entry creation, because both
 * read it. The tree view, the changed-value map and the removed-name set are each filtered on the
 * entries' removed flag.
 */
package com.ralvenex.pdmgui.model.parameters;

import com.ralvenex.pdmgui.model.NaturalComparator;
import com.ralvenex.pdmgui.model.Pair;
import com.ralvenex.pdmgui.model.parameters.v2.ParameterDependency;
import com.ralvenex.pdmgui.model.parameters.v2.ParameterV2;
import com.ralvenex.util.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Container for a PDM template list.
 *
 */

public class ParameterList extends ParameterTreeBranch {
    private static final long serialVersionUID = 128459433L;

    private int maxListItems;
    private String id;
    private String name;
    private String uniqueId;
    private String uniqueIdRequirement;
    /**
     * Template entry: each new entry is built from it, and the prefix before '|' in a lookup must
     * name one of its parameters.
     */
    private ParameterListItem parameterSet = null;
    /**
     * Also holds removed entries, so readers filter on isRemoved; capacity checks count only
     * entries not removed.
     */
    private ArrayList<ParameterListItem> listItems = new ArrayList<>();

    /**
     * Construct an empty PDM template list.
     * @param id the list id
     * @param name the list name
     * @param maxListItems max number of items in the list
     * @param uniqueId symbolic name of the parameter identifying a list item
     * @param uniqueIdReq uniqueness requirement of the identifying parameter
     */

    public ParameterList(final String id, final String name, final int maxListItems, final String uniqueId, final String uniqueIdReq) {
        super(name);
        this.id = id;
        this.name = name;
        this.maxListItems = maxListItems;
        this.uniqueId = uniqueId;
        this.uniqueIdRequirement = uniqueIdReq;
    }

    /**
     * Merges the changed values of entries not removed; for a duplicate symbolic name the value
     * from the entry later in the list wins, because putAll overwrites.
     */
    @Override
    protected Map<String, String> getChangedParametersRecursive() {

        final Map<String,String> resultMap = new HashMap<>();

        for (ParameterListItem paramListItem: listItems){
            if (!paramListItem.isRemoved()){
                resultMap.putAll(paramListItem.getChangedParametersRecursive());
            }
        }

        return resultMap;
    }

    /**
     * Only removed entries contribute, which gives the names of parameters deleted together with
     * their entry.
     */
    @Override
    protected Set<String> getRemovedParametersRecursive() {

        final Set<String> resultSet = new HashSet<>();

        for (ParameterListItem paramListItem: listItems){
            if (paramListItem.isRemoved()){
                resultSet.addAll(paramListItem.getRemovedParametersRecursive());
            }
        }

        return resultSet;
    }

    /**
     * The template is updated too, so that entries copied from it later also copy its
     * manual-enumeration flag.
     */
    @Override
    public void setUseManualEnumerationParameters(){

        if (parameterSet != null){
            parameterSet.setUseManualEnumerationParameters();
        }

        for (ParameterTreeBranch branch: listItems){
            branch.setUseManualEnumerationParameters();
        }

        for (Parameter param: getParameters()){
            param.setUseManualEnumeration();
        }
    }

    /**
     * The template is updated too, so that entries copied from it later also copy its flag.
     */
    @Override
    public void setNoParametersTemplateEdit(boolean noParameters){
        if (parameterSet != null){
        	parameterSet.setNoParametersTemplateEdit(noParameters);
        }

        for (ParameterTreeBranch branch: listItems){
        	branch.setNoParametersTemplateEdit(noParameters);
        }

        for (Parameter param: getParameters()){
        	param.setNoParametersTemplateEdit(noParameters);
        }
    }

    @Override
    public ParameterTreeBranch[] getVisibleBranches() {
        return getBranches();
    }

    /**
     * Entries not removed are paired with their toString label and sorted with the comparator from
     * NaturalComparator, so the order follows labels rather than insertion; removed entries never
     * appear in the tree.
     */
    @Override
    public ParameterTreeBranch[] getBranches() {

        List<Pair<String,ParameterTreeBranch>> listItemPairs = new ArrayList<>();

        for (ParameterListItem listParameter : listItems){
            if (!listParameter.isRemoved()){
                listItemPairs.add(new Pair<>(listParameter.toString(), listParameter));
            }
        }

        Collections.sort(listItemPairs, new Comparator<Pair<String,ParameterTreeBranch>> (){

            private Comparator<String> comparator = NaturalComparator.getNaturalComparator();
            @Override
            public int compare(Pair<String, ParameterTreeBranch> p1, Pair<String, ParameterTreeBranch> p2) {
                return comparator.compare(p1.first(), p2.first());
            }

        });

        ArrayList<ParameterTreeBranch> listItemsTemp = new ArrayList<>();
        for (Pair<String,ParameterTreeBranch> listParameter : listItemPairs){
            listItemsTemp.add(listParameter.second());
        }

        return listItemsTemp.toArray(new ParameterTreeBranch[listItemsTemp.size()]);
    }

    @Override
    protected  Parameter find(String symbolicNameMatch) {
        return findOrAddToList(symbolicNameMatch);
    }

    /**
     * Only names with '|' after at least one character are searched; nested branches are tried
     * before the item's own parameters, and the first exact symbolic-name match is returned.
     */
    private static Parameter find(String symbolicNameMatch, ParameterListItem listParameter) {

        if (symbolicNameMatch.indexOf('|') > 0){
            for (ParameterTreeBranch branch : listParameter.getBranches()){
                Parameter parameter = branch.find(symbolicNameMatch);
                if (parameter != null){
                    return parameter;
                }
            }
            for (Parameter parameter : listParameter.getParameters()){
                if (parameter.getSymbolicName().equals(symbolicNameMatch)){
                    return parameter;
                }
            }
        }
        return null;
    }

    /**
     * Example: for "pos|12", "pos" must be found in the template or null is returned. Each live
     * entry is then searched for "pos|12". If no entry holds it, an entry with index 12 is
     * appended and marked not new, so it reports only modified values.
     */
    private Parameter findOrAddToList(String symbolicNameMatch) {

        int pos = symbolicNameMatch.indexOf('|');
        if (pos < 0){
            return null;
        }

        String parameterSetName = symbolicNameMatch.substring(0, pos);
        Parameter listParameter = parameterSet.find(parameterSetName);
        if (listParameter == null){
            return null;
        }

        for (ParameterListItem paramListItem : listItems){
            if (!paramListItem.isRemoved()){
                listParameter = find(symbolicNameMatch, paramListItem);
                if (listParameter != null){
                    return listParameter;
                }
            }
        }

        long newIndex = Tools.decimalStringToUnsignedLong(symbolicNameMatch.substring(pos+1));
        ParameterListItem paramListItem = addEmptyListItemWithIndex(newIndex);
        paramListItem.setNewItem(false);

        listParameter = find(symbolicNameMatch, paramListItem);
        if (listParameter != null){
            return listParameter;
        }

        return null;
    }

    /**
     * Returns null when the entries not removed already reach maxListItems.
     */
    public ParameterListItem addEmptyListItem() {

        if (getNotRemovedListItems().length >= maxListItems){
            return null;
        }

        long maxIndex = 0;
        for (ParameterListItem paramListItem : listItems){
            maxIndex = Math.max(maxIndex, paramListItem.getListIndex());
        }
        // The largest index is rounded up to even and then incremented, so the new index is odd
        // and above every existing one, removed entries included: max 0 gives 1, max 4 gives 5,
        // max 5 gives 7.
        long newIndex = maxIndex + (maxIndex % 2L) + 1L;
        return addEmptyListItemWithIndex(newIndex);
    }

    /**
     * After copying the template, each dependency of the copy's parameters is rebound to the
     * copy's parameter with the same symbolic name, so dependencies resolve within the new entry.
     */
    private ParameterListItem addEmptyListItemWithIndex(long newIndex) {
        ParameterListItem emptyListParameterSet = new ParameterListItem(this.parameterSet);

        HashSet<ParameterV2> allParameters = new HashSet<>();
        getAllParametersInTree(emptyListParameterSet, allParameters);

        for (ParameterV2 param : allParameters){
            HashSet<ParameterDependency> deps = param.getDependencies();
            if (deps != null && !deps.isEmpty()){
                for (ParameterDependency dep : deps){
                    for (ParameterV2 param2 : allParameters){
                        if (param2.getSymbolicName().equals(dep.getSymbolicName())){
                            dep.setDependantUpon(param2);
                        }
                    }
                }
            }
        }

        // The index is set before adding so that every parameter in the entry carries it.
        emptyListParameterSet.setListIndex(newIndex);
        addListItem(emptyListParameterSet);
        return emptyListParameterSet;
    }

    /**
     * Returns false when another live entry's unique-ID parameter already holds uniqueValue,
     * ignoring case only under the "caseInsensitive" requirement. An index that no entry has yet
     * is checked as a new value.
     */
    public boolean isValueUnique(String uniqueValue, long newIndex) {
        // An already existing (not new) item is always accepted without checking
        boolean newValue = true;

        for (ParameterListItem param : listItems){
            if (param.getListIndex() == newIndex){
                newValue = param.isNewItem();
                break;
            }
        }

        if (newValue){
            for (ParameterListItem param : listItems){
                if (!param.isRemoved() && param.getListIndex() != newIndex){
                    Parameter parameter = findWithoutIndex(uniqueId, param);
                    if (parameter != null){
                        if (uniqueIdRequirement.equals("caseInsensitive")){
                            if (parameter.getDataValue().equalsIgnoreCase(uniqueValue)){
                                return false;
                            }
                        } else {
                            if (parameter.getDataValue().equals(uniqueValue)){
                                return false;
                            }
                        }
                    }
                }
            }
        }

        return true;
     }

    /**
     * Walks the branch and all nested branches; every parameter must be a ParameterV2, or the cast
     * throws ClassCastException.
     */
    private void getAllParametersInTree(ParameterTreeBranch branch, HashSet<ParameterV2> allParameters) {

        for (Parameter param : branch.getParameters()){
            allParameters.add((ParameterV2)param);
        }

        for (ParameterTreeBranch newBranch : branch.getBranches()){
            getAllParametersInTree(newBranch, allParameters);
        }
    }

    public void setListParameterSet(ParameterListItem listParameterSet) {
        this.parameterSet = listParameterSet;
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

    /**
     * Returns the position of the added entry, or -1 when the entries not removed already reach
     * maxListItems.
     */
    private int addListItem(ParameterListItem item) {

        if (getNotRemovedListItems().length >= maxListItems){
            return -1;
        }
        if (listItems.add(item)){
            return listItems.indexOf(item);
        }
        return -1;
    }

    /**
     * Replaces the entry at a list position without a capacity check; ArrayList.set throws
     * IndexOutOfBoundsException for a position outside the list.
     */
    public boolean setListItem(ParameterListItem item, int index) {

        listItems.set(index, item);
        return true;
    }

    public ParameterListItem[] getListItems() {
        return listItems.toArray(new ParameterListItem[listItems.size()]);
    }

    public ParameterListItem[] getNotRemovedListItems() {

        ArrayList<ParameterListItem> paramList = new ArrayList<>();
        for (ParameterListItem paramListItem : listItems){
            if (!paramListItem.isRemoved()){
                paramList.add(paramListItem);
            }
        }
        return paramList.toArray(new ParameterListItem[paramList.size()]);
    }

    public ParameterListItem getListParameterSet() {
        return parameterSet;
    }

    /**
     * Returns a new ParameterV2 constructed from the template's unique-ID parameter. It returns
     * null when no unique ID is set, when the parameter is absent, or when it is not a
     * ParameterV2.
     */
    public Parameter getUniqueParameter() {

        if (uniqueId != null && !uniqueId.isEmpty()){
            Parameter parameter = findWithoutIndex (uniqueId, parameterSet);
            if (parameter != null && parameter instanceof ParameterV2){
                return new ParameterV2((ParameterV2)parameter);
            }
        }
        return null;
    }
}
