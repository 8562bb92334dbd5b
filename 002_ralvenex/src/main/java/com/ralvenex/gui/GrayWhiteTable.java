package com.ralvenex.gui;

import com.ralvenex.pdmgui.settings.UserSettings;

import java.awt.Color;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * Tabelle mit vertikaler Schachbrettdarstellung der Zeilen und einer mit der {@link PdmTable} ähnlichen Selektion. 
 */
@SuppressWarnings("unchecked")
public class GrayWhiteTable extends JTable {

	/**
	 * GrayWhiteTable: JTable with alternating row colours, sorting by column 0 by default, and
	 * column widths, order and sort state optionally stored in UserSettings.
	 */
	private static final long serialVersionUID = 5683103961874144148L;
	
	private TableRowSorter<TableModel> tableRowSorter = null;

	private int lastSelectedRow = 0;
	private int lastSelectedColumn = 0;

	private boolean rememberColumnWidths;

	private MouseListener columnHeaderMouseListener;

	private boolean sortingEnabled = true;

	private boolean greyWhiteEnabled = true;
	
	/**
	 * JTable's constructor calls setModel before sortingEnabled is set; field initialisers have
	 * not run then, so the flag reads false and no sorter is made at that point. The constructor
	 * then builds the sorter itself.
	 */
	@Override
	public void setModel(TableModel newModel)
	{
		super.setModel(newModel);
		if (sortingEnabled) {
			initializeSorting(newModel);
		}
	}
	
