/*
 * Holds one node of a named tree of parameters: each node keeps ordered child branches, which may
 * be ParameterList instances, and ordered parameter leaves. joinBranch merges another tree in by
 * name, and keeps new entries near the existing neighbours they followed in the incoming order.
 * Most queries and bulk updates walk depth-first from a public entry point through a private or
 * static helper, handling sub-branches before this node's own leaves. Parameters are found by
 * symbolic name, so that order decides which value wins when names repeat. export writes the tree
 * as nested group text, and the copy constructor makes an independent duplicate.
 */
package com.ralvenex.pdmgui.model.parameters;

import com.ralvenex.pdmgui.model.parameters.v2.ParameterV2;
import com.ralvenex.util.Tools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

public class ParameterTreeBranch implements Serializable
{

   private static final long serialVersionUID = -4333579509237701410L;
   /**
    * Child nodes in display order, ParameterList instances included, so every recursive walk also
    * enters parameter lists.
    */
   private ArrayList<ParameterTreeBranch> branches;
   /**
    * Parameters directly under this node, in display order; they are matched by symbolic name when
    * joining, finding and collecting.
    */
   private ArrayList<Parameter> leaves;
   protected String name = null;
   private boolean readOnly = false;
   private boolean isVisible = true;

   /**
    * Copy constructor. Child branches are copied recursively, and parameter lists, like all
    * leaves other than ParameterV2, go through Tools.deepCopy so that they stay lists. ParameterV2
    * leaves use their own copy constructor, so the copy shares no branch or leaf objects with
    * oldTree.
    */
   public ParameterTreeBranch(ParameterTreeBranch oldTree)
   {
      this.branches = new ArrayList<ParameterTreeBranch>();
      for (ParameterTreeBranch pb : oldTree.branches)
      {
         this.branches.add(pb instanceof ParameterList ? Tools.deepCopy(pb) : new ParameterTreeBranch(pb));
      }
      this.leaves = new ArrayList<Parameter>();
      for (Parameter p : oldTree.leaves)
      {
         if (p instanceof ParameterV2)
         {
            this.leaves.add(new ParameterV2((ParameterV2) p));
         }
         else
         {
            this.leaves.add(Tools.deepCopy(p));
         }
      }
      this.name = oldTree.name;
      this.readOnly = oldTree.readOnly;
      this.isVisible = oldTree.isVisible;
   }

   /**
    * A new node starts visible, not read-only and empty, with no check on the name.
    */
   public ParameterTreeBranch(String name)
   {
      this.branches = new ArrayList<ParameterTreeBranch>();
      this.leaves = new ArrayList<Parameter>();
      this.name = name;
   }

   /**
    * Branches are merged before parameters, and each list keeps its own ordering; the given
    * branch's children are moved into this tree, not copied.
    */
   public void joinBranch(ParameterTreeBranch branch)
   {
      joinBranches(branch.getBranches());
      joinParameters(branch.getParameters());
   }

