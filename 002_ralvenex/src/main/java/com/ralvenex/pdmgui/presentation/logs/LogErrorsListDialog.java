/*
 * Non-modal dialog that lists error logs with a tick box per row and lets the user ask the log
 * manager to clear the ticked ones. Ticks are kept in two places: on each Log through setSelected,
 * and in selectedLogs, which a table model listener rebuilds from the tick column after every
 * whole-table update. The Clear button is enabled exactly while selectedLogs is non-empty.
 * Listeners on the log and device managers keep the set and the table current; they are added in
 * initUI and removed in doClose. The panel is built lazily on the first getPanel call.
 */
package com.ralvenex.pdmgui.presentation.logs;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.pdmgui.model.Change;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.devices.DeviceManager;
import com.ralvenex.pdmgui.model.logs.Log;
import com.ralvenex.pdmgui.model.logs.LogManager;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;

public class LogErrorsListDialog extends PdmDialog implements ActionListener{

	private Logger logger;
	
	private static final long serialVersionUID = -248487225907575074L;
	private static final String TITLE = Translator.translate(TranslationId.LOG_ERROR_LST_DLG_TITLE);

	/**
	 * False while the tick column header offers select all, true while it offers select none; each
	 * header click on that column flips it.
	 */
	private boolean selectToggle;	
	/**
	 * Logs whose tick box is set; clearItems sends exactly these to the log manager.
	 */
	private Set<Log> selectedLogs;
	    
	/**
	 * Null until getPanel first calls build; both manager listeners ignore events while it or
	 * errorPanel is null.
	 */
	private JPanel panel = null;
	private LogErrorsPanel errorPanel = null;
	private JButton clearButton;
	private JButton closeButton;
	private DeviceManager deviceManager;
	private final LogManager logManager;
	private FocusTraversal traversal;
	private LogManagerListener logManagerListener;
	private DeviceManagerListener deviceManagerListener;

	public LogErrorsListDialog(final JPanel parent, DeviceManager deviceManager, final LogManager logManager) {
		super(parent, TITLE, false, true);
		
		logger = Logger.getLogger(getClass().getName());
		
		this.deviceManager = deviceManager;
		this.logManager = logManager;	
		selectToggle = false;
		selectedLogs = new HashSet<Log> ();

		// initUI dereferences errorPanel, so the panel must already have been built when
		// initDialog returns.
		initDialog();
		initUI();
	}

	private void initUI() {
		
		// The model's itemAllowed accepts only Log objects whose isError is true, so only error
		// logs become rows.
		this.errorPanel.setItems(logManager.getItems());
		
		// Initialize the listener after we set items.
		logManagerListener = new LogManagerListener();
		logManager.addListener(logManagerListener);
		
		deviceManagerListener = new DeviceManagerListener();
		
		// The device listener is needed because the Online column reads each device's state at
		// paint time.
		deviceManager.addListener(deviceManagerListener);
		  
		// Initialize the table appearance and renderers.
	    this.errorPanel.InitTable();
	    // Disposing on close frees the window, and doClose unregisters the listeners that point
	    // into it.
	    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}
	
	private class LogManagerListener implements ModelObjectListener {

		@Override
		public void modelObjectChanged(final ModelObject source, Object modelObj, final Object change) {
			
			if ((panel == null) || (errorPanel == null))
				return;
			
			if ((modelObj instanceof Log) && (change != null)) {
				
				Log log = (Log) modelObj;
				
				// New or modified logs only refresh the button, while a deleted log must also
				// leave the set, or Clear would stay enabled and resend it.
				switch((Change) change) {
				case NEW:
				case MODIFIED:
					updateClearButton();
					break;
					
				case DELETED:
					selectedLogs.remove(log);
					updateClearButton();
					break;
					
				default:
					break;
				}
			}
		}
	}
	
	private class DeviceManagerListener implements ModelObjectListener {