	public GrayWhiteTable(TableModel newModel) {
		super(newModel);
		sortingEnabled = true;
		initializeSorting(newModel);
		
		addFocusListener(new TableFocusListener());
		
		// Kein Fokusumschalten zwischen Zellen der Tabelle via Tab-Taste
		Set forward = new HashSet();
		forward.add(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0));
	    setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, forward);

	    Set back = new HashSet();
	    back.add(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, KeyEvent.SHIFT_MASK));
	    setFocusTraversalKeys (KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, back);
	    
	    getTableHeader().setReorderingAllowed(true); // Spalten koennen verschoben werden
	    
	    // Deaktiviere automatisches Sortieren, solange die Maustaste in der Tabelle gedrückt ist
	    this.addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent e) {}
			public void mouseEntered(MouseEvent e) {}
			public void mouseExited(MouseEvent e) {}
			// Sorting is paused while a mouse button is held, so rows do not jump under the
			// pointer during an edit or drag; on release, one sort is run and live sorting
			// resumes.
			public void mousePressed(MouseEvent e) {
				tableRowSorter.setSortsOnUpdates(false);
			}
			public void mouseReleased(MouseEvent e) {
				tableRowSorter.sort();
				tableRowSorter.setSortsOnUpdates(true);
			}
	    });
	}
	
	@Override
	public void tableChanged(TableModelEvent e) {
		super.tableChanged(e);
		if (e.getType() == TableModelEvent.UPDATE) {
			this.revalidate();
		}
	}

	private void initializeSorting(TableModel newModel) {
		if (sortingEnabled == false) {
			return;
		}
		if (newModel == null) {
			return;
		}
		// A new sorter is built for each model; any old sort keys are dropped.
		tableRowSorter = new TableRowSorter(newModel);
		tableRowSorter.setSortsOnUpdates(true); // Sortieren nach der Aktualisierung eines Eintrags
		setRowSorter(tableRowSorter);
		// Initiales Sortieren nach der ersten Spalte
		if (newModel.getColumnCount() > 0) {
			setSorting(0, SortOrder.ASCENDING);
		}
    }	

	/**
	 * Only a single sort key is ever set, so only one column sorts at a time.
	 */
	private void setSorting(int column, SortOrder order) {
		ArrayList list = new ArrayList();
		list.add(new RowSorter.SortKey(column, order));
		tableRowSorter.setSortKeys(list);
		tableRowSorter.sort();
		revalidate();	
	}

	/**
	 * Setzt den Namen der Tabelle und aktiviert das Speichern und Wiederherstellen der Spalteneinstellungen
	 * unter diesem Namen.
	 * 
	 * Die Einstellungen werden in der {@link UserSettings} gespeichert.
	 */
	public void rememberColumnSettings(String uniqueId) {
		setName(uniqueId);
		rememberColumnSettings(true);
	}	
	
	/**
	 * One ColumnHeaderMouseListener is stored, but another new one is added to the header, so the
	 * stored instance is never the one attached; removeMouseListener later therefore removes
	 * nothing.
	 */
	private void rememberColumnSettings(boolean remember) {
		if (remember) {
			if (columnHeaderMouseListener == null) {
				columnHeaderMouseListener = new ColumnHeaderMouseListener();
			}
			restoreColumnSettings();
			getTableHeader().addMouseListener(new ColumnHeaderMouseListener());
		}
		else if (!remember) {
			// Mouse Listener auf Spaltenkoepfe entfernen
			getTableHeader().removeMouseListener(columnHeaderMouseListener);
			columnHeaderMouseListener = null;
			
			// Reset Einstellungen
			resetColumnSettings();
		}
		rememberColumnWidths = remember;
	}
	
	/**
	 * Resets the column settings to default.
	 */
	private void resetColumnSettings() {
		// Tabelle hat einen Namen? => setze die Einstellungen zurueck
		String tableName = getName();	
		// Reset keys use view indices, while save and restore use model indices; they only match
		// while the columns keep their model order.
		if (tableName != null && !tableName.equals("")) {
			for (int viewIdx=0; viewIdx<getColumnModel().getColumnCount(); viewIdx++) {
				String key = this.getClass().getCanonicalName() + "." + getName() + ".columns." + viewIdx + ".width";
				UserSettings.getInstance().setInteger(key, -1);
				key = this.getClass().getCanonicalName() + "." + getName() + ".columns." + viewIdx + ".view_index";
				UserSettings.getInstance().setInteger(key, -1);
			}		
		}
	}

	/**
	 * Called on each header click and release, so resizing, moving and sorting are all written at
	 * once. Only the first sort key is kept.
	 */
	private synchronized void saveColumnSettings() {
		// Tabelle hat einen Namen? => speicher die Einstellungen
		String tableName = getName();	
		if (tableName != null && !tableName.equals("")) {
			// Letzten Sortier-Status speichern
			List list = tableRowSorter.getSortKeys();
			if (list.size() > 0) {
				String key = getClass().getCanonicalName() + "." + tableName + ".sort_column";
				UserSettings.getInstance().setInteger(key, ((RowSorter.SortKey)list.get(0)).getColumn());
				key = getClass().getCanonicalName() + "." + tableName + ".sort_order";
				UserSettings.getInstance().setString(key, ((RowSorter.SortKey)list.get(0)).getSortOrder().name());
			}

			for (int viewIdx=0; viewIdx<getColumnModel().getColumnCount(); viewIdx++) {
				TableColumn viewColumn = getColumnModel().getColumn(viewIdx);
				
				// Model -Index
				int modelIdx = convertColumnIndexToModel(viewIdx);
						
				// Breite speichern
				int width = viewColumn.getWidth();
				String key = getClass().getCanonicalName() + "." + tableName + ".columns." + modelIdx + ".width";
				UserSettings.getInstance().setInteger(key, width);

				// View-Index speichern
				key = this.getClass().getCanonicalName() + "." + tableName + ".columns." + modelIdx + ".view_index";
				UserSettings.getInstance().setInteger(key, viewIdx);
			}		
		}
	}

	
	/**
	 * Saved positions are applied in ascending target order (TreeMap), so each moveColumn fills
	 * slots from the left and earlier moves are not shifted by later ones.
	 */
	private void restoreColumnSettings() {
		// Merke dir alle View-Indizes und Breiten indiziert nach Model-Index
		String tableName = getName();	
		if (tableName != null && !tableName.equals("")) {
			Map widths = new TreeMap();
			Map viewIdxsToModelIdx = new TreeMap();
			for (int viewIdx = 0; viewIdx < getColumnModel().getColumnCount(); viewIdx++) {
				
				// Model-Index bestimmen
				int modelIdx = convertColumnIndexToModel(viewIdx);
				if (modelIdx < 0)
					continue;

				// View-Index bestimmen
				int newViewIndex = -1;
				String key = this.getClass().getCanonicalName()  + "." + tableName + ".columns." + modelIdx + ".view_index";
				newViewIndex = UserSettings.getInstance().getInteger(key, -1); // ggf. Default zurueckgeben
				if (newViewIndex >= 0) {
					viewIdxsToModelIdx.put(newViewIndex, modelIdx);
				}
				
				// Breite bestimmen
				int width = -1;
				key = getClass().getCanonicalName() + "." + tableName + ".columns." + modelIdx + ".width";
				width = UserSettings.getInstance().getInteger(key, -1);
				if (width >= 0) {
					widths.put(modelIdx, width);
				}				
			}
			
			// Setzte die Spaltenpositionen und die Spaltenbreiten auf die gemerkten Werte
			for (Iterator it = viewIdxsToModelIdx.keySet().iterator(); it.hasNext();) {
				Integer newViewIndex = (Integer) it.next();
				int modelIdx = ((Integer) viewIdxsToModelIdx.get(newViewIndex)).intValue();
				// The current view index is looked up again on each pass, because earlier moves
				// have shifted the columns.
				int viewIdx = convertColumnIndexToView(modelIdx);
			
				// Fehlerkontrolle
				if (modelIdx < 0 || viewIdx < 0 || newViewIndex < 0 || newViewIndex > getColumnCount()-1) {
					continue;
				}				

				// Per View-Index wird die Spalte zunaechst im ColumnModel gesucht
				TableColumn tc = getColumnModel().getColumn(viewIdx);
				if (tc == null)
					continue;
				
				// Nun wird die Spalte im ColumnModel an die richtige Stelle verschoben
				moveColumn(viewIdx, newViewIndex.intValue());
				
				// Breite setzen
				int iWidth = ((Integer)widths.get(modelIdx)).intValue();
				if (iWidth > 0) {
					// Width und PreferredWidth setzen
					tc.setWidth(iWidth); 
					tc.setPreferredWidth(iWidth);
				}
			}

			// Setze Sortierung
			String key = getClass().getCanonicalName() + "." + tableName + ".sort_column";
			int sortColumn = UserSettings.getInstance().getInteger(key, -1);
			SortOrder sortOrder = SortOrder.UNSORTED;
			key = getClass().getCanonicalName() + "." + tableName + ".sort_order";
			// An unknown stored enum name leaves the order UNSORTED, so no sort is restored and
			// the default sort on column 0 remains.
			try {
				String s = UserSettings.getInstance().getString(key);
				if (s != null) {
					sortOrder = SortOrder.valueOf(s);
				}
			} catch (IllegalArgumentException e)	{}
			
			if (sortColumn >= 0 && sortOrder != SortOrder.UNSORTED) {
				setSorting(sortColumn, sortOrder);
			}
		}
	}
	
	/**
	 * Depending on the row the cellrenderer sets the background gray or white.
	 */
	public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
		Component c = super.prepareRenderer(renderer, row, column);
		if (!this.isCellSelected(row, column)) {
			if (greyWhiteEnabled) {
				// Even rows, including 0, get light grey and odd rows the table background; row is
				// a view index, so stripes stay in place when sorting.
				c.setBackground(row % 2 != 0 ? getBackground() : new Color(240,240,240));
			}
			else {
				c.setBackground(new Color(255,255,255));
			}
		}
		else {
			c.setBackground(Color.LIGHT_GRAY);
		}
		return c;
	}
	

	/** Private InnerClass for the Focus Listener */
	private class TableFocusListener implements FocusListener {
		public void focusGained(FocusEvent e)	{
			int rows = getRowCount();
			
			// Selektiere eine Zeile wenn der Fokus gesetzt wird
			if (getSelectedRowCount() == 0	&& rows > lastSelectedRow && lastSelectedRow > -1) {
				setRowSelectionInterval(lastSelectedRow, lastSelectedRow);
			}
			else if (getSelectedRowCount() == 0	&& rows > 0) {
				setRowSelectionInterval(0, 0);
			}
			
			// Selektiere eine Spalte wenn der Fokus gesetzt wird
			if (getSelectedRowCount() == 0 && rows > lastSelectedRow && lastSelectedColumn > -1) {
				setColumnSelectionInterval(lastSelectedColumn, lastSelectedColumn);
			}
			else if (getSelectedRowCount() == 0	&& rows > 0) {
				setColumnSelectionInterval(0, 0);
			}
		}

		public void focusLost(FocusEvent e) {
			// Merke die selektierte Spalte und Zeile wenn der Fokus verloren wird
			lastSelectedRow = getSelectedRow();
			lastSelectedColumn = getSelectedColumn();
		}
	}
	
	private class ColumnHeaderMouseListener extends MouseAdapter {
		public void mouseReleased(MouseEvent e) {
			if (rememberColumnWidths) {
				saveColumnSettings();
			}
		}
		public void mouseClicked(MouseEvent e) {
			if (rememberColumnWidths) {
				saveColumnSettings();
			}
		}
	}
		
	public TableRowSorter<?> getTableSorter() {
		return tableRowSorter;
	}

	/**
	 * Disable table sorting.
	 */
	public void disableSorting() {
		sortingEnabled = false;
		getTableSorter().setSortKeys(null);
		for (int i=0; i<getModel().getColumnCount();i++) {
			getTableSorter().setSortable(i, false);
		}
	}

	public void disableGrayWhite() {
		greyWhiteEnabled = false;
	}
}
