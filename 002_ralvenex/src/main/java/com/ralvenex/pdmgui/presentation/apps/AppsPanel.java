/*
 * Shows the applications in a filterable table, with an Apps menu for the menu bar and a
 * right-click popup that offer import, management and deletion. The constructor builds every
 * component, then sets the menu items' states from the current selection. Selection changes, key
 * presses and setEnabled all lead to updateFromSelection. It allows deletion only when the
 * selection is non-empty, every selected app is imported and no baseline uses its filename. It
 * allows management only when exactly one row is selected. Both menus share one action listener,
 * which picks the operation by comparing the event source with each item.
 */
package com.ralvenex.pdmgui.presentation.apps;

import com.ralvenex.gui.FilterPanel;
import com.ralvenex.pdmgui.model.apps.App;
import com.ralvenex.pdmgui.model.apps.AppManager;
import com.ralvenex.pdmgui.model.baselines.BaselineManager;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.devices.DeviceManager;
import com.ralvenex.pdmgui.presentation.PdmMainPanel;
import com.ralvenex.pdmgui.presentation.PdmTableScrollPane;
import com.ralvenex.pdmgui.presentation.filehandling.FileImportDialog;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * This panel is used for the Applications presentation
 */
public class AppsPanel extends PdmMainPanel {
	
	private static final String LABEL_IMPORT = Translator.translate(TranslationId.APP_PNL_LABEL_IMPORT);
	private static final String LABEL_DELETE = Translator.translate(TranslationId.APP_PNL_LABEL_DELETE);
	private static final String LABEL_APP_MANAGEMENT = Translator.translate(TranslationId.APP_PNL_LABEL_APP_MANAGEMENT);

    // Components used in this panel
	private JPanel panel;
	private AppTable appTable;
	private FilterPanel filterPanel;
	private JPanel commonStatusPanel;
	
	// Managers from the Application Model
	private AppManager appManager;
	private DeviceManager deviceManager;
	private DefinitionManager definitionManager;
	private BaselineManager baselineManager;
	
	// Main (menu bar) and popup menus
    private JMenu barMenu;
    private JMenuItem importMenuBarItem;
    private JMenuItem appMgmtMenuBarItem;
    private JMenuItem deleteMenuBarItem;
    private JPopupMenu popupMenu;
    private JMenuItem appMgmtPopupMenuItem;
    private JMenuItem deletePopupMenuItem;
	private AppActionListener appActionListener;
	
	/**
	 * Creates a new panel used for Apps
	 * 
	 * @param appManager The application manager
	 * @param deviceManager The device manager
	 * @param definitionManager The definition manager used to get the device definitions
	 * @param baselineManager The baseline manager used to check if an application can be deleted
	 * @param commonStatusPanel The status panel common for all PDM GUI
	 */
	public AppsPanel(AppManager appManager, DeviceManager deviceManager, DefinitionManager definitionManager,
			BaselineManager baselineManager, JPanel commonStatusPanel) {
		this.appManager = appManager;
		this.deviceManager = deviceManager;
		this.definitionManager = definitionManager;
		this.baselineManager = baselineManager;
		this.commonStatusPanel = commonStatusPanel;
		
		// build must run first because updateFromSelection uses the table and menu items it
		// creates; reversing the calls would dereference null fields.
		build();
		
		updateFromSelection();
	}

	@Override
	public void enableMenu(boolean enabled) {
		barMenu.setEnabled(enabled);
	}

	@Override
	public JTable getTable() {
		return appTable;
	}

	@Override
	public JMenu getMenu() {
		return barMenu;
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		// Disabling also removes the table's child components and switches off the bar menu.
		// Enabling restores the table and popup items here, while the bar menu's state is set
		// through enableMenu.
		appTable.setEnabled(enabled);
		
		Component[] popupComponents = popupMenu.getComponents();
		for (Component component : popupComponents) {
			component.setEnabled(enabled);
		}
		
		if (!enabled) {
			appTable.removeAll();
			barMenu.setEnabled(false);			
		}
		
		// Runs after the loop that sets every popup item alike, so the delete and management items
		// get their selection-based states again.
		updateFromSelection();
	}
	
