/*
 * Shows the application's shared log buffer in a filterable, sortable table inside one dialog that
 * is created on first use and dropped again when closed. Records flow from LogBuffer into
 * LogBufferTableModel, then through FilteredLogTableModel (level direction, activity number and
 * text filters), then TableSorter, to the table. Selecting a row prints its message and exception
 * chain below the table and highlights every message containing its leading four digits. A
 * LogBufferListener registered in build() refreshes the view on the event thread whenever the
 * buffer changes, and doClose() removes it again. Filter choices are saved to UserSettings on
 * close and read back by restoreFilterLevels() before the dialog is shown, and a connection panel
 * can start a RemoteLogListener for a given host and port.
 */
package com.ralvenex.gui;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.presentation.PdmComboBox;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.pdmgui.presentation.PdmInitializer;
import com.ralvenex.pdmgui.presentation.PdmTableScrollPane;
import com.ralvenex.pdmgui.remote.ConnectionListener;
import com.ralvenex.pdmgui.remote.Message;
import com.ralvenex.pdmgui.settings.UserSettings;
import com.ralvenex.util.Tools;
import com.ralvenex.util.logging.LogBuffer;
import com.ralvenex.util.logging.LogBufferListener;
import com.ralvenex.util.logging.PdmLog;
import com.ralvenex.util.logging.RemoteLogListener;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * The dialog is also the ActionListener for its wrap and tail boxes and its Clear and acknowledge
 * buttons; actionPerformed tells them apart by event source.
 */
public class LogPresenterDialog extends PdmDialog implements ActionListener
{
	private static Logger logger = Logger.getLogger(LogPresenterDialog.class.getName());

	/**
	 * This is a system property key, not a separator; each use reads System.getProperty with it.
	 */
	private final static String LINE_SEPARATOR = "line.separator";
	private static final long serialVersionUID = -3695982250188686185L;
	private static final String TITLE = "Log viewer";
	private static final String CLEAR = "Clear";
	private static final String ACKNOWLEDGE_ERRORS = "Ack errors";
	private GrayWhiteTable table;
	private JPanel panel;
	private TableSorter sortedTableModel;
	private JTextArea messageArea;
	private JButton clearButton, acknowledgeButton;
	private JCheckBox wrapBox, tailBox;
	private JComboBox levelFilterCombo, directionFilterCombo;
	private PdmComboBox<ActivityConstants> activityFilterCombo;
	private JScrollPane scrollPane;
	private LogBufferTableModel logBufferTableModel;
	private FilteredLogTableModel tableFilter;
	private FocusTraversal focusTraversal;
	private SelectionListener listSelectionListener;
	private MessageHighlighter messageHighlighter;
	private RemoteLogListener remoteLogListener;
	private BufferListener bufferListener;
	/**
	 * True when the filter selections should be written to UserSettings on close; the constructor
	 * and the level, direction and activity combo listeners set it, and only displayDialog(Level)
	 * clears it.
	 */
	private boolean saveFilterState;
	private JButton connectButton;
	private JTextField hostTextField;
	private JTextField portTextField;
	private JButton loadButton;
	private JButton saveButton;
	private JTextField infoFilterTextField;
	
	/**
	 * The one shared instance; getDialog() creates it on demand and doClose() sets it back to
	 * null, so the next request builds a fresh dialog.
	 */
	private static LogPresenterDialog dialog = null;

	/**
	 * Level direction choices; toString returns the display text, which the combo shows, doClose
	 * stores and restoreFilterLevels matches again.
	 */
	private enum FilterDirection
	{
		BELOW("Below"), EXACT("Only"), ABOVE("Above");
		
		private FilterDirection(String displayString)
		{
			this.displayString = displayString;
		}
		
		@Override
		public String toString()
		{
			return displayString;
		}
		
		private String displayString;
	}

	/**
	 * Every static entry point goes through here, so calling one of them after the dialog was
	 * closed builds a new one.
	 */
	private static LogPresenterDialog getDialog()
	{
		if (dialog == null)
		{
			dialog = new LogPresenterDialog();			
		}
		return dialog;
	}
	
