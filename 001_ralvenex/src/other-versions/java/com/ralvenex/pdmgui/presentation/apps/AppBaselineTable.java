/*
 * Builds a sortable app table on an AppBaselineTableModel fed by the given manager. The
 * constructor sets the row look, then buildTable fixes the icon renderer, the name comparator and
 * which columns may sort, and sorts once. getSelectedCellAsString turns the selected cell into
 * text through the model's string converter.
 */
package com.ralvenex.pdmgui.presentation.apps;

import com.ralvenex.gui.PdmManager;
import com.ralvenex.pdmgui.model.apps.App;
import com.ralvenex.pdmgui.presentation.PdmTable;

import java.awt.Color;
import java.util.Comparator;

public class AppBaselineTable extends PdmTable<App> {
	private static final long serialVersionUID = -8327727524169510308L;

	public AppBaselineTable(PdmManager<App> manager) {
		super(new AppBaselineTableModel(manager));

		this.setRowHeight(40);
		this.disableGrayWhite();
		this.setShowVerticalLines(false);
		this.setShowHorizontalLines(true);
		this.setGridColor(new Color(224,224,224));

		buildTable();
	}

	public String getSelectedCellAsString() {
		AppBaselineTableModel model = (AppBaselineTableModel) getModel();
		// Returns null when no cell is selected, since getSelectedRow and getSelectedColumn give
		// -1 then.
		if (getSelectedRow() < 0 || getSelectedColumn() < 0) {
			return null;
		}
		// The selection is in view coordinates, so both indexes become model indexes first; after
		// a sort, view row 0 may be model row 7.
		return model.getStringConverter().toString(model,
				convertRowIndexToModel(getSelectedRow()), convertColumnIndexToModel(getSelectedColumn()));
	}
	
	private void buildTable() {
		
		// Default sets
		this.getTableSorter().setSortable(this.getColumn(AppBaselineTableModel.APP_ICON).getModelIndex(), false);
		this.setRowSelectionAllowed(false);
		final AppIconRenderer appIconRenderer = new AppIconRenderer();
		appIconRenderer.setHorizontalAlignment(AppIconRenderer.CENTER);
		this.getColumn(AppBaselineTableModel.APP_ICON).setCellRenderer(appIconRenderer);
		
		// Names compare with the table's collator, and the casts assume the name column holds
		// String values.
		final Comparator<Object> appDisplayNameComparator = new Comparator<Object>() {
			@Override
			public int compare(Object object1, Object object2) {
				String s1 = (String) object1;
				String s2 = (String) object2;
				return collator.compare(s1, s2);
			}
		};
		setColumnComparator(getColumnModel().getColumnIndex(AppBaselineTableModel.APP_NAME), appDisplayNameComparator);
		this.getTableSorter().setSortable(this.getColumn(AppBaselineTableModel.APP_SELECT).getModelIndex(), false);
		
		this.getTableSorter().sort();
	}
}