   /**
    * Existing children get even slots 2, 4, 6 and so on, and unmatched new ones get odd slots, so
    * they sort between them. For existing [A,B,C] (2,4,6) and new [X,B,Y,W], X waits until B
    * matches and gets 3, then Y and W get 5, giving A,X,B,Y,W,C with B merged in.
    */
   private void joinBranches(ParameterTreeBranch[] newBranches)
   {
      Map<String, Integer> nameMap = new TreeMap<String, Integer>();

      int ix = 0;
      for (ParameterTreeBranch branch : this.branches)
      {
         // ix ends as twice the child count, so ix + 1 later sorts after every existing child. If
         // two existing children share a name, both take the later slot and end up adjacent.
         ix += 2;
         nameMap.put(branch.getName(), ix);
      }
      int maxIx = 0;
      ArrayList<ParameterTreeBranch> tmpList = new ArrayList<ParameterTreeBranch>();
      for (ParameterTreeBranch branch : newBranches)
      {
         // maxIx is the highest existing slot matched so far, so a match that comes out of order
         // does not pull pending names back.
         if (nameMap.containsKey(branch.getName()))
         {
            int tmpIx = nameMap.get(branch.getName());
            maxIx = tmpIx > maxIx ? tmpIx : maxIx;
            if (!tmpList.isEmpty())
            {
               for (ParameterTreeBranch pb : tmpList)
               {
                  // Unmatched names seen before this match go just before the furthest matched
                  // child.
                  nameMap.put(pb.getName(), maxIx - 1);
               }
               tmpList.clear();
            }
         }
         else
         {
            // Once some child has matched and nothing is pending, a new name goes straight after
            // that match. Otherwise it waits for the next match, even when maxIx is already set.
            if (tmpList.isEmpty() && maxIx > 0)
            {
               nameMap.put(branch.getName(), maxIx + 1);
            }
            else
            {
               tmpList.add(branch);
            }
         }
      }

      // Names still pending, including every new name when nothing matched or this node had no
      // children, go after all existing children in their incoming order.
      if (!tmpList.isEmpty())
      {
         for (ParameterTreeBranch pb : tmpList)
         {
            nameMap.put(pb.getName(), ix + 1);
         }
         tmpList.clear();
      }
      // The TreeMap sorts the slots in ascending order; each list keeps the order in which
      // children were added, so children that share a slot stay stable.
      Map<Integer, List<ParameterTreeBranch>> indexMap = new TreeMap<Integer, List<ParameterTreeBranch>>();
      for (ParameterTreeBranch branch : this.branches)
      {
         Integer index = nameMap.get(branch.getName());
         List<ParameterTreeBranch> list = indexMap.get(index);
         if (list == null)
         {
            list = new ArrayList<ParameterTreeBranch>();
            list.add(branch);
            indexMap.put(index, list);
         }
         else
         {
            list.add(branch);
         }
      }

      for (ParameterTreeBranch branch : newBranches)
      {
         boolean branchAdded = false;
         // Only the old children are searched here, since unmatched new ones go into indexMap and
         // not into this.branches. A match is merged recursively and is not added again.
         for (ParameterTreeBranch innerBranch : this.branches)
         {
            if (branch.getName().equals(innerBranch.getName()))
            {
               innerBranch.joinBranch(branch);
               branchAdded = true;
               break;
            }
         }
         if (!branchAdded)
         {
            Integer index = nameMap.get(branch.getName());
            List<ParameterTreeBranch> list = indexMap.get(index);
            if (list == null)
            {
               list = new ArrayList<ParameterTreeBranch>();
               list.add(branch);
               indexMap.put(index, list);
            }
            else
            {
               list.add(branch);
            }
         }

      }
      // The list is rebuilt from the slots, which gives the merged and ordered result.
      this.branches.clear();
      for (Entry<Integer, List<ParameterTreeBranch>> pair : indexMap.entrySet())
      {
         for (ParameterTreeBranch branch : pair.getValue())
         {
            this.branches.add(branch);
         }
      }
   }