	// Builds the panel
	private void build() {
		panel = new JPanel(new GridBagLayout());
		
		appActionListener = new AppActionListener();
		
		// Create Application table
		appTable = new AppTable(appManager);

		// Columns of the table that the filter panel handles
		Set<Integer> showAllFilters = new HashSet<>();
		// Column index 0 is the only column handed to the filter panel.
		showAllFilters.add(0);
		
		// Create the filter panel used by the table
		filterPanel = new FilterPanel(appTable, showAllFilters);
		
		panel.add(filterPanel, new GridBagConstraints(1, 1, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, 
				new Insets(0, 0, 0, 0), 0, 0));
		
		// The status panel alone has horizontal weight and no fill, so extra width goes to its
		// cell and it stays anchored at the right of row 1.
		panel.add(commonStatusPanel, new GridBagConstraints(2, 1, 1, 1, 1, 0,
				GridBagConstraints.EAST, GridBagConstraints.NONE, 
				new Insets(0, 4, 0, 4), 0, 0));
		
		// Create the main and popup menus
		createMenus(filterPanel);

		// Add listeners for the table
		appTable.getSelectionModel().addListSelectionListener(new TableSelectionListener());
		JScrollPane tableScrollPane = new PdmTableScrollPane(appTable);
		tableScrollPane.setPreferredSize(new Dimension(500, 400));
		// Spans both columns of row 2, and a gridheight of 0 (REMAINDER) makes it the last row.
		// Weights of 1 and 1 make it absorb all resizing.
		panel.add(tableScrollPane, new GridBagConstraints(1, 2, 2, 0, 1, 1,
				GridBagConstraints.WEST, GridBagConstraints.BOTH, 
				new Insets(0,7,7,7), 0, 0));

		PopupListener popupListener = new PopupListener();
		appTable.addMouseListener(popupListener);
		// The same listener is added to the scroll pane, so popup triggers outside the table
		// component, in the scroll pane's area, also open the popup.
		tableScrollPane.addMouseListener(popupListener);
		appTable.addKeyListener(new TableKeyListener());
	}
	
	/**
	 * Creates the menus for this panel
	 * 
	 * @param filterPanel The filter panel used in this presentation
	 */
    private void createMenus(FilterPanel filterPanel) {  	
    	// Set up the popup menu
        popupMenu = new JPopupMenu();
        
        appMgmtPopupMenuItem = new JMenuItem(LABEL_APP_MANAGEMENT);
        appMgmtPopupMenuItem.addActionListener(appActionListener);
    	popupMenu.add(appMgmtPopupMenuItem);

        popupMenu.add(new JSeparator());

    	deletePopupMenuItem = new JMenuItem(LABEL_DELETE);
    	deletePopupMenuItem.addActionListener(appActionListener);
    	popupMenu.add(deletePopupMenuItem);
    
        // Set up the menu bar menu
    	barMenu = new JMenu(Translator.translate(TranslationId.APP_PNL_APP));
    	// Alt+A opens the Apps menu.
    	barMenu.setMnemonic(KeyEvent.VK_A);

        importMenuBarItem = new JMenuItem(LABEL_IMPORT);
        importMenuBarItem.addActionListener(appActionListener);
        barMenu.add(importMenuBarItem);

        appMgmtMenuBarItem = new JMenuItem(LABEL_APP_MANAGEMENT);
        appMgmtMenuBarItem.addActionListener(appActionListener);
        barMenu.add(appMgmtMenuBarItem);
        
    	deleteMenuBarItem = new JMenuItem(LABEL_DELETE);
        deleteMenuBarItem.addActionListener(appActionListener);
        deleteMenuBarItem.setMnemonic(KeyEvent.VK_DELETE);
        // Delete with no modifiers triggers the bar delete item. deleteApps checks again whether
        // the selection can be deleted.
        deleteMenuBarItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
        barMenu.add(deleteMenuBarItem);
	}
	
