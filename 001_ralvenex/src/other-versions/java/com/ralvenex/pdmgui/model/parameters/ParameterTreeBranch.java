/*
 * Holds a tree of named branches whose leaves are Parameter objects, and answers whole-tree
 * questions by recursion. The whole-tree operations run as recursive helpers that start at a given
 * branch, visit every sub-branch depth first and then that branch's own leaves. Queries collect
 * changed or selected values into maps keyed by symbolic name, or test for invalid, modified or
 * selected leaves. Commands set start values, selection or read-only state, or prune leaves that
 * are not included in templates.
 */
package com.ralvenex.pdmgui.model.parameters;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Stores parameter definitions as an organised tree structure which contains
 * other groups of parameters or parameter definitions
 */
public class ParameterTreeBranch implements Serializable {

    private static final long serialVersionUID = 5991621734759607312L;

    private ArrayList<ParameterTreeBranch> branches = new ArrayList<ParameterTreeBranch>();

    private ArrayList<Parameter> leaves = new ArrayList<Parameter>();

    private String name = null;

    public ParameterTreeBranch(String name) {
        this.name = name;
    }

    /**
     * Returns the added branch so that a caller can keep adding to it.
     */
    public ParameterTreeBranch addBranch(ParameterTreeBranch branch) {
        branches.add(branch);
        return branch;
    }

    public void addParameter(Parameter parameter) {
        leaves.add(parameter);
    }

    /**
     * Both getters return new arrays, so the recursive helpers below iterate a snapshot of each
     * list.
     */
    public ParameterTreeBranch[] getBranches() {
        return branches.toArray(new ParameterTreeBranch[branches.size()]);
    }

    public Parameter[] getParameters() {
        return leaves.toArray(new Parameter[leaves.size()]);
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name.replace("_", " ");
    }

    public Map<String, String> getChangedParameters() {
        return getChangedParameters(this);
    }

    public boolean hasInvalidParameters() {
        return hasInvalidParameters(this);
    }

    public boolean hasModifiedParameters() {
        return hasModifiedParameters(this);
    }

    private Parameter find(String symbolicName) {
        return find(symbolicName, this);
    }

    public void setAllParametersAsSelected(boolean selected) {
        setAllParametersAsSelected(selected, this);
    }

    public void setNonDefaultParametersAsSelected() {
        setNonDefaultParametersAsSelected(this);
    }

    public boolean isAllParametersSelected() {
        return isAllParametersSelected(this);
    }

    public boolean isOnlyNonDefaultParametersSelected() {
        return isOnlyNonDefaultParametersSelected(this);
    }

    public boolean isNoParametersSelected() {
        return isNoParametersSelected(this);
    }

    public Map<String, String> getSelectedParameters() {
        return getSelectedParameters(this);
    }

    public String getPath(Parameter p) {
        StringBuilder path = getPath(p, this);

        return path.toString();
    }

    public void removeNonTemplateParameters() {
        removeNonTemplateParameters(this);
    }
    
    public void setReadOnly() {
        setReadOnly(this);
    }
    
    /**
     * Sub-branch results are merged first and this branch's leaves are put after them. If names
     * repeat, a leaf nearer the given branch overwrites a deeper one, and a later sibling
     * overwrites an earlier one.
     */
    private static Map<String, String> getChangedParameters(ParameterTreeBranch tree) {
        Map<String, String> modifiedParameters = new HashMap<String, String>();

        ParameterTreeBranch[] forest = tree.getBranches();
        for (ParameterTreeBranch t : forest) {
            modifiedParameters.putAll(getChangedParameters(t));
        }
        Parameter[] leaves = tree.getParameters();
        for (Parameter p : leaves) {
            if (p.isModified()) {
                modifiedParameters.put(p.getSymbolicName(), p.getDataValue());
            }
        }
        return modifiedParameters;
    }