   /**
    * Uses the same slot scheme as joinBranches, keyed by symbolic name. When a name already
    * exists, the existing parameter is kept and the incoming one is dropped, with no merge and no
    * copy of its value.
    */
   private void joinParameters(Parameter[] newParameters)
   {
      Map<String, Integer> nameMap = new TreeMap<String, Integer>();
      int ix = 0;
      for (Parameter parameter : this.leaves)
      {
         ix += 2;
         nameMap.put(parameter.getSymbolicName(), ix);
      }

      int maxIx = 0;
      ArrayList<Parameter> tmpList = new ArrayList<Parameter>();
      for (Parameter parameter : newParameters)
      {
         if (nameMap.containsKey(parameter.getSymbolicName()))
         {
            int tmpIx = nameMap.get(parameter.getSymbolicName());
            maxIx = tmpIx > maxIx ? tmpIx : maxIx;
            if (!tmpList.isEmpty())
            {
               for (Parameter p : tmpList)
               {
                  nameMap.put(p.getSymbolicName(), maxIx - 1);
               }
               tmpList.clear();
            }
         }
         else
         {
            if (tmpList.isEmpty() && maxIx > 0)
            {
               nameMap.put(parameter.getSymbolicName(), maxIx + 1);
            }
            else
            {
               tmpList.add(parameter);
            }
         }
      }

      if (!tmpList.isEmpty())
      {
         for (Parameter p : tmpList)
         {
            nameMap.put(p.getSymbolicName(), ix + 1);
         }
         tmpList.clear();
      }

      Map<Integer, List<Parameter>> indexMap = new TreeMap<Integer, List<Parameter>>();

      for (Parameter parameter : this.leaves)
      {
         Integer index = nameMap.get(parameter.getSymbolicName());
         List<Parameter> list = indexMap.get(index);
         if (list == null)
         {
            list = new ArrayList<Parameter>();
            list.add(parameter);
            indexMap.put(index, list);
         }
         else
         {
            list.add(parameter);
         }
      }

      for (Parameter parameter : newParameters)
      {
         boolean parameterAdded = false;
         // Only the old leaves are searched, so two incoming parameters with the same new name are
         // both added, to the same slot.
         mi: for (Parameter innerParameter : this.leaves)
         {
            if (parameter.getSymbolicName().equals(innerParameter.getSymbolicName()))
            {
               parameterAdded = true;
               break mi;
            }
         }
         if (!parameterAdded)
         {
            Integer index = nameMap.get(parameter.getSymbolicName());
            List<Parameter> list = indexMap.get(index);
            if (list == null)
            {
               list = new ArrayList<Parameter>();
               list.add(parameter);
               indexMap.put(index, list);
            }
            else
            {
               list.add(parameter);
            }
         }
      }
      this.leaves.clear();
      for (Entry<Integer, List<Parameter>> pair : indexMap.entrySet())
      {
         for (Parameter parameter : pair.getValue())
         {
            this.leaves.add(parameter);

         }
      }

   }

   /**
    * Appends with no name check, so duplicates can sit side by side here, unlike with joinBranch.
    * It returns its argument so the caller can keep hold of the new child.
    */
   public ParameterTreeBranch addBranch(ParameterTreeBranch parameterTreeBranch)
   {
      this.branches.add(parameterTreeBranch);
      return parameterTreeBranch;
   }

   public void addParameter(Parameter parameter)
   {
      this.leaves.add(parameter);
   }

   public void addParameterList(ParameterList parameterList)
   {
      this.branches.add(parameterList);
   }

   /**
    * Filters only this node's direct children by runtime type, so subclasses of ParameterList
    * count too.
    */
   public ParameterList[] getParameterLists()
   {
      ArrayList<ParameterList> list = new ArrayList<ParameterList>();
      for (ParameterTreeBranch b : this.branches)
      {
         if (ParameterList.class.isInstance(b))
         {
            list.add((ParameterList) b);
         }

      }
      return (ParameterList[]) list.toArray(new ParameterList[list.size()]);
   }

   /**
    * Only direct children are filtered; hidden grandchildren inside a visible child still come
    * back through that child.
    */
   public ParameterTreeBranch[] getVisibleBranches()
   {
      ArrayList<ParameterTreeBranch> list = new ArrayList<ParameterTreeBranch>();
      for (ParameterTreeBranch b : this.branches)
      {
         if (b.isVisible())
         {
            list.add(b);
         }
      }
      return list.toArray(new ParameterTreeBranch[list.size()]);
   }

   /**
    * Returns a new array, so the recursive helpers iterate over a snapshot and can change the
    * underlying lists while they loop.
    */
   public ParameterTreeBranch[] getBranches()
   {
      return this.branches.toArray(new ParameterTreeBranch[branches.size()]);
   }

   public Parameter[] getParameters()
   {
      return this.leaves.toArray(new Parameter[leaves.size()]);
   }

   public String getName()
   {
      return name;
   }

   @Override
   public String toString()
   {
      // Underscores become spaces for display; this needs a non-null name.
      return name.replace("_", " ");
   }

   // returns the modified parameters with their values
   public Map<String, String> getChangedParameters()
   {
      return this.getChangedParametersRecursive();
   }

   public Set<String> getRemovedParameters()
   {
      return this.getRemovedParametersRecursive();
   }

