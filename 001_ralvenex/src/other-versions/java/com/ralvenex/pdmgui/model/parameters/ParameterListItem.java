/*
 * Represents one entry of a parameter list with added, removed and new-item flags, and the setters
 * push these down to every parameter in the entry's tree. The entry's index can follow the value
 * of its unique-ID parameter. getListIndex, getChangedParametersRecursive and
 * getSelectedParametersRecursive first hash that value and pass it to setListIndex, whose guard
 * decides whether the index changes. The label comes from a named parameter's display value, with
 * the entry name as fallback.
 */
package com.ralvenex.pdmgui.model.parameters;

import de.greenrobot.common.hash.Murmur3F;

import java.util.HashMap;
import java.util.Map;

/**
 * Container for a PDM template list parameter set.
 *
 */

public class ParameterListItem extends ParameterTreeBranch {
    private static final long serialVersionUID = -7458322552911702210L;
    private boolean added = false;
    private boolean removed = false;
    private long listIndex = 0;
    /**
     * Symbolic name of the parameter whose display value labels the entry in toString.
     */
    private String nameDependency = null;
    private String uniqueId = null;
    private boolean isNewItem = true;
    private boolean canUseManualEnumeration = false;
    private boolean noParameters = false;

    /**
     * Construct a PDM template list parameter set as a copy of another one.
     * @param parameterPattern the list parameter set to copy
     */

    public ParameterListItem(final ParameterListItem parameterPattern){
        // The added flag is not copied and stays false; setNewItem then reapplies the unique-ID
        // marking to this copy's parameters.
        super(parameterPattern);
        removed = parameterPattern.removed;
        listIndex = parameterPattern.listIndex;
        nameDependency = parameterPattern.nameDependency;
        uniqueId = parameterPattern.uniqueId;
        isNewItem = parameterPattern.isNewItem;
        canUseManualEnumeration = parameterPattern.canUseManualEnumeration;
        noParameters = parameterPattern.noParameters;
        setNewItem(isNewItem);
    }


    /**
     * Construct an empty PDM template list parameter.
     * @param name the list name
     */

    public ParameterListItem (final String name, final String dependency, String uniqueId) {
        super(name);
        nameDependency = dependency;
        this.uniqueId = uniqueId;
        setNewItem(true);
    }

    /**
     * The unique-ID parameter is marked as such when manual enumeration is allowed or the entry
     * already exists; only a new entry without manual enumeration clears the mark.
     */
    public void setNewItem(boolean newItem) {
        isNewItem = newItem;
        if (uniqueId != null && !uniqueId.isEmpty()){

            Parameter parameter = findWithoutIndex (uniqueId, this);
            if (parameter != null){
                if (canUseManualEnumeration){
                    parameter.setIsUniqueIdParameter(true);
                } else if (isNewItem){
                    parameter.setIsUniqueIdParameter(false);
                } else {
                    parameter.setIsUniqueIdParameter(true);
                }
            }
        }
    }

    public boolean isNewItem(){
        return isNewItem;
    }

    /**
     * Each character is fed to Murmur3F and the 64-bit value is returned, so equal texts give
     * equal indexes; the result can be negative.
     */
    private long calcMurmurHash(String text){
        Murmur3F hashGenerator = new Murmur3F();
        for (char c : text.toCharArray()){
            hashGenerator.update(c);
        }
        return hashGenerator.getValue();
    }

    @Override
    public void setUseManualEnumerationParameters(){
        // Kept so that later setNewItem calls mark the unique-ID parameter.
        canUseManualEnumeration = true;
        super.setUseManualEnumerationParameters();
    }

    @Override
    public void setNoParametersTemplateEdit(boolean noParam){
        noParameters = noParam;
        super.setNoParametersTemplateEdit(noParam);
    }



    @Override
    protected Map<String, String> getSelectedParametersRecursive(boolean markAsDirty){
        updateListIndexFromUniqueId();
        return super.getSelectedParametersRecursive(markAsDirty);
    }

    @Override
    protected Map<String, String> getChangedParametersRecursive() {

        // The index is refreshed from the unique-ID value first, so parameters carry it before
        // their values are read.
        updateListIndexFromUniqueId();

        final Map<String,String> resultMap = new HashMap<>();
        for (ParameterTreeBranch paramBranch : getBranches()){
            resultMap.putAll(paramBranch.getChangedParametersRecursive());
        }

        for (Parameter param : getParameters()){
            // A new entry reports all its own parameters, an existing one only those modified.
            if (isNewItem || param.isModified()){
                resultMap.put(param.getSymbolicName(), param.getDataValue());
            }
        }
        return resultMap;
    }

    public void setListIndex(long listIndex) {

        // An index is taken only when the current one is 0, or both current and new are positive,
        // and the value differs. From 0 any nonzero index is taken, and 5 to 7 is taken. 5 to -3
        // is refused, and a negative current index, such as a hash with its top bit set, is never
        // replaced.
        if (!(this.listIndex == 0 || (this.listIndex > 0 && listIndex > 0)) || this.listIndex == listIndex){
            return;
        }

        this.listIndex = listIndex;
        setListIndexRecursive(this, listIndex);
    }

    private static void setListIndexRecursive(ParameterTreeBranch branch, long listIndex){

        for (Parameter param : branch.getParameters()){
            param.setListIndex(listIndex);
        }
        for (ParameterTreeBranch newBranch : branch.getBranches()){
            setListIndexRecursive(newBranch, listIndex);
        }
    }

    public long getListIndex() {
        updateListIndexFromUniqueId();
        return listIndex;
    }

    public void setAdded (boolean added) {
        this.added = added;
        setAddedRecursive(this, added);
    }

    public void setRemoved (boolean removed) {
        this.removed = removed;
        setRemovedRecursive(this, removed);
    }
    
    /**
     * Hashes the unique-ID parameter's data value into the index; the setListIndex guard may
     * reject it.
     */
    private void updateListIndexFromUniqueId(){
        
        if (uniqueId != null && !uniqueId.isEmpty()){
            Parameter param = ParameterListItem.findWithoutIndex (uniqueId, this);
            if (param != null){
                setListIndex(calcMurmurHash(param.getDataValue()));
            }
        }
    }

    private static void setAddedRecursive(ParameterTreeBranch branch, boolean added){

        for (Parameter param : branch.getParameters()){
            param.setAdded(added);
        }
        for (ParameterTreeBranch newBranch : branch.getBranches()){
            setAddedRecursive(newBranch, added);
        }
    }

    private static void setRemovedRecursive(ParameterTreeBranch branch, boolean removed){

        for (Parameter param : branch.getParameters()){
            param.setRemoved(removed);
        }
        for (ParameterTreeBranch newBranch : branch.getBranches()){
            setRemovedRecursive(newBranch, removed);
        }
    }

    public boolean isAdded() {
        return added;
    }

    public boolean isRemoved() {
        return removed;
    }

    /**
     * Uses the named parameter's display value when it is present and non-empty, otherwise the
     * entry name with underscores shown as spaces.
     */
    @Override
    public String toString(){
        if (nameDependency != null && !nameDependency.isEmpty()){
            Parameter param = findWithoutIndex (nameDependency, this);
            if (param != null ){
                String nameDependencyValue = param.getDisplayValue();
                if (!nameDependencyValue.isEmpty()){
                    return nameDependencyValue;
                }
            }
        }
        return name.replace("_", " ");
    }

}