    /**
     * Stops at the first leaf whose isValid is false, checking sub-branches before its own leaves;
     * an empty tree returns false.
     */
    private static boolean hasInvalidParameters(ParameterTreeBranch tree) {
        ParameterTreeBranch[] forest = tree.getBranches();
        for (ParameterTreeBranch t : forest) {
            if (hasInvalidParameters(t)) {
                return true;
            }
        }
        Parameter[] leaves = tree.getParameters();
        for (Parameter p : leaves) {
            if (!p.isValid()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the same depth-first short-circuit as hasInvalidParameters, but tests isModified.
     */
    public static boolean hasModifiedParameters(ParameterTreeBranch tree) {
        ParameterTreeBranch[] forest = tree.getBranches();
        for (ParameterTreeBranch t : forest) {
            if (hasModifiedParameters(t)) {
                return true;
            }
        }
        Parameter[] leaves = tree.getParameters();
        for (Parameter p : leaves) {
            if (p.isModified()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only parameters found by name and included in templates are changed; each gets the map value
     * as its start value and is then selected. Unknown names are ignored.
     */
    public void setSelectedParameters(Map<String, String> parameters) {
        for (String parameterName : parameters.keySet()) {
            Parameter parameter = find(parameterName);
            if (parameter != null && parameter.isIncludeInTemplate()) {
                parameter.setStartValue(parameters.get(parameterName));
                parameter.setSelected(true);
            }
        }
    }

    /**
     * Unlike setSelectedParameters, every found parameter gets its start value whatever its
     * template flag, and selection is left alone.
     */
    public void setParameterValues(Map<String, String> parameters) {
        for (String parameterName : parameters.keySet()) {
            Parameter parameter = find(parameterName);
            if (parameter != null) {
                parameter.setStartValue(parameters.get(parameterName));
            }
        }
    }

    /**
     * The first match wins, with sub-branches searched depth first before this branch's leaves, so
     * a deeper duplicate name shadows one stored directly here.
     */
    private static Parameter find(String parameterName, ParameterTreeBranch tree) {
        ParameterTreeBranch[] forest = tree.getBranches();
        for (ParameterTreeBranch t : forest) {
            Parameter p = find(parameterName, t);
            if (p != null) {
                return p;
            }
        }
        Parameter[] leaves = tree.getParameters();
        for (Parameter p : leaves) {
            if (p.getSymbolicName().equals(parameterName)) {
                return p;
            }
        }
        return null;
    }

    public static void setAllParametersAsSelected(boolean selected, ParameterTreeBranch tree) {
        ParameterTreeBranch[] forest = tree.getBranches();
        for (ParameterTreeBranch t : forest) {
            setAllParametersAsSelected(selected, t);
        }
        Parameter[] leaves = tree.getParameters();
        for (Parameter p : leaves) {
            // Non-editable leaves keep their current selection. Editable ones are selected only
            // when asked to and when included in templates, so selected=true on an editable
            // non-template leaf deselects it.
            if (p.isEditable()) {
                p.setSelected(selected && p.isIncludeInTemplate());
            }
        }
    }

    public static void setNonDefaultParametersAsSelected(ParameterTreeBranch tree) {
        ParameterTreeBranch[] forest = tree.getBranches();
        for (ParameterTreeBranch t : forest) {
            setNonDefaultParametersAsSelected(t);
        }
        Parameter[] leaves = tree.getParameters();
        for (Parameter p : leaves) {
            // Every leaf is overwritten: it is selected exactly when editable and not at its
            // default, so a default-valued or non-editable leaf is deselected.
            p.setSelected(p.isEditable() && !p.isDefault());
        }
    }

    private static boolean isAllParametersSelected(ParameterTreeBranch tree) {
        ParameterTreeBranch[] forest = tree.getBranches();
        for (ParameterTreeBranch t : forest) {
            if (!isAllParametersSelected(t)) {
                return false;
            }
        }
        Parameter[] leaves = tree.getParameters();
        for (Parameter p : leaves) {
            // Leaves excluded from templates do not count, so an unselected non-template leaf
            // still allows true.
            if (!p.isSelected() && p.isIncludeInTemplate()) {
                return false;
            }
        }
        return true;
    }

    private static boolean isOnlyNonDefaultParametersSelected(ParameterTreeBranch tree) {
        ParameterTreeBranch[] forest = tree.getBranches();
        for (ParameterTreeBranch t : forest) {
            if (!isOnlyNonDefaultParametersSelected(t)) {
                return false;
            }
        }
        Parameter[] leaves = tree.getParameters();
        for (Parameter p : leaves) {
            // Fails when a leaf's selection differs from being non-default: a selected default
            // leaf, or an unselected non-default leaf, returns false.
            if ((p.isSelected() && p.isDefault()) || (!p.isSelected() && !p.isDefault())) {
                return false;
            }
        }
        return true;
    }

    private static boolean isNoParametersSelected(ParameterTreeBranch tree) {
        ParameterTreeBranch[] forest = tree.getBranches();
        for (ParameterTreeBranch t : forest) {
            if (!isNoParametersSelected(t)) {
                return false;
            }
        }
        Parameter[] leaves = tree.getParameters();
        for (Parameter p : leaves) {
            // Any selected leaf at any depth makes the answer false; an empty tree gives true.
            if (p.isSelected()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Uses the same merge order as getChangedParameters, but keys on isSelected and maps symbolic
     * name to data value.
     */
    private static Map<String, String> getSelectedParameters(ParameterTreeBranch tree) {
        Map<String, String> modifiedParameters = new HashMap<String, String>();
        ParameterTreeBranch[] forest = tree.getBranches();
        for (ParameterTreeBranch t : forest) {
            modifiedParameters.putAll(getSelectedParameters(t));
        }
        Parameter[] leaves = tree.getParameters();
        for (Parameter p : leaves) {
            if (p.isSelected()) {
                modifiedParameters.put(p.getSymbolicName(), p.getDataValue());
            }
        }
        return modifiedParameters;
    }

    private static void removeNonTemplateParameters(ParameterTreeBranch tree) {
        ParameterTreeBranch[] forest = tree.getBranches();
        for (ParameterTreeBranch t : forest) {
            removeNonTemplateParameters(t);
        }
        // The array is a copy, so removing from leaves inside the loop does not disturb the
        // iteration; remove drops the first element equal to p.
        Parameter[] leaves = tree.getParameters();
        for (Parameter p : leaves) {
            if (!p.isIncludeInTemplate()) {
                tree.leaves.remove(p);
            }
        }
    }
    
    private static void setReadOnly(ParameterTreeBranch tree) {
    	ParameterTreeBranch[] forest = tree.getBranches();
    	for (ParameterTreeBranch t : forest) {
    		setReadOnly(t);
    	}
    	Parameter[] leaves = tree.getParameters();
    	for (Parameter p : leaves) {
    		// Applied to every leaf at every depth.
    		p.setReadOnly();
    	}
    }
    
    /**
     * Each level starts with "/" and appends, for every sub-branch, its name, "/" and that
     * sub-branch's own path, then the display name of the leaf equal to p. Trace: a root with
     * sub-branch A holding p, shown as X, gives "/" + "A" + "/" + "/X" = "/A//X". Sub-branches
     * that do not hold p still add their names.
     */
    private static StringBuilder getPath(Parameter p, ParameterTreeBranch tree) {
        StringBuilder path = new StringBuilder();
        path.append("/");
        ParameterTreeBranch[] forest = tree.getBranches();
        for (ParameterTreeBranch t : forest) {
            path.append(t.getName());
            path.append("/");
            path.append(getPath(p, t));
        }
        Parameter[] leaves = tree.getParameters();
        for (Parameter parameter : leaves) {
            if (parameter.equals(p)) {
                path.append(parameter.getDisplayName());
            }
        }
        return path;
    }
}