   public boolean hasInvalidParameters()
   {
      return hasInvalidParameters(this);
   }

   public boolean hasModifiedParameters()
   {
      return hasModifiedParameters(this);
   }

   protected Parameter find(String symbolicName)
   {
      return find(symbolicName, this);
   }

   public void setAllParametersAsSelected(boolean bSelected)
   {
      setAllParametersAsSelected(bSelected, this);
   }

   public void setNonDefaultParametersAsSelected()
   {
      setNonDefaultParametersAsSelected(this);
   }

   public boolean isAllParametersSelected()
   {
      return isAllParametersSelected(this);
   }

   public boolean isOnlyNonDefaultParametersSelected()
   {
      return isOnlyNonDefaultParametersSelected(this);
   }

   public boolean isNoParametersSelected()
   {
      return isNoParametersSelected(this);
   }

   public Map<String, String> getSelectedParameters()
   {
      return getSelectedParameters(this);
   }

   /**
    * Returns "" when the parameter is not in this tree. The path leaves out this node's own name.
    */
   public String getPath(Parameter selectedParameter)
   {
      return getPath(selectedParameter, this).toString();
   }

   public void removeNonTemplateParameters()
   {
      removeNonTemplateParameters(this);
   }

   public void setReadOnly()
   {
      setReadOnly(this);
   }

   /**
    * Sub-branches are merged before this node's leaves, so on a repeated symbolic name a leaf here
    * overrides a descendant, and a later sibling branch overrides an earlier one.
    */
   protected Map<String, String> getChangedParametersRecursive()
   {
      Map<String, String> map = new HashMap<String, String>();
      for (ParameterTreeBranch branch : this.getBranches())
      {
         map.putAll(branch.getChangedParametersRecursive());
      }
      for (Parameter parameter : this.getParameters())
      {
         if (parameter.isModified())
         {
            map.put(parameter.getSymbolicName(), parameter.getDataValue());
         }
      }

      return map;
   }

   /**
    * Collects the symbolic names of every parameter flagged as removed at any depth; names
    * repeated at several depths appear once.
    */
   protected Set<String> getRemovedParametersRecursive()
   {
      Set<String> set = new HashSet<String>();
      for (ParameterTreeBranch branch : this.getBranches())
      {
         set.addAll(branch.getRemovedParametersRecursive());
      }
      for (Parameter parameter : this.getParameters())
      {
         if (parameter.isRemoved())
         {
            set.add(parameter.getSymbolicName());
         }
      }

      return set;
   }

   /**
    * Returns as soon as one invalid parameter is found, so the remaining parameters are not
    * checked; an empty tree gives false.
    */
   private static boolean hasInvalidParameters(ParameterTreeBranch tree)
   {
      for (ParameterTreeBranch branch : tree.getBranches())
      {
         if (hasInvalidParameters(branch))
         {
            return true;
         }
      }
      for (Parameter parameter : tree.getParameters())
      {
         if (!parameter.isValid())
         {
            return true;
         }
      }
      return false;
   }

   /**
    * Public and static, so any subtree can be checked directly; it stops at the first modified
    * parameter.
    */
   public static boolean hasModifiedParameters(ParameterTreeBranch tree)
   {
      for (ParameterTreeBranch branch : tree.getBranches())
      {
         if (hasModifiedParameters(branch))
         {
            return true;
         }
      }
      for (Parameter parameter : tree.getParameters())
      {
         if (parameter.isModified())
         {
            return true;
         }
      }
      return false;
   }

   /**
    * Unknown names and parameters not included in the template are skipped. All start values are
    * set in a first pass, before any parameter is selected in a second pass.
    */
   public void setSelectedParameters(Map<String, String> parameterDataMap)
   {
      for (String name : parameterDataMap.keySet())
      {
         Parameter parameter = this.find(name);
         if (parameter != null && parameter.isIncludeInTemplate())
         {
            parameter.setStartValue(parameterDataMap.get(name));
         }
      }

      for (String name : parameterDataMap.keySet())
      {
         Parameter parameter = this.find(name);
         if (parameter != null && parameter.isIncludeInTemplate())
         {
            parameter.setSelected(true);
         }
      }
   }