	//---------------------------------------------------------------------------
	public static void restoreFilterLevels()
	{
		// A missing setting gives "", which matches no combo item and leaves that selection
		// unchanged. Each combo is scanned by toString and the last matching item wins; the
		// activity falls back to UNKNOWN, shown as "All", when the stored text is empty or names
		// no constant, because valueOf throws IllegalArgumentException then.
		String filterLevelName = UserSettings.getInstance().getString("com.ralvenex.pdmgui.presentation.logging.filterLevel", "");
		String filterDirName = UserSettings.getInstance().getString("com.ralvenex.pdmgui.presentation.logging.filterDirection", "");
		String filterActivityName = UserSettings.getInstance().getString("com.ralvenex.pdmgui.presentation.logging.filterActivity", "");
		ActivityConstants actId = ActivityConstants.UNKNOWN;
		try
		{
			actId = ActivityConstants.valueOf(filterActivityName);
		}
		catch (IllegalArgumentException e) { /* default to unknown */ }
			
		for (int i = 0 ; i < getDialog().levelFilterCombo.getItemCount() ; ++i)
		{
			if (getDialog().levelFilterCombo.getItemAt(i).toString().equals(filterLevelName))
			{
				getDialog().levelFilterCombo.setSelectedIndex(i);						
			}
		}
		
		for (int i = 0 ; i < getDialog().directionFilterCombo.getItemCount() ; ++i)
		{
			if (getDialog().directionFilterCombo.getItemAt(i).toString().equals(filterDirName))
			{
				getDialog().directionFilterCombo.setSelectedIndex(i);						
			}
		}
		
		getDialog().activityFilterCombo.setSelectedItemData(actId);
	}

	//---------------------------------------------------------------------------
	public static void displayDialog()
	{
		// If the dialog is already on screen, switching always-on-top on and then off raises it
		// without leaving it pinned; otherwise the stored filters are applied before showing.
		// getDialog may create the dialog here.
		if (getDialog().isVisible())
		{
			// Bring to front.
			getDialog().setAlwaysOnTop(true);
			getDialog().setAlwaysOnTop(false);
		}
		else
		{
			restoreFilterLevels();
			getDialog().showDialog();
		}		
	}

	//---------------------------------------------------------------------------
	public static void displayDialog(Level setLevel)
	{
		// Opens with a preset: everything at setLevel and above, for all activities. JComboBox
		// fires an action event on every setSelectedItem, so the level and direction listeners set
		// saveFilterState to true inside setLogFilterLevel; clearing the flag must come
		// afterwards, and the preset is then not saved on close unless the user changes a filter.
		displayDialog();
		setLogFilterLevel(setLevel);
		getDialog().saveFilterState = false;
		
	}

	//---------------------------------------------------------------------------
	public static void setLogFilterLevel(Level setLevel)
	{
		// Leaves the info text filter as it is.
		getDialog().levelFilterCombo.setSelectedItem(setLevel);
		getDialog().directionFilterCombo.setSelectedItem(FilterDirection.ABOVE);
		getDialog().activityFilterCombo.setSelectedItemData(ActivityConstants.UNKNOWN);
	}

	//---------------------------------------------------------------------------
	private LogPresenterDialog()
	{
		// Non-modal with no owner. The table field is read right after the superclass constructor
		// returns, so the panel, and with it the table, must already have been built through
		// getPanel() by then.
		super(null, TITLE, false);
		saveFilterState = true;
		
		// For a row index one past the last, getCellRect gives a rectangle at the table's bottom
		// edge, so this scrolls to the newest rows.
		table.scrollRectToVisible(table.getCellRect(table.getRowCount(), 0, false));
	}	
	
