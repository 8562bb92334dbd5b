/*
 * Shows a split view with a tree of parameter branches on the left and a table of the selected
 * branch's parameters on the right. Until setParameterValues or setTemplateParameters runs, the
 * left side holds an animated busy label instead of the tree. Selecting a tree node hands that
 * branch's parameters to the single ParametersTableModel. Every table model change repaints the
 * tree, because each node's colour is derived from the validity, modification and selection of all
 * parameters beneath it. The table builds a fresh editor for each edit: a checkbox for the select
 * column, a combo box for enumerated values, or a text field that shows a validation balloon.
 * setParameterDefinition must run before the methods that read or write parameter values, since
 * they dereference the installed branch.
 */
package com.ralvenex.pdmgui.presentation.parameters;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.gui.GrayWhiteTable;
import com.ralvenex.pdmgui.model.Pair;
import com.ralvenex.pdmgui.model.parameters.CertificateTreeBranch;
import com.ralvenex.pdmgui.model.parameters.Parameter;
import com.ralvenex.pdmgui.model.parameters.ParameterHelpRequestListener;
import com.ralvenex.pdmgui.model.parameters.ParameterTreeBranch;
import com.ralvenex.pdmgui.presentation.ComboBoxItem;
import com.ralvenex.pdmgui.presentation.ImageRenderer;
import com.ralvenex.pdmgui.presentation.PdmTableScrollPane;
import com.ralvenex.pdmgui.presentation.balloontip.BalloonTip;
import com.ralvenex.pdmgui.presentation.balloontip.BalloonTip.Alignment;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultTreeCellRenderer;