   /**
    * Unlike setSelectedParameters, this sets values whatever the template flag says and changes no
    * selection.
    */
   public void setParameterValues(Map<String, String> parameterDataMap)
   {
      for (String name : parameterDataMap.keySet())
      {
         Parameter parameter = this.find(name);
         if (parameter != null)
         {
            parameter.setStartValue(parameterDataMap.get(name));
         }
      }
   }

   /**
    * Sub-branches are searched before this node's leaves, so when a symbolic name repeats, the
    * first match in depth-first order wins, not the shallowest one.
    */
   private Parameter find(String symbolicName, ParameterTreeBranch tree)
   {
      for (ParameterTreeBranch branch : tree.getBranches())
      {
         Parameter result = branch.find(symbolicName);
         if (result != null)
         {
            return result;
         }
      }
      for (Parameter parameter : tree.getParameters())
      {
         if (parameter.getSymbolicName().equals(symbolicName))
         {
            return parameter;
         }
      }
      return null;
   }

   public static void setAllParametersAsSelected(boolean bSelected, ParameterTreeBranch tree)
   {
      for (ParameterTreeBranch branch : tree.getBranches())
      {
         setAllParametersAsSelected(bSelected, branch);
      }
      for (Parameter parameter : tree.getParameters())
      {
         // When selecting, non-editable parameters keep their current state. When deselecting,
         // every parameter is cleared, non-editable ones included.
         if ((bSelected == true) && parameter.isEditable() == false)
         {
            continue;
         }
         // A parameter left out of the template is deselected even when bSelected is true.
         parameter.setSelected(bSelected && parameter.isIncludeInTemplate());
      }

   }

   public static void setNonDefaultParametersAsSelected(ParameterTreeBranch tree)
   {
      for (ParameterTreeBranch branch : tree.getBranches())
      {
         setNonDefaultParametersAsSelected(branch);
      }
      for (Parameter parameter : tree.getParameters())
      {
         // Parameters that are not editable, not in the template or hidden are left untouched. The
         // rest end up selected exactly when they differ from their default.
         if (parameter.isEditable() && parameter.isIncludeInTemplate() && parameter.isVisible())
         {
            parameter.setSelected(!parameter.isDefault());
         }
      }

   }

   private static boolean isAllParametersSelected(ParameterTreeBranch tree)
   {
      for (ParameterTreeBranch branch : tree.getBranches())
      {
         if (isAllParametersSelected(branch) == false)
         {
            return false;
         }
      }
      for (Parameter parameter : tree.getParameters())
      {
         // Only editable, visible template parameters must be selected, so a tree with none of
         // them, or an empty tree, counts as all selected.
         if (parameter.isSelected() == false && parameter.isIncludeInTemplate() && parameter.isVisible() && parameter.isEditable())
         {
            return false;
         }
      }
      return true;
   }

   private static boolean isOnlyNonDefaultParametersSelected(ParameterTreeBranch tree)
   {
      for (ParameterTreeBranch branch : tree.getBranches())
      {
         if (isOnlyNonDefaultParametersSelected(branch) == false)
         {
            return false;
         }
      }
      for (Parameter parameter : tree.getParameters())
      {
         // Every leaf is checked, not only the editable, visible template ones. It is true only
         // when each leaf's selected state equals its non-default state.
         if ((parameter.isSelected() && parameter.isDefault()) || (parameter.isSelected() == false && parameter.isDefault() == false))
         {
            return false;
         }
      }
      return true;
   }

   private static boolean isNoParametersSelected(ParameterTreeBranch tree)
   {
      for (ParameterTreeBranch branch : tree.getBranches())
      {
         if (isNoParametersSelected(branch) == false)
         {
            return false;
         }
      }
      for (Parameter parameter : tree.getParameters())
      {
         // Selected parameters that are hidden or not editable are ignored; the template flag
         // plays no part.
         if (parameter.isSelected() && parameter.isEditable() && parameter.isVisible())
         {
            return false;
         }
      }
      return true;
   }

