/*
 * Backs a Swing list with its own list of MutableBaseline wrappers instead of the inherited
 * DefaultListModel storage. getSize and getElementAt are overridden to read that list, and each
 * change method fires the list events itself.
 */
package com.ralvenex.pdmgui.presentation.baselines;

import com.ralvenex.pdmgui.model.baselines.Baseline;

import java.util.ArrayList;

import javax.swing.DefaultListModel;

public class BaselineListModel extends DefaultListModel {

	private static final long serialVersionUID = 5055630389944948680L;
	
	ArrayList<MutableBaseline> baselines = new ArrayList<MutableBaseline>();
	
	public BaselineListModel() {
		super();
	}
	
	/**
	 * Drops every current entry, then wraps each given Baseline in a new MutableBaseline.
	 */
	public void setBaselines(Baseline[] baselines) {
		this.baselines.clear();
		for(Baseline b : baselines) {
			this.baselines.add(new MutableBaseline(b));
		}

		// notify list model
		fireContentsChanged(this, 0, baselines.length-1);
	}

	/**
	 * Skips the add when an entry with the same device type is already held. Otherwise it appends
	 * the entry and reports the new last index as added.
	 */
	public void addBaseline(Baseline baseline) {
		for(MutableBaseline b : baselines) {
			if(b.getDeviceType().equals(baseline.getDeviceType())) {
				return;
			}
		}
		this.baselines.add(new MutableBaseline(baseline));
		
		// notify list model
		fireIntervalAdded(this, baselines.size()-1, baselines.size()-1);
	}
	
	/**
	 * Fires a removal only when the list held entries, because an empty list would give the range
	 * 0 to -1.
	 */
	public void clear() {
		int oldSize = baselines.size();
		baselines.clear();
		
		if(oldSize > 0) {
			fireIntervalRemoved(this, 0, oldSize-1);
		}
	}
	
	/**
	 * An index outside 0..size-1 gives null instead of throwing.
	 */
	public MutableBaseline getBaselineAt(int index) {
		if(index > baselines.size()-1) {
			return null;
		}
		if(index < 0) {
			return null;
		}
		return baselines.get(index);
	}
	
	public MutableBaseline[] getBaselines() {
		return baselines.toArray(new MutableBaseline[0]);
	}

	public Object getElementAt(int index) {
		return getBaselineAt(index);
	}

	public int getSize() {
		return baselines.size();
	}


}
