/*
 * A Swing panel that shows a tree of parameter branches beside a table of the selected branch's
 * parameters, inside a horizontal split pane. The left side holds a busy icon until
 * setParameterValues or setTemplateParameters swaps the tree in. Selecting a tree node reloads the
 * table model with that branch's parameters on a later event-queue pass. Every table model change
 * repaints the tree, so branch colours follow validity and edit state. A right-click popup adds
 * list items to a ParameterList or marks a ParameterListItem removed. setParameterDefinition must
 * run before the value, template and query methods, and setCertificateDefinition before
 * setCertificateValues, since those dereference the stored branches without a null check.
 */
package com.ralvenex.pdmgui.presentation.parameters;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.gui.GrayWhiteTable;
import com.ralvenex.pdmgui.model.Pair;
import com.ralvenex.pdmgui.model.parameters.CertificateTreeBranch;
import com.ralvenex.pdmgui.model.parameters.Parameter;
import com.ralvenex.pdmgui.model.parameters.ParameterHelpRequestListener;
import com.ralvenex.pdmgui.model.parameters.ParameterList;
import com.ralvenex.pdmgui.model.parameters.ParameterListItem;
import com.ralvenex.pdmgui.model.parameters.ParameterTreeBranch;
import com.ralvenex.pdmgui.presentation.ComboBoxItem;
import com.ralvenex.pdmgui.presentation.ImageRenderer;
import com.ralvenex.pdmgui.presentation.PdmTableScrollPane;
import com.ralvenex.pdmgui.presentation.balloontip.BalloonTip;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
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

/**
 * A panel that displays parameter values in a hierarchical tree structure.
 */
public class ParametersPanel extends JPanel {
    /**
     * Used by the tree renderer for nodes that are not branches, and by addListItem when a list
     * refuses a new item.
     */
    private static final Logger logger = Logger.getLogger(ParametersPanel.class.getName());

    private static final long serialVersionUID = 7948486901147419683L;

    /**
     * Menu labels are translated once, when the class loads, so a later language change does not
     * relabel an existing menu.
     */
    private static final String MENU_ADD = Translator.translate(TranslationId.EDIT_PARM_MENU_ADD);
    private static final String MENU_DELETE = Translator.translate(TranslationId.EDIT_PARM_MENU_DELETE);

    /**
     * Help listeners are called in the order added; the same listener added twice is called twice.
     */
    private ArrayList<ParameterHelpRequestListener> parameterHelpRequestListeners;

    private JTree tree;

    /**
     * Created once by createTable and kept; later calls to createTable only rebind the model, so
     * the renderers and listeners are never duplicated.
     */
    private ParameterTable table;
    private ParametersTableModel tableModel;

    /**
     * Wraps the table only until the first tree selection, which puts the table in a fresh
     * JScrollPane as the right split component.
     */
    private JScrollPane tableScrollPane;
    private JScrollPane treeScrollPane;
    private JSplitPane splitPane;

    private final static String BUSY_ICON_PATH = "/com/ralvenex/pdmgui/presentation/images/busy.gif";
    private final static String HELP_ICON_PATH = "/com/ralvenex/pdmgui/presentation/images/help.png";
    private final static String PARAMETER_LIST_ICON_PATH = "/com/ralvenex/pdmgui/presentation/images/parameter_list_folder.png";
    private final static String PARAMETER_LIST_ITEM_ICON_PATH = "/com/ralvenex/pdmgui/presentation/images/parameter_list_item.png";

    private ImageIcon parameterListIcon;
    private ImageIcon parameterListItemIcon;

    private ImageIcon busyIcon;

    /**
     * Fixed at construction; decides whether the model has a select column, whether that column
     * gets a checkbox editor, and whether SPACE toggles it.
     */
    private boolean showSelectColumn;

    /**
     * Keyboard focus order built in build: tree first, then table.
     */
    private FocusTraversal focusTraversal;