	//---------------------------------------------------------------------------
	private void build()
	{		
		// Each wrapper takes the model created just before it, so the table sees the sorter over
		// the filter over the buffer model; the filter listens to the buffer model from its
		// constructor on.
		panel = new JPanel(new GridBagLayout());
		logBufferTableModel = new LogBufferTableModel();
		tableFilter = new FilteredLogTableModel(logBufferTableModel);
		sortedTableModel = new TableSorter(tableFilter);
		table = new GrayWhiteTable(sortedTableModel);
		sortedTableModel.setTableHeader(table.getTableHeader());
		
		
		// Panel with remote connection. User specifies host and port.
		connectButton = new JButton("Connect");
		connectButton.addActionListener(new ActionListener()
      {
			
			@Override
	      public void actionPerformed(ActionEvent e)
	      {
				// The button toggles: with a live connection it disconnects; otherwise it makes a
				// new RemoteLogListener from the host and port fields, replacing any earlier one.
				if (remoteLogListener != null && remoteLogListener.isConnected())
				{
					remoteLogListener.disconnect();					
				}
				else
				{
					try
					{
						// A port that is not a whole number makes parseInt throw
						// NumberFormatException, which the empty catch below absorbs, so no
						// listener is created or started.
						remoteLogListener = new RemoteLogListener(hostTextField.getText(), Integer.parseInt(portTextField.getText()));
						remoteLogListener.addConnectionListener(new ConnectionListener()
	               {
							
							@Override
	                  public void connectionStateChanged(boolean connected)
	                  {
								// Host and port are editable only while disconnected, and the
								// label names the action the next click will take.
								hostTextField.setEnabled(!connected);
								portTextField.setEnabled(!connected);
								connectButton.setText(connected ? "Disconnect" : "Connect");
	                  }
							
							@Override
	                  public void newData(Message message)
	                  {
	                  }
	               });
						
						Tools.createAndStartDaemonThread(remoteLogListener, "RemoteLogListener");
					}
					catch (NumberFormatException e1)
					{
					}
				}
	      }
      });
		hostTextField = new JTextField(15);
		hostTextField.setText("");
		portTextField = new JTextField(15);
		// 35000 is only the initial text of the port field; the user can change it before
		// connecting.
		portTextField.setText("35000");
		
		loadButton = new JButton("Load");
		loadButton.addActionListener(new ActionListener()
      {
			@Override
	      public void actionPerformed(ActionEvent e)
	      {
				JFileChooser chooser = new JFileChooser();
				int choice = chooser.showOpenDialog(LogPresenterDialog.this);
				if (choice == JFileChooser.APPROVE_OPTION)
				{
				}
	      }
      });
		saveButton = new JButton("Save to file");
		saveButton.addActionListener(new ActionListener()
      {
			@Override
	      public void actionPerformed(ActionEvent e)
	      {
				JFileChooser chooser = new JFileChooser();
				int choice = chooser.showSaveDialog(LogPresenterDialog.this);
				if (choice == JFileChooser.APPROVE_OPTION)
				{
					try
					{
						// Writes every buffered record, not just the rows passing the filters; an
						// IOException is shown in a message box instead of propagating.
						saveToFile(chooser.getSelectedFile());
					} 
					catch (IOException e1)
					{
						JOptionPane.showMessageDialog(LogPresenterDialog.this, "Unable to save to file.");
					}
				}
	      }
      });
		saveButton.setEnabled(true);

		JPanel connectionPanel = new JPanel(new GridBagLayout());
		connectionPanel.add(new JLabel("Host:"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, 
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
		connectionPanel.add(hostTextField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, 
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), 0, 0));
		connectionPanel.add(new JLabel("Port:"), new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, 
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
		connectionPanel.add(portTextField, new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0, 
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), 0, 0));
		connectionPanel.add(connectButton, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, 
				GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
		connectionPanel.setBorder(BorderFactory.createTitledBorder("Connection"));
		
		
		// Panel with filter settings. The filter can select part of the Logger
		// message level, i.e., "all levels above INFO" or "only FINEST". Further
		// filters select an activity, or look for part of a message string and
		// display only matching messages.
		JPanel filterPanel = new JPanel(new GridBagLayout());
		
		filterPanel.add(new JLabel("Level:"), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, 
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
		// Items are added before the listener, so filling the combo fires nothing; the
		// setSelectedItem after attaching it fires the listener and pushes the initial direction
		// into tableFilter.
		directionFilterCombo = new JComboBox();
		directionFilterCombo.addItem(FilterDirection.ABOVE);
		directionFilterCombo.addItem(FilterDirection.EXACT);
		directionFilterCombo.addItem(FilterDirection.BELOW);
		directionFilterCombo.addActionListener(new FilterDirectionComboListener());
		directionFilterCombo.setSelectedItem(FilterDirection.ABOVE);
		filterPanel.add(directionFilterCombo, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, 
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
		// PdmLog levels come first, then the standard levels from FINEST to SEVERE; this is only
		// display order, since filtering compares Level.intValue().
		levelFilterCombo = new JComboBox();
		levelFilterCombo.addItem(PdmLog.SOCKET_TRACE);
		levelFilterCombo.addItem(PdmLog.SOCKET);
		levelFilterCombo.addItem(PdmLog.FUNCTION_TRACE);
		levelFilterCombo.addItem(PdmLog.XML_PARSE);
		levelFilterCombo.addItem(Level.FINEST);
		levelFilterCombo.addItem(Level.FINER);
		levelFilterCombo.addItem(Level.FINE);
		levelFilterCombo.addItem(Level.CONFIG);
		levelFilterCombo.addItem(Level.INFO);
		levelFilterCombo.addItem(Level.WARNING);
		levelFilterCombo.addItem(Level.SEVERE);
		levelFilterCombo.addActionListener(new FilterComboListener());
		// Selecting FINEST after the listener is attached calls tableFilter.setLevel, replacing
		// the filter's Level.ALL default.
		levelFilterCombo.setSelectedItem(Level.FINEST);
		filterPanel.add(levelFilterCombo, new GridBagConstraints(2, 0, 1, 1, 1.0, 1.0, 
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
	
		filterPanel.add(new JLabel("Activity:"), new GridBagConstraints(3, 0, 1, 1, 1.0, 1.0, 
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
		activityFilterCombo = new PdmComboBox<ActivityConstants>();
		// UNKNOWN means no activity filter and is listed first as "All"; the loop skips it so it
		// appears once. Other entries are labelled with number and name, as in "12: " followed by
		// the constant's text.
		activityFilterCombo.add(ActivityConstants.UNKNOWN, "All");
		for (ActivityConstants act : ActivityConstants.values())
		{
			if (act != ActivityConstants.UNKNOWN)
			{
				activityFilterCombo.add(act, act.asInt() + ": " + act.toString());				
			}
		}
		activityFilterCombo.addActionListener(new ActivityFilterComboListener());
		filterPanel.add(activityFilterCombo, new GridBagConstraints(4, 0, 1, 1, 1.0, 1.0, 
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
	
		filterPanel.add(new JLabel("Info:"), new GridBagConstraints(5, 0, 1, 1, 1.0, 1.0, 
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
		infoFilterTextField = new JTextField(30);
		// Refilters on every caret event, including moves that leave the text unchanged; each time
		// the filter reads the field's whole current text.
		infoFilterTextField.addCaretListener(new CaretListener()
		{
			@Override
			public void caretUpdate(CaretEvent e) {
				tableFilter.setInfoFilter(infoFilterTextField.getText());
			}
		});
		filterPanel.add(infoFilterTextField, new GridBagConstraints(6, 0, 1, 1, 1.0, 1.0, 
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
		
		filterPanel.setBorder(BorderFactory.createTitledBorder("Filters"));
		
		JButton resetButton = new JButton("Reset");
		resetButton.addActionListener(new ActionListener()
      {
			@Override
	      public void actionPerformed(ActionEvent e)
	      {
				// Restores the defaults chosen in build(); each setSelectedItem fires its combo
				// listener and so refilters at once.
				directionFilterCombo.setSelectedItem(FilterDirection.ABOVE);
				levelFilterCombo.setSelectedItem(Level.FINEST);
				activityFilterCombo.setSelectedItemData(ActivityConstants.UNKNOWN);
				infoFilterTextField.setText("");
	      }
      });
		filterPanel.add(resetButton, new GridBagConstraints(7, 0, 1, 1, 1.0, 1.0, 
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
		
		messageHighlighter = new MessageHighlighter();
		// Column 0 holds epoch milliseconds, column 1 the level text and column 2 the message; the
		// message renderer is kept in a field so that selection can change its highlight.
		table.getColumnModel().getColumn(0).setCellRenderer(new TimeRenderer());
		table.getColumnModel().getColumn(0).setPreferredWidth(170);
		table.getColumnModel().getColumn(1).setCellRenderer(new SeverityRenderer());
		table.getColumnModel().getColumn(1).setPreferredWidth(70);
		table.getColumnModel().getColumn(2).setPreferredWidth(380);
		table.getColumnModel().getColumn(2).setCellRenderer(messageHighlighter);

		// Loads the records already in the buffer before the tail listener and the buffer listener
		// are attached.
		refreshTableModelFromLogBuffer();
		
		tailBox = new JCheckBox("Follow tail");
		tailBox.setSelected(true);
		tailBox.addActionListener(this);
		
		// When new log lines appear, if the tailBox is checked, we will scroll
		// the list to the bottom.
		tableFilter.addTableModelListener(new TableModelListener()
		{
			@Override
			public void tableChanged(TableModelEvent e)
			{
				if (tailBox.isSelected())
				{
					// Scrolling is deferred with invokeLater so it runs after the table has
					// handled the same change event and knows its new row count.
					SwingUtilities.invokeLater(new Runnable()
					{		
						@Override
						public void run()
						{
							table.scrollRectToVisible(table.getCellRect(table.getRowCount(),1, false));
						}
					});
				}
			}
		});
		
		// Drawing grid lines in the background color makes them invisible.
		table.setGridColor(table.getBackground());
		table.rememberColumnSettings(this.getClass().getName());
		scrollPane = new PdmTableScrollPane(table);
		
		scrollPane.setPreferredSize(new Dimension(620, 400));

		messageArea = new JTextArea(5,50);
		messageArea.setWrapStyleWord(true);
		messageArea.setLineWrap(true);
		
		JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
												scrollPane,
												new JScrollPane(messageArea));
		// A resize weight of 1.0 gives all extra height to the table above, so the detail area
		// keeps its size when the dialog grows.
		splitPane.setResizeWeight(1.0);

		panel.add(connectionPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), 0, 0));
		panel.add(filterPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
				GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), 0, 0));
		// Only the split pane gets vertical weight, so the connection and filter panels stay at
		// their preferred height.
		panel.add(splitPane, new GridBagConstraints(0, 2, GridBagConstraints.REMAINDER, 1, 1, 1,
				GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(8, 8, 0, 8), 0, 0));

		wrapBox = new JCheckBox("Wrap lines");
		wrapBox.setSelected(true);
		wrapBox.addActionListener(this);
		addCustomComponentToButtonPanel(wrapBox);
		addCustomComponentToButtonPanel(tailBox);
		
		clearButton = new JButton(CLEAR);
		clearButton.addActionListener(this);
		clearButton.setPreferredSize(new Dimension(70, 23));
		clearButton.setMinimumSize(new Dimension(70, 23));
		addCustomComponentToButtonPanel(clearButton);
		
		acknowledgeButton = new JButton(ACKNOWLEDGE_ERRORS);
		acknowledgeButton.addActionListener(this);
		acknowledgeButton.setPreferredSize(new Dimension(90, 23));
		acknowledgeButton.setMinimumSize(new Dimension(90, 23));
		addCustomComponentToButtonPanel(acknowledgeButton);
		// Starts enabled only if the buffer holds errors or warnings; BufferListener re-evaluates
		// this on each buffer change.
		if (LogBuffer.getInstance().hasErrors() || LogBuffer.getInstance().hasWarnings())
		{
			acknowledgeButton.setEnabled(true);			
		}
		else
		{
			acknowledgeButton.setEnabled(false);		
		}
		
		listSelectionListener = new SelectionListener();
		table.getSelectionModel().addListSelectionListener(listSelectionListener);

		addCustomComponentToButtonPanel(saveButton);
		
		// Focus order runs table, the two check boxes, the direction and level combos, then Clear;
		// the activity combo, text fields and other buttons are not in this list.
		focusTraversal = new FocusTraversal();
		focusTraversal.addNextComponent(table);
		focusTraversal.addNextComponent(wrapBox);
		focusTraversal.addNextComponent(tailBox);

		focusTraversal.addNextComponent(directionFilterCombo);
		focusTraversal.addNextComponent(levelFilterCombo);
		
		focusTraversal.addNextComponent(clearButton);
		addDialogButton(DialogButton.CLOSE);
		
		// Register to receive notifications when the log buffer changes.

		bufferListener = new BufferListener();
		// Registered last, once every component it touches exists; doClose removes it again.
		LogBuffer.getInstance().addListener(bufferListener);
	}

	private class SelectionListener implements ListSelectionListener
	{
		
		public void valueChanged(ListSelectionEvent e)
		{
			// The view row is translated twice: convertRowIndexToModel undoes any JTable row
			// sorter and modelIndex undoes TableSorter, giving a row of tableFilter, whose
			// getObjectAtRow maps it on to the buffer model.
			int selectedRow = table.getSelectedRow();
			if (selectedRow >= 0)
			{
				if (tableFilter == null)
				{
					return;
				}
				LogRecord record = (LogRecord)tableFilter.getObjectAtRow(
						sortedTableModel.modelIndex(table.convertRowIndexToModel(selectedRow)));
				if (record == null)
				{
					return;
				}
				// The detail area gets the message, then for each throwable along the cause chain
				// its message and one stack frame per line.
				messageArea.setText(record.getMessage());
				messageArea.append(System.getProperty(LINE_SEPARATOR));
				Throwable thrown = record.getThrown();
				while (thrown != null)
				{
					messageArea.append(thrown.getMessage()+System.getProperty(LINE_SEPARATOR));
					for (StackTraceElement el : thrown.getStackTrace())
					{
						messageArea.append(System.getProperty(LINE_SEPARATOR));
						messageArea.append(el.toString());
					}
					thrown = thrown.getCause();
				}
					
				// If the message starts with four digits, as in "0042 loading", then "0042"
				// becomes the highlight and every message containing "0042" turns magenta; any
				// other message switches highlighting off.
				Object obj = table.getValueAt(selectedRow, 2);
				String message = obj.toString();

		      // Set highlighted text
		      String finder = null;
		      if (message.matches("\\d{4}.*"))
		      {
		      	finder = message.substring(0, 4);
		      	messageHighlighter.setHighlightString(finder);
		      }
		      else
		      {
		      	// Set to nothing.
		      	messageHighlighter.setHighlightString("");	
		      }
		      
			}
			else
			{
				// A selected row of -1 means nothing is selected, so the detail area is emptied.
				messageArea.setText("");
			}
		}
	}

	private class BufferListener implements LogBufferListener
	{
		
		@Override
		public void bufferChanged()
		{
			// The work is posted to the event thread, so the table is only touched there, whatever
			// thread reports the change.
			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					int selRow = table.getSelectedRow();
					// The selection listener is detached while records are replaced, so the
					// resulting selection changes do not rewrite the detail area or the highlight.
					// The old view index is reselected if it still exists; it names a position,
					// not a record, so after removals it can point at another entry.
					table.getSelectionModel().removeListSelectionListener(
							listSelectionListener);
					refreshTableModelFromLogBuffer();
					if (selRow >= 0 && tableFilter.getRowCount() > selRow)
					{
						table.addRowSelectionInterval(selRow, selRow);
					}
	
					table.getSelectionModel().addListSelectionListener(
							listSelectionListener);

					acknowledgeButton.setEnabled(LogBuffer.getInstance().hasWarnings() || LogBuffer.getInstance().hasErrors());					
				}
			});
		}
	}

	private void refreshTableModelFromLogBuffer()
	{
		// Replaces the base model's records with the buffer's current contents;
		// FilteredLogTableModel recomputes its rows whenever this model fires a change event.
		logBufferTableModel.setRecords(LogBuffer.getInstance().getRecords());
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == clearButton)
		{
			// Empties the shared LogBuffer itself, not just this view, and then the detail area.
			LogBuffer.getInstance().clear();
			messageArea.setText("");	
		}
		else if (e.getSource() == wrapBox)
		{
			messageArea.setLineWrap(wrapBox.isSelected());
		}
		else if (e.getSource() == tailBox)
		{
			if (tailBox.isSelected())
			{
				// Ticking the box jumps to the bottom at once; unticking leaves the scroll
				// position alone.
				table.scrollRectToVisible(table.getCellRect(table.getRowCount(),0, false));
			}
		}
		else if (e.getSource() == acknowledgeButton)
		{
			// Only the buffer's error flags are cleared; the records stay.
			LogBuffer.getInstance().clearErrorFlags();
			
		}		
	}

	/**
	 * The FilteredLogTableModel wraps an ObjectTableModel, which shows log
	 * entries, and shows only the rows passing the level, activity and info
	 * filters. <code>filteredIndices.get(tableRow)</code> translates a table
	 * row index into an index in the wrapped model.
	 */
	private class FilteredLogTableModel extends ObjectTableModel
	{
		private static final long serialVersionUID = -6718693371945676007L;
		/**
		 * The model being filtered; every value is read from it through filteredIndices.
		 */
		private ObjectTableModel baseModel;

		/* Properties of the filter */
		private Level selectedLevel = Level.ALL;
		/**
		 * With these defaults every record passes: Level.ALL has the lowest level value, UNKNOWN
		 * disables the activity test and blank text disables the text test.
		 */
		private FilterDirection selectedFilterDirection = FilterDirection.ABOVE;
		private ActivityConstants selectedActivityId = ActivityConstants.UNKNOWN;
		private String selectedText = "";
		
		// The filteredIndices.get(tableIndex) gives the index in the logbuffer. 
		private Vector<Integer> filteredIndices;

		/**
		 * Creates a new wrapped table model, with a display filter.
		 * @param model the model to wrap
		 */
		FilteredLogTableModel(ObjectTableModel model)
		{
			// Starts as an identity mapping over every base row and re-runs doFilter whenever the
			// base model changes.
			filteredIndices = new Vector<Integer>();
			baseModel = model;
			baseModel.addTableModelListener(new TableModelListener()
			{
				@Override
				public void tableChanged(TableModelEvent e)
				{
					doFilter();
				}
			});
			for (int i = 0; i < model.getRowCount(); ++i)
			{
				filteredIndices.add(i);
			}
		}

		// Updates the filter to show only rows with this substring in the detailed info.
		public void setInfoFilter(String selectedText)
		{
			this.selectedText = selectedText;
			doFilter();
		}

		@Override
		public Object getObjectAtRow(int row)
		{
			// The row is a position in the filtered view and becomes a base row index before the
			// lookup.
			return baseModel.getObjectAtRow(filteredIndices.get(row));
		}

		@Override
		public int getColumnCount()
		{
			return baseModel.getColumnCount();
		}

		@Override
		public int getRowCount()
		{
			return filteredIndices.size();
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex)
		{
			return baseModel.getValueAt(filteredIndices.get(rowIndex), columnIndex);
		}
		
		@Override
		public String getColumnName(int columnIndex)
		{
			return baseModel.getColumnName(columnIndex);
		}

		/**
		 * Updates the log level filter.
		 * @param logLevel
		 */
		public void setLevel(Level logLevel)
		{
			// Each setter refilters at once, so the view always matches the latest settings.
			selectedLevel = logLevel;
			doFilter();
		}

		/**
		 * Updates the level direction filter.
		 * @param newDir
		 */
		public void setDirection(FilterDirection newDir)
		{
			selectedFilterDirection  = newDir;
			doFilter();
		}
		
		/**
		 * Updates the activity filter
		 * @param actId
		 */
		public void setActivity(ActivityConstants actId)
		{
			selectedActivityId  = actId;
			doFilter();
		}
		
		/**
		 * Fill the view with the messages passing the activity, level and info filters.
		 */
		public void doFilter()
		{
			// The mapping is rebuilt from scratch on every call, testing base rows in order, so
			// kept rows keep the base order. A record must pass the activity test, then the level
			// test, then the text test; continue drops it at the first failure.
			int sz = baseModel.getRowCount();
			int originLogBufferIndex;
			synchronized (filteredIndices)
			{
				filteredIndices.clear();
				for (int i = 0; i < sz; ++i)
				{
					LogRecord rec = (LogRecord)baseModel.getObjectAtRow(i);
					Level level = rec.getLevel();
					// First check the activity filter
					if (selectedActivityId != ActivityConstants.UNKNOWN)
					{
						// Check if rec is in the activity.
						Object obj = baseModel.getValueAt(i, 2);
						// The activity test parses the message column's first four characters:
						// "0042 start" gives 42, which ActivityConstants.get maps to a constant
						// for comparison. Messages shorter than four characters or not starting
						// with a number are dropped while an activity is selected.
						String message = obj.toString();
						int act = 0;
						if (message.length() >= 4)
						{
							try
							{
							   act = Integer.parseInt(message.substring(0, 4));
							}
							catch (NumberFormatException e)
							{
								// Message does not start with an activity number.
								continue;
							}
						}
						else
						{
							continue;
						}
						if (ActivityConstants.get(act) != selectedActivityId)
						{
							continue;
						}
					}
					
					// Levels compare by intValue(): with INFO chosen, ABOVE keeps INFO, WARNING
					// and SEVERE, EXACT keeps only INFO, and BELOW keeps INFO and every lower
					// level; both ABOVE and BELOW include the chosen level.
					switch (selectedFilterDirection)
					{
					case ABOVE:
						if (level.intValue() < selectedLevel.intValue())
						{
							continue;
						}
						break;
						
					case EXACT:
						if (level.intValue() != selectedLevel.intValue())
						{
							continue;
						}
						break;
						
					case BELOW:
						if (level.intValue() > selectedLevel.intValue())
						{
							continue;
						}
						break;
					}
	
					// Skipped when the text is blank after trimming; otherwise the untrimmed text
					// must occur, case-sensitively, in the record's message, so "err " with a
					// trailing space does not match "error". A record without a message is
					// dropped.
					if (selectedText.trim().length() > 0 && (rec.getMessage() == null || !rec.getMessage().contains(selectedText)))
					{
						continue;						
					}
					
					originLogBufferIndex = i;
					filteredIndices.add(originLogBufferIndex);
				}
			}
			// Listeners are notified once, after the rebuild and outside the lock.
			fireTableDataChanged();
		}
	}

	private class FilterComboListener implements ActionListener
	{
		
		@Override
		public void actionPerformed(ActionEvent e)
		{
			// A user change of level marks the filter state for saving at close; the direction and
			// activity listeners below do the same.
			saveFilterState = true;
			Level newLevel = (Level)levelFilterCombo.getSelectedItem();
			tableFilter.setLevel(newLevel);
		}
	}

	private class FilterDirectionComboListener implements ActionListener
	{
		
		@Override
		public void actionPerformed(ActionEvent e)
		{
			saveFilterState = true;
			FilterDirection newDir = (FilterDirection)directionFilterCombo.getSelectedItem();
			tableFilter.setDirection(newDir);
		}
	}
	
	private class ActivityFilterComboListener implements ActionListener
	{
		
		@Override
		public void actionPerformed(ActionEvent e)
		{
			saveFilterState = true;
			ActivityConstants newAct = activityFilterCombo.getSelectedItemData();
			tableFilter.setActivity(newAct);
		}
	}
	
	public class TimeRenderer extends DefaultTableCellRenderer
	{
		private static final long serialVersionUID = -7474282436557632L;
		private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column)
		{
			// The value is epoch milliseconds as a Long; each renderer has its own formatter.
			Long longVal = (Long)value;
			setText(dateFormat.format(new Date(longVal)));
			return this;
		}
	}

	private class MessageHighlighter extends DefaultTableCellRenderer
	{
		private static final long serialVersionUID = 6350498145046374623L;
		private String highlightCondition = ""; // Always non-null, can be empty String.

		public MessageHighlighter()
		{
		}

		public void setHighlightString(String string)
		{
			// Setting the new highlightCondition refreshes the table, which disturbs
			// the selection. First we apply changes, then we restore the selected row.
			int selRow = table.getSelectedRow();
			// Detaching also keeps valueChanged, which calls this method, from being re-entered by
			// the reselection below.
			table.getSelectionModel().removeListSelectionListener(
					listSelectionListener);

			highlightCondition = string;
			sortedTableModel.fireTableDataChanged();
			if (selRow >= 0)
			{
				table.setRowSelectionInterval(selRow, selRow);
			}

			table.getSelectionModel().addListSelectionListener(
					listSelectionListener);

		}

		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column)
		{
			// One renderer instance paints every message cell, so each call sets color and tooltip
			// afresh; otherwise one cell's magenta or tooltip would carry over to the next. An
			// empty highlight string marks nothing.
			Component cm = super.getTableCellRendererComponent(table, value, isSelected,
					hasFocus, row, column);

			// Default to black interior.
			if (value != null &&
					!highlightCondition.equals("") && 
					value.toString().contains(highlightCondition))
			{
				this.setForeground(new Color(240,0,240));
			}
			else
			{
				this.setForeground(Color.BLACK);
			}

			ActivityConstants act = ActivityConstants.UNKNOWN;
			String message = value.toString();
			// The tooltip is cleared first, then set to the activity name when the message starts
			// with four digits naming a known activity: "0042 ..." shows the text of
			// ActivityConstants.get(42).
			this.setToolTipText(null);
			// If the string begins with an activity ID, show the activity as tooltip.
			if (message.matches("\\d{4}.*"))
			{
				String tmp = message.substring(0, 4);
				try
				{
					act = ActivityConstants.get(Integer.parseInt(tmp));
				} catch (NumberFormatException e) {}
				if (act != ActivityConstants.UNKNOWN)
				{
					this.setToolTipText(ActivityConstants.get(Integer.parseInt(tmp)).toString());
				}
			}
			return cm;
		}
	}

	private class SeverityRenderer extends DefaultTableCellRenderer
	{
		private static final long serialVersionUID = -6290858535527944851L;

		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column)
		{
			// Column 1 holds level names as strings. SEVERE is red, WARNING dark red, INFO blue,
			// CONFIG green, the two socket levels gray and the rest black; SEVERE is matched by
			// name, the others by comparing Level.parse's result with ==. Non-string values keep
			// the color set by the superclass call.
			Component cm = super.getTableCellRendererComponent(table, value, isSelected,
					hasFocus, row, column);
			
			if (value instanceof String)
			{
				String str = (String)value;
				if (str.equals(Level.SEVERE.toString()))
				{
					setForeground(Color.RED);
				}
				else if (Level.parse(str) == Level.WARNING)
				{
					setForeground(new Color(160, 0, 0));
				}
				else if (Level.parse(str) == Level.INFO)
				{
					setForeground(Color.BLUE);
				}
				else if (Level.parse(str) == Level.CONFIG)
				{
					setForeground(new Color(0, 160, 0));
				}
				else if (Level.parse(str) == PdmLog.SOCKET)
				{
					setForeground(Color.GRAY);
				}
				else if (Level.parse(str) == PdmLog.SOCKET_TRACE)
				{
					setForeground(Color.GRAY);
				}
				else
				{
					setForeground(Color.BLACK);
				}
			}
			return cm;
		}
	}

	//---------------------------------------------------------------------------
	public void saveToFile(File file) throws IOException
	{
		// Writes each record of the base model, regardless of filter and sort, as one line of the
		// form [timestamp][LEVEL] message with CRLF endings, UTF-8 encoded; FileOutputStream
		// overwrites an existing file.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

		// The model's monitor is held while its rows are read.
		synchronized (logBufferTableModel)
		{
			OutputStream os = new FileOutputStream(file);
			OutputStreamWriter writer = new OutputStreamWriter(os, "UTF-8");
			
			for (int i = 0 ; i < logBufferTableModel.getRowCount() ; ++i)
			{
				LogRecord record = (LogRecord)logBufferTableModel.getObjectAtRow(i);
				StringBuffer sb = new StringBuffer();
				sb.append("[");
				sb.append(dateFormat.format(new Date(record.getMillis())));
				sb.append("]");
				sb.append("[");
				sb.append(record.getLevel());
				sb.append("] ");
				sb.append(record.getMessage());
				sb.append("\r\n");
				writer.append(sb.toString());
			}
			// Closing the writer flushes the buffered text into the stream.
			writer.close();
			os.close();
		}
		// Once the file is written, a line naming it goes to this class's logger.
		logger.log(new LogRecord(Level.INFO, "Log records saved to file: " + file.getName()));		
	}
	
	// =========================================================================
	//   Methods inherited from PdmDialog.
	// =========================================================================

	@Override
   protected void doApply()
   {
		// Apply only closes the dialog.
		closeDialog();
   }

	@Override
   protected void doClose()
   {
		// Filters persist only when saveFilterState is set, stored as each selection's display
		// text.
		if (saveFilterState)
		{
			UserSettings.getInstance().setString("com.ralvenex.pdmgui.presentation.logging.filterLevel", levelFilterCombo.getSelectedItem().toString());
			UserSettings.getInstance().setString("com.ralvenex.pdmgui.presentation.logging.filterDirection", directionFilterCombo.getSelectedItem().toString());
			UserSettings.getInstance().setString("com.ralvenex.pdmgui.presentation.logging.filterActivity", activityFilterCombo.getSelectedItemData().toString());
		}			
		// With the buffer listener removed and dialog cleared, the next displayDialog creates and
		// registers a fresh instance.
		LogBuffer.getInstance().removeListener(bufferListener);
		dialog = null;
   }

	@Override
   protected FocusTraversal getFocusTraversal()
   {
		return focusTraversal;
   }

	@Override
   protected JPanel getPanel()
   {
		// The panel is built on the first request only; later calls return the same one.
		if (panel == null)
		{
			// build the panel
			build();			
		}
		return panel;
   }

	@Override
   protected boolean hasValidInput()
   {
		// Nothing in this dialog needs checking, so input is always accepted.
		return true;
   }
	
	public static void main(String[] args)
	{
		// Standalone start: logging and UI are set up first, then the dialog opens with the saved
		// filters.
		PdmInitializer.setupLogging();
		PdmInitializer.initializeUI();
		LogPresenterDialog.displayDialog();
	}
}