   /**
    * Uses the same precedence as getChangedParametersRecursive, with values taken from
    * getDataValue.
    */
   private static Map<String, String> getSelectedParameters(ParameterTreeBranch tree)
   {
      Map<String, String> map = new HashMap<String, String>();
      for (ParameterTreeBranch branch : tree.getBranches())
      {
         map.putAll(getSelectedParameters(branch));
      }
      for (Parameter parameter : tree.getParameters())
      {
         if (parameter.isSelected())
         {
            map.put(parameter.getSymbolicName(), parameter.getDataValue());
         }
      }
      return map;
   }

   /**
    * Branches are kept even when all their parameters are removed.
    */
   private static void removeNonTemplateParameters(ParameterTreeBranch tree)
   {
      for (ParameterTreeBranch branch : tree.getBranches())
      {
         removeNonTemplateParameters(branch);
      }
      for (Parameter parameter : tree.getParameters())
      {
         if (parameter.isIncludeInTemplate() == false)
         {
            // Removing from leaves while looping is possible because getParameters returns a
            // copied array; remove takes out the first leaf that equals this parameter.
            tree.leaves.remove(parameter);
         }
      }
   }

   /**
    * Marks every parameter at every depth read-only but leaves each branch's own readOnly flag
    * unchanged; setReadOnly(boolean) sets only that flag.
    */
   private static void setReadOnly(ParameterTreeBranch tree)
   {
      for (ParameterTreeBranch branch : tree.getBranches())
      {
         setReadOnly(branch);
      }
      for (Parameter parameter : tree.getParameters())
      {
         parameter.setReadOnly();
      }
   }

   /**
    * Builds "child/grandchild/DisplayName" by prepending each branch name on the way back up; for
    * root > Net > Ip holding a parameter shown as "Address" the result is "Net/Ip/Address".
    * Matching uses equals, and if several places match, their paths are joined together with no
    * separator.
    */
   private static StringBuilder getPath(Parameter selectedParameter, ParameterTreeBranch tree)
   {
      StringBuilder sb = new StringBuilder();
      for (ParameterTreeBranch branch : tree.getBranches())
      {
         StringBuilder sub = getPath(selectedParameter, branch);
         if (sub.length() > 0)
         {
            sb.append(branch.getName());
            sb.append("/");
            sb.append(sub);
         }
      }
      for (Parameter parameter : tree.getParameters())
      {
         if (parameter.equals(selectedParameter))
         {
            sb.append(parameter.getDisplayName());
         }
      }
      return sb;
   }

   /**
    * Builds a run of num spaces; a negative num throws NegativeArraySizeException.
    */
   private static String getSpaces(int num)
   {
      char[] c = new char[num];
      for (int ix = 0; ix < c.length; ix++)
      {
         c[ix] = ' ';
      }

      return new String(c, 0, num);
   }

   /**
    * Each level indents its children by two more spaces, and writes sub-groups before parameters.
    * For example, export(root, 0) with one empty child A gives the root's opening tag, then "
    * <group name=\"A\">" and "  </group>" lines, then "</group>".
    */
   public static String export(ParameterTreeBranch treeBranch, int spaceNumber)
   {
      StringBuilder sb = new StringBuilder();
      String spaces = getSpaces(spaceNumber);
      sb.append(spaces + "<group name=\"" + treeBranch.getName() + "\">\n");
      for (ParameterTreeBranch pb : treeBranch.getBranches())
      {
         sb.append(export(pb, spaceNumber + 2));
      }
      for (Parameter parameter : treeBranch.getParameters())
      {
         sb.append(parameter.export(spaceNumber + 2));
      }
      sb.append(spaces + "</group>\n");
      return sb.toString();
   }

   /**
    * Sets only this node's flag, with no cascade to children or parameters.
    */
   public void setReadOnly(boolean readOnly)
   {
      this.readOnly = readOnly;

   }

   public void setVisible(boolean isVisible)
   {
      this.isVisible = isVisible;
   }

   public boolean isReadOnly()
   {
      return this.readOnly;
   }

   public boolean isVisible()
   {
      return this.isVisible;
   }
}