    /**
     * Null until setParameterDefinition; the has... checks guard against that, the other
     * delegating methods do not.
     */
    private ParameterTreeBranch parameterTree;
    private CertificateTreeBranch certificateTree;

    private JPopupMenu popupMenu;
    private JMenuItem addPopupMenuItem;
    private JMenuItem deletePopupMenuItem;
    /**
     * One listener serves both menu items and tells them apart by event source.
     */
    private PopupMenuActionListener popupMenuListener = new PopupMenuActionListener();

    public ParametersPanel(boolean showSelectColumn) {
        parameterHelpRequestListeners = new ArrayList<ParameterHelpRequestListener>();
        // Must be set before build, because build passes it to the table model and createTable
        // reads it.
        this.showSelectColumn = showSelectColumn;
        build();
    }

    /**
     * Create and configure the table that shows available parameters.
     */
    private void createTable() {
        if (table != null) {
            table.setModel(tableModel);
            return;
        }
        table = new ParameterTable(tableModel);
        // Makes JTable stop the active edit when focus leaves the table, so a value typed and then
        // abandoned by clicking elsewhere is still committed.
        table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setRowSelectionAllowed(true);
        table.setColumnSelectionAllowed(false);
        table.setFocusable(true);
        // Grid colour equal to the background hides the grid lines without turning them off.
        table.setGridColor(table.getBackground());

        TableColumn parameterNameColumn = table.getColumnModel().getColumn(
                tableModel.getParameterNameColumnNo());
        parameterNameColumn.setCellRenderer(new ParameterNameRenderer(tableModel));

        TableColumn parameterValueColumn = table.getColumnModel().getColumn(
                tableModel.getParameterValueColumnNo());
        parameterValueColumn.setCellRenderer(new ParameterValueRenderer(tableModel));

        if (this.showSelectColumn) {
            TableColumn selectColumn = table.getColumnModel().getColumn(
                    tableModel.getSelectColumnNo());
            selectColumn.setMaxWidth(60);
        }

        // Fires on every model change, including setParameters and clear, so the tree renderer
        // recomputes branch colours after each edit.
        tableModel.addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent event) {
                tree.repaint();
                // Old and new values differ, so PropertyChangeSupport always passes it on.
                firePropertyChange("tableUpdated", false, true);
            }
        });

        table.addKeyListener(new KeyListener() {

            @Override
            public void keyPressed(KeyEvent event) {
                int row = table.getSelectedRow();
                // Nothing to act on without a selected row.
                if (row < 0) {
                    return;
                }

                // F2 moves the column selection to the value column of the current row, so the
                // next edit goes to the value.
                if (event.getKeyCode() == KeyEvent.VK_F2) {
                    int valueCol = tableModel.getParameterValueColumnNo();
                    table.setRowSelectionInterval(row, row);
                    table.setColumnSelectionInterval(valueCol, valueCol);
                } else if (event.getKeyCode() == KeyEvent.VK_SPACE && showSelectColumn) {
                    int selectCol = tableModel.getSelectColumnNo();
                    // The cast unboxes a Boolean, so the select column must never hold null for a
                    // row.
                    boolean value = (boolean) table.getValueAt(row, selectCol);
                    table.setValueAt(!value, row, selectCol);
                    tableModel.getParameterNameColumnNo();
                    // Keeps the row selected after the value change, which may have refreshed the
                    // table.
                    table.setRowSelectionInterval(row, row);

                    event.consume();
                }
            }

            @Override
            public void keyReleased(KeyEvent event) {
            }

            @Override
            public void keyTyped(KeyEvent event) {
            }

        });

        // The help column is pinned to 25 pixels and cannot be resized; the renderer registers the
        // help icon under the key "?".
        TableColumn helpColumn = table.getColumnModel().getColumn(tableModel.getHelpColumnNo());
        helpColumn.setMaxWidth(25);
        ImageRenderer imageRenderer = new ImageRenderer();
        ImageIcon icon = new ImageIcon(getClass().getResource(HELP_ICON_PATH));
        imageRenderer.add("?", icon, "");
        imageRenderer.setAlignmentX(0.5f);
        helpColumn.setCellRenderer(imageRenderer);
        helpColumn.setResizable(false);
    }

    /**
     * Builds the tree and its listeners, the popup menu, the table model and table, and the split
     * pane, in that order; the model must exist before createTable reads its column numbers.
     */
    private void build() {
        focusTraversal = new FocusTraversal();

        // Each side of the split pane keeps at least 150 by 150 pixels.
        Dimension minimumSplitSize = new Dimension(150, 150);

        setLayout(new BorderLayout());

        parameterListIcon = new ImageIcon(getClass().getResource(PARAMETER_LIST_ICON_PATH));
        parameterListItemIcon = new ImageIcon(getClass().getResource(PARAMETER_LIST_ITEM_ICON_PATH));

        tree = new JTree();
        tree.setRootVisible(false);
        // A double click expands or collapses a node; a single click only selects it.
        tree.setToggleClickCount(2);
        tree.setShowsRootHandles(true);
        tree.setCellRenderer(new ParameterTreeNodeRenderer());
        tree.addTreeSelectionListener(new ParameterTreeSelectionListener());
        tree.addMouseListener(new MouseListener() {
            @Override
            public void mouseClicked(MouseEvent event) {
                // A click below or beside all rows clears the selection, which makes the selection
                // listener clear the table.
                int selectedRow = tree.getRowForLocation(event.getX(), event.getY());
                if (selectedRow == -1) {
                    tree.clearSelection();
                }
            }

            @Override
            public void mouseEntered(MouseEvent event) {
            }

            @Override
            public void mouseExited(MouseEvent event) {
            }

            @Override
            public void mousePressed(MouseEvent event) {
            }

            @Override
            public void mouseReleased(MouseEvent event) {
            }

        });
        tree.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent event) {
                // Selecting the first row on focus gives keyboard users a current node at once,
                // and through the selection listener it also fills the table.
                if (tree.getSelectionCount() == 0 && tree.getRowCount() > 0) {
                    tree.setSelectionRow(0);
                }
            }

            @Override
            public void focusLost(FocusEvent event) {
            }
        });
        // The same popup listener watches press, click and release, because platforms differ in
        // which of them is the popup trigger.
        PopupListener popupListener = new PopupListener();
        tree.addMouseListener(popupListener);

        popupMenu = new JPopupMenu();
        addPopupMenuItem = new JMenuItem(MENU_ADD);
        addPopupMenuItem.addActionListener(popupMenuListener);
        popupMenu.add(addPopupMenuItem);
        deletePopupMenuItem = new JMenuItem(MENU_DELETE);
        deletePopupMenuItem.addActionListener(popupMenuListener);
        popupMenu.add(deletePopupMenuItem);

        treeScrollPane = new JScrollPane(tree);
        treeScrollPane.setMinimumSize(minimumSplitSize);

        tableModel = new ParametersTableModel(this.showSelectColumn);

        createTable();

        tableScrollPane = new PdmTableScrollPane(table);
        tableScrollPane.setMinimumSize(minimumSplitSize);

        busyIcon = new ImageIcon(getClass().getResource(BUSY_ICON_PATH));
        JLabel busyLabel = new JLabel(busyIcon);
        busyLabel.setMinimumSize(minimumSplitSize);

        // The busy label holds the left side until setParameterValues or setTemplateParameters
        // replaces it with the tree.
        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, busyLabel, tableScrollPane);
        add(splitPane, BorderLayout.CENTER);

        // Tab order: tree, then table.
        focusTraversal.addNextComponent(tree);
        focusTraversal.addNextComponent(table);
    }

    /**
     * Reacts to every tree selection change; a non-null path loads that branch into the table, a
     * null path clears it.
     */
    private final class ParameterTreeSelectionListener implements TreeSelectionListener {
        @Override
        public void valueChanged(TreeSelectionEvent e) {
            if (tree.getSelectionPath() != null) {
                createTable();
                // The divider position is saved and restored because replacing the right component
                // can move it.
                final int divider = splitPane.getDividerLocation();
                splitPane.setRightComponent(new JScrollPane(table));
                splitPane.setDividerLocation(divider);
                // The cast assumes every node the tree model yields is a ParameterTreeBranch;
                // selectedNode is captured now, so the deferred task loads this branch even if the
                // selection changes again first.
                final ParameterTreeBranch selectedNode = (ParameterTreeBranch) tree
                        .getSelectionPath().getLastPathComponent();
                // Deferred to a later event-queue pass; cancelling rather than stopping the edit
                // discards unfinished text, so it is not written into whatever parameter takes
                // that row index once the new list is loaded.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        if (table.isEditing()) {
                            table.getCellEditor().cancelCellEditing();
                        }
                        tableModel.setParameters(selectedNode.getParameters());
                    }
                });
            } else {
                tableModel.clear();
            }
        }
    }

    /**
     * Builds a fresh combo box editor for each edit from the enumeration's (id, text) pairs. The
     * item whose id equals the current data value is preselected; for example, with pairs
     * ("a","Alpha"), ("b","Beta") and data value "b", Beta is shown. If nothing matches, the combo
     * keeps its first added item. getDataValue must not return null, since equals is called on it.
     */
    private DefaultCellEditor createEnumCellEditor(Parameter parameter) {
        List<Pair<String, String>> values = parameter.getEnumeration().getValues();

        JComboBox comboBox = new JComboBox();
        for (Pair<String, String> value : values) {
            String id = value.first();
            String text = value.second();
            ComboBoxItem<String> comboBoxItem = new ComboBoxItem<String>(id, text);
            comboBox.addItem(comboBoxItem);
            if (parameter.getDataValue().equals(id)) {
                comboBox.setSelectedItem(comboBoxItem);
            }
        }
        comboBox.setBorder(BorderFactory.createEmptyBorder());
        return new DefaultCellEditor(comboBox);
    }

    /**
     * Replaces only the tree model; the table keeps its rows until the next selection change.
     */
    public void setParameterDefinition(ParameterTreeBranch parameterTree) {
        this.parameterTree = parameterTree;
        tree.setModel(new ParametersTreeModel(this.parameterTree));
    }

    public void setCertificateDefinition(CertificateTreeBranch certificateTree) {
        this.certificateTree = certificateTree;
    }

    /**
     * Pushes the values into the branch tree, shows the tree in place of the busy label and asks
     * for focus, which may select the first row through the focus listener.
     */
    public void setParameterValues(Map<String, String> parameterValues) {
        parameterTree.setParameterValues(parameterValues);
        splitPane.setLeftComponent(treeScrollPane);
        tree.requestFocusInWindow();
    }

    /**
     * Requires setCertificateDefinition first; certificateTree is otherwise null.
     */
    public void setCertificateValues(Map<String, String> certificateValues) {
        certificateTree.setCertificateValues(certificateValues);
    }

    public Map<String, String> getChangedParameters() {
        // Requires setParameterDefinition first.
        return parameterTree.getChangedParameters();
    }

    public Set<String> getRemovedParameters() {
        return parameterTree.getRemovedParameters();
    }

    /**
     * Reports if any parameter of the current parameter tree has an invalid
     * value.
     * 
     * @return true if an invalid value is found, false if no invalid values are
     *         found.
     */
    public boolean hasInvalidParameters() {
        // Before any definition is set, nothing counts as invalid.
        if (parameterTree != null) {
            return parameterTree.hasInvalidParameters();
        }
        return false;
    }

    /**
     * Reports if any parameter of the current parameter tree has been
     * modified.
     * 
     * @return true if a parameter has been modified, false otherwise.
     */
    public boolean hasModifiedParameters() {
        // Before any definition is set, nothing counts as modified.
        if (parameterTree != null) {
            return parameterTree.hasModifiedParameters();
        }
        return false;
    }

    public FocusTraversal getFocusTraversal() {
        return focusTraversal;
    }

    /**
     * Marks the template's parameters selected and shows the tree, but unlike setParameterValues
     * it does not request focus.
     */
    public void setTemplateParameters(Map<String, String> templateParameters) {
        parameterTree.setSelectedParameters(templateParameters);
        splitPane.setLeftComponent(treeScrollPane);
    }

    /**
     * Get the selected parameters as a map with name and value as strings.
     * 
     * @return A map with selected parameters as keys and associated values as
     *         values.
     */
    public Map<String, String> getSelectedParameters() {
        return parameterTree.getSelectedParameters();
    }

    /**
     * Add a help request listener. The help request listener will inform of
     * help requests.
     * 
     * @param listener
     *            The ParameterHelpRequestListener to add.
     */
    public void addHelpRequestListener(ParameterHelpRequestListener listener) {
        // No duplicate check; see the field comment.
        parameterHelpRequestListeners.add(listener);
    }

    /**
     * Remove a help request listener.
     * 
     * @param listener
     *            The ParameterHelpRequestListener to remove.
     */
    public void removeHelpRequestListener(ParameterHelpRequestListener listener) {
        parameterHelpRequestListeners.remove(listener);
    }

    /**
     * Calls listeners synchronously on the calling thread; a listener must not add or remove
     * listeners during the call, since the ArrayList iterator would then throw
     * ConcurrentModificationException.
     */
    private void fireHelpRequestAction(Parameter parameter) {
        for (ParameterHelpRequestListener listener : parameterHelpRequestListeners) {
            listener.showHelpRequest(parameter);
        }
    }

    /**
     * Table with custom cell editors for the select and value columns.
     */
    private class ParameterTable extends GrayWhiteTable {
        private static final long serialVersionUID = 2428596732924659019L;

        /**
         * The editors and the help click use the view row directly as the model row, which relies
         * on the view and model keeping the same row order.
         */
        public ParameterTable(ParametersTableModel tableModel) {
            super(tableModel);
            disableSorting();
            addMouseListener(new TableMouseListener());
        }

        @Override
        public TableCellEditor getCellEditor(int row, int column) {
            if (showSelectColumn && column == tableModel.getSelectColumnNo()) {
                JCheckBox cb = new JCheckBox();
                cb.setHorizontalAlignment(SwingConstants.CENTER);
                return new DefaultCellEditor(cb);
            }

            if (column == tableModel.getParameterValueColumnNo()) {
                final Parameter parameter = tableModel.getParameter(row);
                if (parameter.hasEnumeration()) {
                    return createEnumCellEditor(parameter);
                } else {
                    final JTextField textField = new JTextField();
                    final DefaultCellEditor defaultCellEditor = new DefaultCellEditor(textField);
                    textField.setBorder(BorderFactory.createEmptyBorder());
                    // Editing starts on a single click instead of DefaultCellEditor's default of
                    // two for text fields.
                    defaultCellEditor.setClickCountToStart(1);
                    textField.addFocusListener(new FocusListener() {
                        @Override
                        public void focusGained(FocusEvent event) {
                            // Selecting all text on focus lets typing replace the old value
                            // instead of appending to it.
                            textField.selectAll();
                        }

                        @Override
                        public void focusLost(FocusEvent event) {
                            // Commits the edit when the field loses focus, matching the table's
                            // terminateEditOnFocusLost setting.
                            defaultCellEditor.stopCellEditing();
                        }
                    });
                    textField.addKeyListener(new KeyListener() {
                        @Override
                        public void keyPressed(KeyEvent event) {
                            // Escape discards and Enter commits; both events are consumed so the
                            // table does not also act on them, for example by moving the selection
                            // down on Enter.
                            if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
                                defaultCellEditor.cancelCellEditing();
                                event.consume();
                            } else if (event.getKeyCode() == KeyEvent.VK_ENTER) {
                                defaultCellEditor.stopCellEditing();
                                event.consume();
                            }
                        }

                        @Override
                        public void keyReleased(KeyEvent event) {
                        }

                        @Override
                        public void keyTyped(KeyEvent event) {
                        }
                    });
                    textField.addCaretListener(new CaretListener() {
                        // One balloon per text field editor; null means none is showing.
                        private BalloonTip balloonTip = null;

                        /**
                         * Close the balloon tip.
                         */
                        private void closeBalloon() {
                            if (balloonTip != null) {
                                balloonTip.setVisible(false);
                                balloonTip = null;
                            }
                        }

                        /**
                         * Show a balloon tip.
                         * 
                         * @param anchor
                         *            The component that acts as an anchor for
                         *            for the balloon tip. Typically, this is
                         *            the component that caused the event.
                         * @param text
                         *            The text to show in the balloon tip.
                         */
                        private void showBalloon(Component anchor, String text) {
                            displayBalloon(anchor, BalloonTip.Alignment.LEFT_ALIGNED_ABOVE, text);
                        }

                        /**
                         * Show a balloon tip, unless one is already shown or
                         * the anchor has no parent.
                         * 
                         * @param anchor
                         *            The component that acts as an anchor for
                         *            for the balloon tip. Typically, this is
                         *            the component that caused the event.
                         * @param alignment
                         *            The alignment of the balloon tip.
                         * @param text
                         *            The text to show in the balloon tip.
                         */
                        private void displayBalloon(Component anchor, BalloonTip.Alignment alignment,
                                String text) {
                            // An anchor without a parent is not in a displayed hierarchy, so no
                            // balloon is shown for it.
                            if (anchor.getParent() == null) {
                                return;
                            }
                            // While a balloon is showing, later calls leave it and its text as
                            // they are.
                            if (balloonTip == null) {
                                balloonTip = BalloonTip.createRoundedBalloonTip(anchor, alignment,
                                        Color.BLACK, new Color(255, 255, 225), 10, 15, 20, 7, 7,
                                        true);
                                ImageIcon icon = new ImageIcon(ParametersPanel.class
                                        .getResource("/com/ralvenex/pdmgui/presentation/images/balloontip/infoicon.gif"));
                                balloonTip.setIcon(icon);
                                // Wrapping the help text in html tags lets the label render markup
                                // and line breaks.
                                balloonTip.setText("<html>" + text + "</html>");
                                balloonTip.setVisible(true);
                            }
                        }

                        @Override
                        public void caretUpdate(CaretEvent event) {
                            JTextField tb = (JTextField) event.getSource();
                            if (!parameter.isValidValue(tb.getText())) {
                                showBalloon(tb, parameter.getInputHelpText());
                            } else {
                                closeBalloon();
                            }
                        }

                    });
                    return defaultCellEditor;
                }
            }
            // Any other column gets a plain text field editor.
            return new DefaultCellEditor(new JTextField());
        }
    }

    /**
     * A click is treated as a help request when the selected column is the help column, using the
     * selection that JTable has already moved to the clicked cell.
     */
    private class TableMouseListener implements MouseListener {

        public TableMouseListener() {
        }

        @Override
        public void mouseClicked(MouseEvent event) {
            if (table.getSelectedColumn() == tableModel.getHelpColumnNo()) {
                int row = table.getSelectedRow();
                Parameter parameter = tableModel.getParameter(row);
                fireHelpRequestAction(parameter);
            }
        }

        @Override
        public void mouseEntered(MouseEvent event) {
        }

        @Override
        public void mouseExited(MouseEvent event) {
        }

        @Override
        public void mousePressed(MouseEvent event) {
        }

        @Override
        public void mouseReleased(MouseEvent event) {
        }

    }

    private class ParameterTreeNodeRenderer extends DefaultTreeCellRenderer {

        private static final long serialVersionUID = -1612102581265862946L;

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
                boolean expanded, boolean leaf, int row, boolean hasFocus) {
            if (value instanceof ParameterTreeBranch) {
                ParameterTreeBranch branch = (ParameterTreeBranch) value;
                Color backgroundColor;
                // Only editable ParameterList nodes get the list icons; read-only lists fall
                // through to the default icons.
                if (!branch.isReadOnly() && ParameterList.class.isInstance(value)) {
                    setClosedIcon(parameterListIcon);
                    setOpenIcon(parameterListIcon);
                    if (leaf) {
                        setLeafIcon(parameterListIcon);
                    } else {
                        setLeafIcon(parameterListItemIcon);
                    }
                } else if (ParameterListItem.class.isInstance(value)) {
                    setClosedIcon(getDefaultClosedIcon());
                    setOpenIcon(getDefaultOpenIcon());
                    setLeafIcon(getDefaultLeafIcon());
                } else {
                    setClosedIcon(getDefaultClosedIcon());
                    setOpenIcon(getDefaultOpenIcon());
                    setLeafIcon(getDefaultLeafIcon());
                }
                // The panel's own tree is passed to super instead of the tree argument.
                super.getTreeCellRendererComponent(ParametersPanel.this.tree, value, selected, expanded,
                        leaf, row, hasFocus);
                // The priority colour is used as the selection background and as the text colour
                // of an unselected node; selected nodes get white text over it.
                ParameterColorPriority borderColor = getBranchColor(branch);
                backgroundColor = borderColor.getColor();
                this.setBackgroundSelectionColor(backgroundColor);
                if (selected) {
                    this.setForeground(Color.WHITE);
                } else {
                    this.setForeground(backgroundColor);
                }
            } else {
                // A non-branch node is rendered with whatever icons and colours the previous node
                // left on this shared component.
                logger.severe("Unable to cast tree cell to a ParameterBranch.");
            }

            return this;
        }

        /**
         * Returns the highest color priority of the branch and its
         * sub-branches; returns INVALID as soon as an invalid parameter is
         * found.
         * 
         * @param parameterTreeBranch
         *            The branch to examine.
         * @return The border color priority.
         */
        private ParameterColorPriority getBranchColor(ParameterTreeBranch parameterTreeBranch) {
            ParameterColorPriority borderColorPriority = ParameterColorPriority.NORMAL;

            ParameterTreeBranch[] branches = parameterTreeBranch.getBranches();
            for (ParameterTreeBranch branch : branches) {
                ParameterColorPriority branchBorderColor = getBranchColor(branch);
                if (branchBorderColor.equals(ParameterColorPriority.INVALID)) {
                    return ParameterColorPriority.INVALID;
                }
                borderColorPriority = ParameterColorPriority.getHighest(borderColorPriority,
                        branchBorderColor);
            }
            for (Parameter parameter : parameterTreeBranch.getParameters()) {
                if (!parameter.isValid()) {
                    return ParameterColorPriority.INVALID;
                }
                if (parameter.isModified()) {
                    borderColorPriority = ParameterColorPriority.getHighest(
                            borderColorPriority, ParameterColorPriority.MODIFIED);
                }
                // Non-default values count only for editable parameters.
                if (!parameter.isDefault() && parameter.isEditable()) {
                    borderColorPriority = ParameterColorPriority.getHighest(
                            borderColorPriority, ParameterColorPriority.NON_DEFAULT);
                }
                // Template marking counts only for parameters that are both selected and visible.
                if (parameter.isSelected() && parameter.isVisible()) {
                    borderColorPriority = ParameterColorPriority.getHighest(
                            borderColorPriority, ParameterColorPriority.TEMPLATE);
                }
            }
            return borderColorPriority;
        }

    }

    public void addTableModelListener(TableModelListener listener) {
        this.tableModel.addTableModelListener(listener);
    }

    public void removeTableModelListener(TableModelListener listener) {
        this.tableModel.removeTableModelListener(listener);
    }

    public void tableModelChanged() {
        // Reports every row changed, which also runs the panel's own listener and so repaints the
        // tree with fresh colours.
        this.tableModel.fireTableDataChanged();
    }

    private class PopupListener extends MouseAdapter {

        public PopupListener() {
        }

        @Override
        public void mousePressed(MouseEvent e) {
            maybeShowPopup(e);
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            maybeShowPopup(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            maybeShowPopup(e);
        }

        private void maybeShowPopup(MouseEvent e) {
            // A popup trigger over a row selects that row first, which also loads its table, then
            // enables the menu items for that node and shows the menu; triggers outside any row
            // show nothing.
            if (e.isPopupTrigger()) {
                int selectRow = tree.getRowForLocation(e.getX(), e.getY());
                if (selectRow >= 0) {
                    tree.setSelectionRow(selectRow);
                    updatePopupFromSelection();
                    popupMenu.show(e.getComponent(), e.getX(), e.getY());
                }
            }
        }
    }

    private void addListItem() {
        // Acts only when exactly one node is selected and it is a ParameterList.
        if (tree.getSelectionCount() != 1) {
            return;
        }
        Object selectionObject = tree.getLastSelectedPathComponent();
        if (selectionObject == null || !ParameterList.class.isInstance(selectionObject)) {
            return;
        }
        ParameterList parameterList = (ParameterList) selectionObject;
        // A null return means the list gave no new item, so nothing is expanded and a warning is
        // logged.
        if (parameterList.addEmptyListItem() != null) {
            int[] rows = tree.getSelectionRows();
            if (rows != null) {
                // Expands the list so the new item is visible; updateUI then rebuilds the tree's
                // UI delegate so the new child row appears.
                tree.expandRow(rows[0]);
            }
            tree.updateUI();
        } else {
            logger.warning("Unable to create parameter list item.");
        }
    }

    private void deleteListItem() {
        // Acts only when exactly one node is selected and it is a ParameterListItem.
        if (tree.getSelectionCount() != 1) {
            return;
        }
        Object selectionObject = tree.getLastSelectedPathComponent();
        if (selectionObject == null || !ParameterListItem.class.isInstance(selectionObject)) {
            return;
        }
        ParameterListItem parameterListItem = (ParameterListItem) selectionObject;
        // The item is only flagged as removed and stays in its list.
        parameterListItem.setRemoved(true);
        tree.updateUI();
    }

    private void updatePopupFromSelection() {
        // With no selection or more than one node selected, both actions are disabled.
        if (tree.getSelectionCount() != 1) {
            addPopupMenuItem.setEnabled(false);
            deletePopupMenuItem.setEnabled(false);
            return;
        }
        Object selectionObject = tree.getLastSelectedPathComponent();

        // Read-only branches get no menu actions.
        boolean onlyReadOnlyParameters = false;
        if (selectionObject != null && ParameterTreeBranch.class.isInstance(selectionObject)) {
            onlyReadOnlyParameters = ((ParameterTreeBranch) selectionObject).isReadOnly();
        }

        if (onlyReadOnlyParameters) {
            addPopupMenuItem.setEnabled(false);
            deletePopupMenuItem.setEnabled(false);
        } else if (selectionObject != null && ParameterList.class.isInstance(selectionObject)) {
            ParameterList parameterList = (ParameterList) selectionObject;
            // Only items not marked removed count toward the limit. With a maximum of 3, three
            // live items disable Add and two enable it; a maximum of 0 always disables Add.
            if (parameterList.getNotRemovedListItems().length >= parameterList.getMaxListItems()) {
                addPopupMenuItem.setEnabled(false);
                deletePopupMenuItem.setEnabled(false);
            } else {
                addPopupMenuItem.setEnabled(true);
                deletePopupMenuItem.setEnabled(false);
            }
        } else if (selectionObject != null && ParameterListItem.class.isInstance(selectionObject)) {
            addPopupMenuItem.setEnabled(false);
            deletePopupMenuItem.setEnabled(true);
        } else {
            addPopupMenuItem.setEnabled(false);
            deletePopupMenuItem.setEnabled(false);
        }
    }

    private class PopupMenuActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent event) {
            if (event.getSource() == deletePopupMenuItem) {
                deleteListItem();
            } else if (event.getSource() == addPopupMenuItem) {
                addListItem();
            }
        }
    }
}