	// Updates the cell value in the Status Bar
	private void updateCurrentCellValue() {
		// Puts the selected cell's text into the filter panel, triggered by F12 in keyReleased.
		filterPanel.setCurrentCellValue(appTable.getSelectedCellAsString());
	}
	
	// Handles the Apps menu, according to the table's selection
	private void updateFromSelection() {
		int n = appTable.getSelectedRowCount();
		boolean canDeleteApps = canDeleteApps();
		// Management needs exactly one row. For example, three selected deletable apps enable
		// delete but leave management disabled.
		boolean appSelected = (n == 1);
		
		setEnabled(deletePopupMenuItem, canDeleteApps, Translator.translateHelptext(TranslationId.TMPL_PNL_LABEL_DELETE));
		setEnabled(deleteMenuBarItem, canDeleteApps, Translator.translateHelptext(TranslationId.TMPL_PNL_LABEL_DELETE));
		setEnabled(appMgmtPopupMenuItem, appSelected, Translator.translateHelptext(TranslationId.APP_PNL_LABEL_APP_MANAGEMENT));
		setEnabled(appMgmtMenuBarItem, appSelected, Translator.translateHelptext(TranslationId.APP_PNL_LABEL_APP_MANAGEMENT));
	}
	
	// Checks if the application can be deleted
	private boolean canDeleteApps() {
		ArrayList<App> apps = getSelectedApps();
		// An empty selection never allows deletion.
		if (apps.size() == 0) {
			return false;
		} else {
			for (App app : apps) {
				// Stops at the first app that blocks deletion: one unimported app, or one whose
				// filename a baseline holds, refuses the whole selection.
				if (!app.getImported()) {
					return false;
				} else if (baselineManager.AnyBaselineHasApp(app.getFilename())) {
					return false;
				}
			}
		}
		return true;
	}
	
	// Gets all selected applications in the table
	private ArrayList<App> getSelectedApps() {
		int[] rows = appTable.getSelectedRows();
		// The list is sized to the selected row count and keeps the order given by
		// getSelectedRows.
		ArrayList<App> apps = new ArrayList<App>(rows.length);
		for (int i = 0; i < rows.length; ++i) {
			apps.add(appTable.getObjectAtRow(rows[i]));
		}
		return apps;
	}
	
	/**
	 * Handles input from keyboard
	 */
	private final class TableKeyListener implements KeyListener {
		@Override
		public void keyTyped(KeyEvent e) {
		}
		@Override
		public void keyReleased(KeyEvent e) {
			switch (e.getKeyCode()) {
			case KeyEvent.VK_F12:
				updateCurrentCellValue();
				break;
			case KeyEvent.VK_CONTEXT_MENU:
				int row = appTable.getSelectedRow();
				int column = appTable.getSelectedColumn();
				// Opens the popup at the top-left corner of the selected cell, because a
				// keyboard-opened menu has no mouse position.
				Rectangle rectangle = appTable.getCellRect(row, column, false);
				Point p = rectangle.getLocation();
				popupMenu.show(e.getComponent(), p.x, p.y);
				break;
			}			
		}
		@Override
		public void keyPressed(KeyEvent e) {	
			// Menus are recomputed on every key press, so their states follow keyboard selection
			// before a shortcut acts.
			updateFromSelection();
			switch (e.getKeyCode()) {			
			case KeyEvent.VK_ENTER:
				// Consuming Enter here keeps the table's key bindings from handling it, so Enter
				// does not move the selection.
				e.consume();
				break;
			}				
		}
	}
	
	@Override
	public JPanel getPanel() {
		return panel;
	}
	