		@Override
		public void modelObjectChanged(final ModelObject source, Object modelObj, final Object change) {
			
			if ((panel == null) || (errorPanel == null))
				return;
			
			// Device changes affect only the Online column, whose value is computed on each paint,
			// so a repaint is enough.
			errorPanel.getTable().repaint();
		}
	}
	
	
	/**
	 * Lays out a header label across the top, the log table below it taking all spare space, and
	 * Clear and Close stacked at its right, then wires the tick listener, the header toggle and
	 * the focus order.
	 */
	private synchronized void build() {

		this.panel = new JPanel(new GridBagLayout());
		JPanel panelModuleTable = new JPanel(new GridBagLayout());
		JPanel alignedButtonsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JPanel buttonsPanel = new JPanel(new GridBagLayout()); 

		
	    JLabel tableOverLabel = new JLabel();
		
	    tableOverLabel.setText(Translator.translate(TranslationId.LOG_ERROR_LST_TABLE_HEADER));
			
		errorPanel = new LogErrorsPanel(deviceManager, logManager);
		ButtonListener buttonListener = new ButtonListener();
		
		clearButton = new JButton(Translator.translate(TranslationId.LOG_ERROR_LST_BUTTON_CLEAR));
		clearButton.addActionListener(buttonListener);
		// Starts disabled because no log is ticked yet.
		clearButton.setEnabled(false);
		
		closeButton = new JButton(Translator.translate(TranslationId.LOG_ERROR_LST_BUTTON_CLOSE));
		closeButton.addActionListener(buttonListener);
		
		buttonsPanel.add(clearButton, new GridBagConstraints(0, 0, 1, 1, 0, 1, GridBagConstraints.WEST,
						GridBagConstraints.BOTH, new Insets(0, 0, 4, 4), 0, 0));
		buttonsPanel.add(closeButton, new GridBagConstraints(0, 1, 1, 1, 0, 1, GridBagConstraints.WEST,
						GridBagConstraints.BOTH, new Insets(0, 0, 4, 4), 0, 0));
		
		
		alignedButtonsPanel.add(buttonsPanel);
		((FlowLayout) alignedButtonsPanel.getLayout()).setVgap(0);		

		// The label spans both grid columns so it sits above the table and the buttons.
		panelModuleTable.add(tableOverLabel, new GridBagConstraints(0, 0, 2, 1, 0, 0,
					GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(4, 8, 0, 0), 0, 0));
		
		panelModuleTable.add(errorPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
				                 GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		panelModuleTable.add(alignedButtonsPanel, new GridBagConstraints(1, 1, 1, 1, 0, 0,
							GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		this.panel.add(panelModuleTable, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1,
				GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(4, 4, 4, 4), 0, 0));
		
		errorPanel.getTable().getModel().addTableModelListener(new TableModelListener() {
			
			@Override
			public void tableChanged(TableModelEvent e) {
				
				// Inserts, deletes and structure changes are skipped below; a structure change
				// reports the header row, -1, as its first row.
				int col = errorPanel.getModelSelectedColumnIndex();
				// Only updates that can touch the tick column change which logs are selected; a
				// tick fires a whole-table update (all columns).
				if ((e.getType() != TableModelEvent.UPDATE) || ((e.getColumn() != col) && (e.getColumn() != TableModelEvent.ALL_COLUMNS))
						|| (e.getFirstRow() < 0))
					return;
		
				// fireTableDataChanged reports rows 0 to Integer.MAX_VALUE, so the end is clamped
				// to the model: with 5 rows it becomes 4, and with an empty model it is -1 and the
				// loop does nothing.
				int last = Math.min(e.getLastRow(), errorPanel.getModel().getRowCount() - 1);
				// The range is in model rows, read from the model: this listener runs before the
				// table's sorter has seen the change. Each row's tick box decides whether its log
				// joins or leaves the set.
				for (int i = e.getFirstRow(); i <= last; i++) {
					Object value = errorPanel.getModel().getValueAt(i, col);
					// A value that is neither TRUE nor FALSE leaves the log's membership
					// unchanged.
					if (Boolean.TRUE.equals(value)) {
						selectedLogs.add(errorPanel.getModel().getObjectAtRow(i));
					} else if (Boolean.FALSE.equals(value)) {
						selectedLogs.remove(errorPanel.getModel().getObjectAtRow(i));
					}
				}
				updateClearButton(); // Enable or Disable the Clear button, depending upon whether we have got selections
				return;
			}
		});
			
	    // A click on the tick column header alternates between ticking all rows and unticking all,
	    // and swaps the header text to offer the opposite action next.
	    errorPanel.getTable().getTableHeader().addMouseListener(new MouseAdapter() {
			 public void mouseClicked(MouseEvent e) {
					
					int col = errorPanel.getTable().columnAtPoint(e.getPoint());
					TableColumn tc;
					if ((col == errorPanel.getModelSelectedColumnIndex()) && (selectToggle == false)) {
						// The column is found by the header text it shows at that moment, so the
						// lookup must use the text the last toggle set.
						tc = errorPanel.getTable().getColumn(Translator.translate(TranslationId.LOG_TBL_MOD_COL_SELECT_ALL));
						
						selectAll();
						selectToggle = true;
						tc.setHeaderValue(Translator.translate(TranslationId.LOG_TBL_MOD_COL_SELECT_NONE));
						
					} else if ((col == errorPanel.getModelSelectedColumnIndex()) && (selectToggle == true)) {
						tc = errorPanel.getTable().getColumn(Translator.translate(TranslationId.LOG_TBL_MOD_COL_SELECT_NONE));
						
						deselectAll();
						selectToggle = false;
						tc.setHeaderValue(Translator.translate(TranslationId.LOG_TBL_MOD_COL_SELECT_ALL));
					}
				}
	    });

		// Focus moves through the table's own order, then Clear, then Close.
		traversal = new FocusTraversal();
		traversal.append(errorPanel.getFocusTraversal());
		traversal.addNextComponent(clearButton);
		traversal.addNextComponent(closeButton);
		setResizable(true);
		
		setPreferredSize(new Dimension(800, 400));
	}
	

	@Override
	public void actionPerformed(ActionEvent arg0) {
		
	}
	
	/**
	 * Unticks every row the table shows, view rows converted to model rows by errorPanel, then
	 * fires a full data change so the tick boxes repaint; the tick listener then rescans all rows
	 * too.
	 */
	private void deselectAll() {
		
		this.selectedLogs.clear();
		for (int i = 0; i < errorPanel.getTable().getRowCount(); i++) {
			errorPanel.getObjectAtRow(i).setSelected(false);
		}
		updateClearButton(false);
		((LogErrorsTableModel)errorPanel.getTable().getModel()).fireTableDataChanged();
	}
	
	/**
	 * Ticks every shown row and adds each log to the emptied set, so the set matches the table
	 * exactly; the full data change then repaints the boxes.
	 */
	private void selectAll() {
		
		this.selectedLogs.clear();
		for (int i = 0; i < errorPanel.getTable().getRowCount(); i++) {
			Log log = errorPanel.getObjectAtRow(i);
			log.setSelected(true);
			selectedLogs.add(log);
		}
		updateClearButton(true);
		((LogErrorsTableModel)errorPanel.getTable().getModel()).fireTableDataChanged();
	}
	
	/**
	 * Copies the set into an array for the log manager's request; the set is not changed here, and
	 * logs leave it only through a DELETED change, a cleared tick or deselectAll.
	 */
	protected void clearItems() {
	
		Log [] array = selectedLogs.toArray(new Log[selectedLogs.size()]);
		this.logManager.clearErrorRequest(array);

	}
	
	private class ButtonListener implements ActionListener {
		
		public void actionPerformed(final ActionEvent e) {
			
			if (e.getSource() == clearButton) {	
				// Request clearing of the selected error logs
				clearItems();	
			} else if (e.getSource() == closeButton) {
				// Close the dialog
				closeDialog();	
			}
		}
	} 
	
	/**
	 * A null tooltip removes the hint once the button is enabled.
	 */
	private void updateClearButton(boolean b) {
		if (b) {
			clearButton.setToolTipText(null);
			clearButton.setEnabled(true);
		} else {
			clearButton.setToolTipText("At least one error log must be selected before we can clear");
			clearButton.setEnabled(false);
		}
			
	}
	
	/**
	 * Enabled exactly when at least one log is in the set.
	 */
	private void updateClearButton() {
		if (selectedLogs.size() > 0) {
			updateClearButton(true);
		} else {
			updateClearButton(false);
		}		
	}

	/**
	 *  Methods to handle various aspects of the dialog closing.
	 */
	
	@Override
	public void doClose() {
		logger.fine("Closing.");
		// Listeners are removed so the managers stop calling into the closed dialog, and
		// deselectAll clears the tick stored on each shown Log as well as the set.
		logManager.removeListener(logManagerListener);
		deviceManager.removeListener(deviceManagerListener);
		deselectAll();
	}
	
	@Override
	protected void doApply() {
	}

	@Override
	public boolean hasValidInput() {
		
		return true;
	}

	@Override
	protected FocusTraversal getFocusTraversal() {
		
		return traversal;
	}

	@Override
	protected JPanel getPanel() {
		// The first call builds the panel; later calls return the same one.
		if (panel == null) {
			build(); 
		}
		return panel;
	}	
}