public class ParametersPanel
	extends JPanel
{
	/**
	 * Used only when the tree renderer receives a node that is not a ParameterTreeBranch.
	 */
	private static final Logger logger = Logger.getLogger(ParametersPanel.class.getName());
	private static final long serialVersionUID = 7948486901147419683L;

	/**
	 * Listeners are called in registration order; a listener added twice is called twice.
	 */
	private ArrayList<ParameterHelpRequestListener> parameterHelpRequestListeners = new ArrayList<ParameterHelpRequestListener>();
	private JTree tree;
	private ParameterTable table;
	private ParametersTableModel tableModel;
	private JScrollPane tableScrollPane;
	private JScrollPane treeScrollPane;
	private JSplitPane splitPane;
	private static final String BUSY_ICON_PATH = "/com/ralvenex/pdmgui/presentation/images/busy.gif";
	private static final String HELP_ICON_PATH = "/com/ralvenex/pdmgui/presentation/images/help.png";

	/**
	 * Shown in the left half of the split pane until parameter values arrive and the tree replaces
	 * it.
	 */
	private ImageIcon busyIcon;

	/**
	 * Also passed to the table model as its template flag, which adds the leading boolean select
	 * column at index 0 and shifts the other columns right by one.
	 */
	private boolean showSelectColumn;
	private FocusTraversal focusTraversal;
	private ParameterTreeBranch parameterTree;
	private CertificateTreeBranch certificateTree;

	public ParametersPanel(boolean showSelectColumn)
	{
		super();
		this.showSelectColumn = showSelectColumn;
		build();
	}

	/**
	 * The first call builds and configures the table. Later calls come from every tree selection
	 * and only reattach the same model, so renderers, key handling and the model listener are set
	 * up once.
	 */
	private void createTable()
	{
		if (table != null)
		{
			table.setModel(tableModel);
		}
		else
		{
			table = new ParameterTable(tableModel);
			// Tells JTable to stop editing when focus leaves the table, so a typed value is
			// committed instead of staying in an open editor.
			table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
			table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			table.setRowSelectionAllowed(true);
			table.setColumnSelectionAllowed(false);
			table.setFocusable(true);

			// Set cell renderers for parameter name and value columns
			table.setGridColor(table.getBackground());
			table.getColumnModel().getColumn(tableModel.getParameterNameColumnNo()).setCellRenderer(new ParameterNameRenderer(tableModel));
			table.getColumnModel().getColumn(tableModel.getParameterValueColumnNo()).setCellRenderer(new ParameterValueRenderer(tableModel));

			// set selected column size.
			if (showSelectColumn)
			{
				// Caps the checkbox column at 60 pixels so most of the width goes to name and
				// value.
				table.getColumnModel().getColumn(tableModel.getSelectColumnNo()).setMaxWidth(60);
			}

			// The tree colours depend on parameter state, so any table change repaints the tree.
			// The property change always passes differing old and new values, so that
			// registered listeners are notified on every change.
			tableModel.addTableModelListener(new TableModelListener()
			{
				@Override
				public void tableChanged(TableModelEvent e)
				{
					tree.repaint();
					firePropertyChange("tableUpdated", false, true);
				}
			});

			table.addKeyListener(new KeyListener()
			{
				@Override
				public void keyReleased(KeyEvent e)
				{
				}

				@Override
				public void keyTyped(KeyEvent e)
				{
				}

				@Override
				public void keyPressed(KeyEvent e)
				{
					// With no selected row, neither F2 nor space has a target, so the key is
					// ignored.
					int row = table.getSelectedRow();
					if (row < 0)
						return;

					// F2 keeps the row and moves the column selection onto the value cell, ready
					// for editing.
					if (e.getKeyCode() == KeyEvent.VK_F2) {
						int column = tableModel.getParameterValueColumnNo();
						table.setRowSelectionInterval(row, row);
						table.setColumnSelectionInterval(column, column);
					} else if ((e.getKeyCode() == KeyEvent.VK_SPACE) && (showSelectColumn)) {
						int column = tableModel.getSelectColumnNo();
						boolean value = (Boolean)table.getValueAt(row, column);
						table.setValueAt(!value, row, column);
						column = tableModel.getParameterNameColumnNo();
						table.setRowSelectionInterval(row, row);
						e.consume();
					}
				}
			});

			// The model returns "?" for every help cell, and the renderer maps that key to the
			// help icon. Width is fixed at 25 pixels and cannot be resized.
			TableColumn helpCol = table.getColumnModel().getColumn(tableModel.getHelpColumnNo());
			helpCol.setMaxWidth(25);
			ImageRenderer ir = new ImageRenderer();
			ir.add("?", new ImageIcon(getClass().getResource(HELP_ICON_PATH)), "");
			ir.setAlignmentX(0.5f);
			helpCol.setCellRenderer(ir);
			helpCol.setResizable(false);
		}
	}

	/**
	 * The model must exist before createTable, which reads its column numbers. The left pane
	 * starts as the busy label; the tree scroll pane is only swapped in once values are set.
	 */
	private void build()
	{
		focusTraversal = new FocusTraversal();

		// Both sides get a 150 by 150 minimum so the divider cannot collapse either one.
		Dimension paramDimension = new Dimension(150, 150);
		setLayout(new BorderLayout());

		tree = new JTree();
		tree.setRootVisible(false);
		// A double-click expands or collapses a branch, so a single click only selects it.
		tree.setToggleClickCount(2);
		tree.setShowsRootHandles(true);
		tree.setCellRenderer(new ParameterTreeNodeRenderer());
		tree.addTreeSelectionListener(new ParameterTreeSelectionListener());

		tree.addMouseListener(new MouseListener()
		{
			@Override
			public void mouseReleased(MouseEvent e)
			{
				// Empty
			}

			@Override
			public void mousePressed(MouseEvent e)
			{
				// Empty
			}

			@Override
			public void mouseExited(MouseEvent e)
			{
				// Empty
			}

			@Override
			public void mouseEntered(MouseEvent e)
			{
				// Empty
			}

			@Override
			public void mouseClicked(MouseEvent e)
			{
				// Clicking empty space clears the selection. Through the selection listener, this
				// also empties the table.
				if (tree.getRowForLocation(e.getX(), e.getY()) == -1)
					tree.clearSelection();
			}
		});

		tree.addFocusListener(new FocusListener()
		{
			@Override
			public void focusLost(FocusEvent e)
			{
			}

			@Override
			public void focusGained(FocusEvent e)
			{
				// Make sure a tree node is always selected
				if ((tree.getSelectionCount() == 0) && (tree.getRowCount() > 0))
				{
					tree.setSelectionRow(0);
				}
			}
		});

		treeScrollPane = new JScrollPane(tree);
		treeScrollPane.setMinimumSize(paramDimension);

		tableModel = new ParametersTableModel(showSelectColumn);
		createTable();

		tableScrollPane = new PdmTableScrollPane(table);
		tableScrollPane.setMinimumSize(paramDimension);

		busyIcon = new ImageIcon(getClass().getResource(BUSY_ICON_PATH));
		JLabel busyLabel = new JLabel(busyIcon);
		busyLabel.setMinimumSize(paramDimension);

		splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, busyLabel, tableScrollPane);

		add(splitPane, BorderLayout.CENTER);

		// Registration order sets the traversal order: tree first, then table.
		focusTraversal.addNextComponent(tree);
		focusTraversal.addNextComponent(table);
	}

	/**
	 * Keeps the table in step with the tree selection. A selected branch loads its parameters, and
	 * an empty selection clears the table.
	 */
	private final class ParameterTreeSelectionListener
		implements TreeSelectionListener
	{
		@Override
		public void valueChanged(TreeSelectionEvent e)
		{
			if (tree.getSelectionPath() != null)
			{
				createTable();

				// The divider position is saved and restored around the component swap so the tree
				// width stays as the user left it.
				int position = splitPane.getDividerLocation();
				splitPane.setRightComponent(new JScrollPane(table));
				splitPane.setDividerLocation(position);

				// The cast holds because ParametersTreeModel only hands out ParameterTreeBranch
				// nodes.
				final ParameterTreeBranch selectedNode = (ParameterTreeBranch) (tree.getSelectionPath().getLastPathComponent());

				// Loading runs on a later event-queue turn. Any edit still open then is cancelled,
				// so its pending value is discarded instead of being applied to whatever parameter
				// sits in that row after the swap.
				SwingUtilities.invokeLater(new Runnable()
				{
					@Override
					public void run()
					{
						if (table.isEditing())
						{
							table.getCellEditor().cancelCellEditing();
						}
						tableModel.setParameters(selectedNode.getParameters());
					}
				});
			}
			else
			{
				tableModel.clear();
			}
		}
	}

	/**
	 * Each enumeration entry is a Pair of stored data value and display name. The entry whose data
	 * equals the parameter's current value is preselected. For example, with current value "2" and
	 * entries ("1","Low"), ("2","High"), "High" is selected. If nothing matches, the combo box
	 * keeps the first item added as its selection.
	 */
	private DefaultCellEditor createEnumCellEditor(Parameter parameter)
	{
		List<?> enums = parameter.getEnumeration().getValues();
		JComboBox comboBox = new JComboBox();

		for (Object item : enums)
		{
			Pair enumPair = (Pair) item;
			String value = (String) enumPair.first();
			String dispName = (String) enumPair.second();
			ComboBoxItem comboItem = new ComboBoxItem(value, dispName);

			comboBox.addItem(comboItem);

			if (parameter.getDataValue().equals(value))
			{
				comboBox.setSelectedItem(comboItem);
			}
		}

		comboBox.setBorder(BorderFactory.createEmptyBorder());
		DefaultCellEditor cellEditor = new DefaultCellEditor(comboBox);

		return cellEditor;
	}

	/**
	 * Replaces the whole tree model. Until this runs, parameterTree is null and the value,
	 * template and changed-parameter methods would fail.
	 */
	public void setParameterDefinition(ParameterTreeBranch root)
	{
		parameterTree = root;
		tree.setModel(new ParametersTreeModel(parameterTree));
	}

	public void setCertificateDefinition(CertificateTreeBranch root)
	{
		certificateTree = root;
	}

	/**
	 * Pushes values into the branches, swaps the busy label for the tree, and asks for focus. Once
	 * focus arrives, the focus listener selects the first row, which fills the table.
	 */
	public void setParameterValues(Map<String, String> map)
	{
		parameterTree.setParameterValues(map);
		splitPane.setLeftComponent(treeScrollPane);
		tree.requestFocusInWindow();
	}

	/**
	 * setCertificateDefinition must have been called first, since certificateTree is dereferenced
	 * directly.
	 */
	public void setCertificateValues(Map<String, String> map)
	{
		certificateTree.setCertificateValues(map);
	}

	public Map<String, String> getChangedParameters()
	{
		return parameterTree.getChangedParameters();
	}

	/**
	 * Before any definition is set, reports no invalid parameters.
	 */
	public boolean hasInvalidParameters()
	{
		if (parameterTree != null)
			return parameterTree.hasInvalidParameters();
		return false;
	}

	/**
	 * Before any definition is set, reports no modifications.
	 */
	public boolean hasModifiedParameters()
	{
		if (parameterTree != null)
			return parameterTree.hasModifiedParameters();
		return false;
	}

	public FocusTraversal getFocusTraversal()
	{
		return focusTraversal;
	}

	/**
	 * Like setParameterValues, this reveals the tree, but it does not request focus.
	 */
	public void setTemplateParameters(Map<String, String> selectedParameters)
	{
		parameterTree.setSelectedParameters(selectedParameters);
		splitPane.setLeftComponent(treeScrollPane);
	}

	public Map<String, String> getSelectedParameters()
	{
		return parameterTree.getSelectedParameters();
	}

	public void addHelpRequestListener(ParameterHelpRequestListener listener)
	{
		parameterHelpRequestListeners.add(listener);
	}

	public void removeHelpRequestListener(ParameterHelpRequestListener listener)
	{
		parameterHelpRequestListeners.remove(listener);
	}

	/**
	 * Listeners run synchronously on the calling thread, one after another.
	 */
	private void fireHelpRequestAction(Parameter parameter)
	{
		for (ParameterHelpRequestListener listener : parameterHelpRequestListeners)
		{
			listener.showHelpRequest(parameter);
		}
	}

	/**
	 * The table creates a new editor on every getCellEditor call, so listeners and balloon state
	 * belong to a single edit and are never shared between cells.
	 */
	private class ParameterTable
		extends GrayWhiteTable
	{
		private static final long serialVersionUID = 2428596732924659019L;

		public ParameterTable(ParametersTableModel model)
		{
			super(model);
			disableSorting();
			addMouseListener(new TableMouseListener());
		}

		@Override
		public TableCellEditor getCellEditor(int row, int column)
		{
			// The select column exists only when showSelectColumn is true; otherwise column 0 is
			// the name column.
			if (showSelectColumn && (column == tableModel.getSelectColumnNo()))
			{
				JCheckBox checkBox = new JCheckBox();
				checkBox.setHorizontalAlignment(SwingConstants.CENTER);

				DefaultCellEditor cellEditor = new DefaultCellEditor(checkBox);
				return cellEditor;
			}
			else if (column == tableModel.getParameterValueColumnNo())
			{
				final Parameter parameter = tableModel.getParameter(row);

				if (parameter.hasEnumeration())
				{
					return createEnumCellEditor(parameter);
				}
				else
				{

					final JTextField textField = new JTextField();
					final DefaultCellEditor defaultCellEditor = new DefaultCellEditor(textField);
					textField.setBorder(BorderFactory.createEmptyBorder());
					// Editing starts on a single click instead of JTable's default double click.
					defaultCellEditor.setClickCountToStart(1);
					textField.addFocusListener(new FocusListener()
					{
						@Override
						public void focusLost(FocusEvent e)
						{
							// Leaving the text field commits the edit, which passes the text to
							// the model's setValueAt.
							defaultCellEditor.stopCellEditing();
						}

						@Override
						public void focusGained(FocusEvent e)
						{
							textField.selectAll();
						}
					});
					textField.addKeyListener(new KeyListener()
					{
						@Override
						public void keyPressed(KeyEvent e)
						{
							// Escape discards and Enter commits. Both are consumed so the table
							// does not also act on the key.
							if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
							{
								defaultCellEditor.cancelCellEditing();
								e.consume();
							}
							else if (e.getKeyCode() == KeyEvent.VK_ENTER)
							{
								defaultCellEditor.stopCellEditing();
								e.consume();
							}
						}

						@Override
						public void keyReleased(KeyEvent e)
						{
						}

						@Override
						public void keyTyped(KeyEvent e)
						{
						}
					});

					// Each caret move re-validates the whole text. Invalid text shows a balloon
					// with the parameter's input help, and valid text hides it. While a balloon is
					// already open, a further invalid text leaves it as is.
					textField.addCaretListener(new CaretListener()
					{
						private BalloonTip balloonTip = null;
						private void closeBalloon()
						{
							if (balloonTip != null)
							{
								balloonTip.setVisible(false);
								balloonTip = null;
							}
						}

						private void showBalloon(Component component, String msg)
						{
							displayBalloon(component, Alignment.LEFT_ALIGNED_ABOVE, msg);
						}
						private void displayBalloon(Component component, Alignment alignment, String msg)
						{
							// A field not yet placed in the table has no parent to anchor the
							// balloon to, so nothing is shown; the next caret update tries again.
							if (component.getParent() == null)
								return;

							if (balloonTip == null)
							{
								balloonTip = BalloonTip.createRoundedBalloonTip(component, alignment, Color.BLACK, new Color(255, 255, 225), 10, 15, 20, 7, 7, true);
								Icon buttonIcon = new ImageIcon(ParametersPanel.class.getResource("/com/ralvenex/pdmgui/presentation/images/balloontip/infoicon.gif"));
								balloonTip.setIcon(buttonIcon);
								balloonTip.setText("<html>" + msg + "</html>");
								balloonTip.setVisible(true);
							}
						}

						@Override
						public void caretUpdate(CaretEvent e)
						{
							JTextField textField = (JTextField) e.getSource();
							if (!parameter.isValidValue(textField.getText()))
							{
								showBalloon(textField, parameter.getInputHelpText());
							}
							else
							{
								closeBalloon();
							}
						}
					});

					return defaultCellEditor;
				}
			}
			else
			{
				// Name and help columns are not editable in the model, so JTable does not normally
				// start an edit that reaches this editor.
				return new DefaultCellEditor(new JTextField());
			}
		}
	}

	/**
	 * A click acts on the current selection, not the click location. Because the press has already
	 * selected the clicked cell, a click on a help icon requests help for that row's parameter.
	 */
	private class TableMouseListener
		implements MouseListener
	{

		@Override
		public void mouseReleased(MouseEvent arg0)
		{
		}

		@Override
		public void mousePressed(MouseEvent arg0)
		{
		}

		@Override
		public void mouseExited(MouseEvent arg0)
		{
		}

		@Override
		public void mouseEntered(MouseEvent arg0)
		{
		}

		@Override
		public void mouseClicked(MouseEvent arg0)
		{
			if (table.getSelectedColumn() == tableModel.getHelpColumnNo())
			{
				Parameter parameter = tableModel.getParameter(table.getSelectedRow());
				fireHelpRequestAction(parameter);
			}
		}

	}

	/**
	 * Colours each node by its aggregate parameter state. Selected nodes use that colour as
	 * background with white text; unselected nodes use it as text colour.
	 */
	private class ParameterTreeNodeRenderer
		extends DefaultTreeCellRenderer
	{
		private static final long serialVersionUID = -1612102581265862946L;

		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
		{
			//
			// Set default first (defined method in base object)
			//
			super.getTreeCellRendererComponent(ParametersPanel.this.tree, value, sel, expanded, leaf, row, hasFocus);

			if (value instanceof ParameterTreeBranch)
			{
				ParameterTreeBranch branchInfo = (ParameterTreeBranch) value;

				ParameterColorPriority color = getBranchColor(branchInfo);
				setBackgroundSelectionColor(color.getColor());
				if (sel)
				{
					setForeground(Color.WHITE);
				}
				else
				{
					setForeground(color.getColor());
				}
			}
			else
			{
				logger.severe("Unable to cast tree cell to a ParameterBranch.");
			}

			return this;
		}

		/**
		 * Recursively folds sub-branches and own parameters into one priority. Any invalid
		 * parameter anywhere below returns INVALID at once; otherwise getHighest keeps the
		 * strongest of NORMAL, MODIFIED and TEMPLATE. For example, a leaf with one modified
		 * parameter gives MODIFIED, and every ancestor then gets at least that. The whole subtree
		 * is walked on each paint.
		 */
		private ParameterColorPriority getBranchColor(ParameterTreeBranch branch)
		{
			ParameterTreeBranch[] subBranches = branch.getBranches();
			ParameterColorPriority colorPriority = ParameterColorPriority.NORMAL;

			for (ParameterTreeBranch b : subBranches)
			{
				ParameterColorPriority priority = getBranchColor(b);
				if (priority.equals(ParameterColorPriority.INVALID))
					return ParameterColorPriority.INVALID;
				else
					colorPriority = ParameterColorPriority.getHighest(colorPriority, priority);
			}

			for (Parameter param : branch.getParameters())
			{
				if (!param.isValid())
				{
					return ParameterColorPriority.INVALID;
				}
				else if (param.isModified())
				{
					colorPriority = ParameterColorPriority.getHighest(colorPriority, ParameterColorPriority.MODIFIED);
				}
				if (param.isSelected())
				{
					colorPriority = ParameterColorPriority.getHighest(colorPriority, ParameterColorPriority.TEMPLATE);
				}
			}
			return colorPriority;
		}
	}

	public void addTableModelListener(TableModelListener listener)
	{
		tableModel.addTableModelListener(listener);
	}

	public void removeTableModelListener(TableModelListener listener)
	{
		tableModel.removeTableModelListener(listener);
	}

	/**
	 * Forces the table to reload all rows; through the model listener, this also repaints the
	 * tree.
	 */
	public void tableModelChanged()
	{
		tableModel.fireTableDataChanged();
	}
}