	/**
	 * Shows popup menu when right mouse button is pressed
	 */
    private class PopupListener extends MouseAdapter {
        @Override
        public void mousePressed(MouseEvent e) {
            int row = appTable.rowAtPoint(e.getPoint());
            // Any button press on a row selects that row when at most one row is selected. With
            // several rows selected, the multi-selection is kept so the popup acts on all of them.
            if ((row >= 0) && (appTable.getSelectedRowCount() <= 1)) {
            	// Select the right clicked row
            	appTable.setRowSelectionInterval(row, row);
            }
            
            // The trigger is checked on press, release and click because platforms differ on which
            // mouse event is the popup trigger.
            maybeShowPopup(e);
        }
        @Override
        public void mouseClicked(MouseEvent e) {
        	// A double left-click opens management; appManagement does nothing unless exactly one
        	// item is selected.
        	if ((e.getButton() == MouseEvent.BUTTON1) && (e.getClickCount() > 1)) {
        		appManagement();
        	} else {
        		maybeShowPopup(e);
        	}
        }
        @Override
        public void mouseReleased(MouseEvent e) {
            maybeShowPopup(e);
        }
        private void maybeShowPopup(MouseEvent e) {
            if (e.isPopupTrigger()) {
                popupMenu.show(e.getComponent(), e.getX(), e.getY());
            }
        }
    }

    /**
     * Updates the menus when the table selection is changed
     */
	private final class TableSelectionListener implements ListSelectionListener {
		@Override
		public void valueChanged(ListSelectionEvent e) {
			// Menus are updated only once the selection stops adjusting, but
			// fireListSelectionChanged is called for every event.
			if (!e.getValueIsAdjusting()) {
				updateFromSelection();
			}
			fireListSelectionChanged();
		}
	}
	
	/**
	 * Handles clicks of presented menus
	 */
	private class AppActionListener implements ActionListener  {    
    	@Override
    	public void actionPerformed(ActionEvent e) {
    		Object source = e.getSource();
    		
    		// Both delete items lead to the same operation, and so do both management items.
    		// Import exists only in the bar menu.
    		if (source == deleteMenuBarItem || source == deletePopupMenuItem) {
    			deleteApps();
    		} else if (source == appMgmtMenuBarItem || source == appMgmtPopupMenuItem) {
    			appManagement();
    		} else if (source == importMenuBarItem) {
    			importAppDialog();
    		}
    	}
	}
	
	// Opens the Import App dialog
	private void importAppDialog() {
		FileImportDialog.importAppFiles(panel, appManager);
	}
	
	// Deletes the selected applications in the table
	private void deleteApps() {
		// Deletion is checked again when the action runs. If it is not allowed, an informational
		// message is shown instead.
		if (canDeleteApps()) {
			String message = Translator.translate(TranslationId.APP_PNL_DEL_APP_CONFIRM_MSG);
			String title = Translator.translate(TranslationId.APP_PNL_DEL_APP_CONFIRM_TITLE);
			int result = JOptionPane.showConfirmDialog(panel, message, title, JOptionPane.YES_NO_OPTION);
			if (result == JOptionPane.YES_OPTION) {
				// The selection is read again after the confirmation dialog closes. Clearing it
				// then fires the selection listener, which disables the delete and management
				// items.
				appManager.deleteApps(getSelectedApps().toArray(new App[0]));
				appTable.clearSelection();
			}
		} else {
			String message = Translator.translate(TranslationId.APP_PNL_DEL_APP_ERROR_MESSAGE);
			String title = Translator.translate(TranslationId.APP_PNL_DEL_APP_ERROR_TITLE);
			JOptionPane.showMessageDialog(panel, message, title, JOptionPane.INFORMATION_MESSAGE);
		}
	}
	
	// Opens the App Management dialog
	private void appManagement() {
		List<App> list = appTable.getSelectedItems();
		// Zero or several selected items open nothing.
		if (list.size() == 1) {
			String title = Translator.translate(TranslationId.APP_DLG_TITLE);
			AppManagementDialog dialog = new AppManagementDialog(panel,
					list.get(0), title, deviceManager, definitionManager, appManager, true);
			dialog.showDialog();
		}
	}
}
