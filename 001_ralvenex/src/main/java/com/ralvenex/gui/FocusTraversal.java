package com.ralvenex.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.util.ArrayList;

/**
 * Focus traversal policy following the order in which components were added.
 */
public class FocusTraversal extends FocusTraversalPolicy
{
  /**
   * List containing all components in traverse sequence.
   */
  private ArrayList<Component> components = new ArrayList<Component>();


  /**
   * Add one component as next component in traverse sequence.
   * @param component next component to add
   */
  public void addNextComponent(Component component)
  {
    components.add(component);
  }


  /**
   * Append traversal to the current.
   * @param traversal new traversal to append
   */
  public void append(FocusTraversal traversal)
  {
    components.addAll(traversal.components);
  }


  /**
   * Search for next component that come after given component in traverse sequence. If the given component is the last
   * component then the returned component will be the first component.
   * 
   * @param container the parent container
   * @param component the component that has the focus now
   */
  public Component getComponentAfter(Container container, Component component)
  {
    // Get order position of given component
    int position = components.indexOf(component);
    // Components not in the sequence get no successor.
    if (position == -1)
      return null; // No sequence exists at all

    // Wraps around, so after the last component comes the first.
    int next = (position + 1) % components.size();
    // Avoid missing, disabled or invisible components
    while ((components.get(next) == null || !components.get(next).isShowing() || !components.get(next).isEnabled())
        && components.get(next) != component)
    {
      next = (next + 1) % components.size();
    }

    // Return component after given component
    return components.get(next);
  }


  /**
   * Search for component previous to given component.
   * 
   * @param container the parent container
   * @param component the component that has the focus now
   */
  public Component getComponentBefore(Container container, Component component)
  {
    // Get order position of given component
    int position = components.indexOf(component);
    if (position == -1)
      return null; // No sequence exists at all

    // Adding size before the modulo keeps the index non-negative; from position 0 it wraps to the
    // last entry.
    int next = (position + components.size() - 1) % components.size();
    // Avoid disabled or invisible components
    while ((!components.get(next).isVisible() || !components.get(next).isEnabled()) && components.get(next) != component)
    {
      next = (next + components.size() - 1) % components.size();
    }

    // Return component before given component
    return components.get(next);
  }


  /**
   * Return default component.
   */
  public Component getDefaultComponent(Container container)
  {
    return getFirstComponent(container);
  }


  /**
   * Returns first component.
   */
  public Component getFirstComponent(Container container)
  {
    // No components at all?
    if (components.size() == 0)
      return null;

    // The first component is the one after the last, which skips unusable leading entries.
    return getComponentAfter(container, components.get(components.size()-1));
  }


  /**
   * Returns last component.
   */
  public Component getLastComponent(Container container)
  {
    if (components.size() == 0)
      return null;
    
    // The last component is the one before the first, which skips unusable trailing entries.
    return getComponentBefore(container, components.get(0));
  }
}
