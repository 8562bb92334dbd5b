/*
 * Shows a single-choice list of the distinct device types found in a manager's items, with a
 * translated "all" entry at the top, and turns each selection into a device type filter on the
 * given table. The manager listener rebuilds the sorted list on each change and keeps the earlier
 * choice. The selection listener is detached during that rebuild.
 */
package com.ralvenex.gui;

import com.ralvenex.pdmgui.model.HasDeviceType;
import com.ralvenex.pdmgui.model.HasParameters;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.presentation.PdmMainTable;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * List with all known DeviceTypes from the manager's items.
 */
public class DeviceTypeList extends JPanel {
    private static final long serialVersionUID = -5695205768693503137L;

    /**
     * Built once per class load; the selection listener recognises this entry by identity, which
     * holds because the rebuild inserts this same instance.
     */
    private static String ALL_DEVICETYPES = Translator.translate(TranslationId.DEV_TYPE_LIST_ALL);
    private JList deviceTypeList;
    private PdmMainTable<?> table;
    private ListSelectionListener listSelectionListener;

    public DeviceTypeList(final PdmMainTable<?> table, final PdmManager<? extends HasParameters> manager) {
        this.table = table;
        build();
        // Every change notification triggers a full rebuild; the listener's arguments are not
        // read.
        manager.addListener(new ModelObjectListener() {
            public void modelObjectChanged(ModelObject object, Object type, Object object2) {
                // Saved before setListData, which replaces the model and drops the current
                // selection.
                Object oldSel = deviceTypeList.getSelectedValue();
                HasDeviceType[] items = (HasDeviceType[]) manager.getItems();

                // create a list with all device types and sort alphabetical
                List<String> data = new ArrayList<String>();
                // Binary insertion keeps data sorted and free of duplicates: with data [A, C] and
                // type B, binarySearch returns -2, so B goes to index 1; a second B is found at 1
                // and skipped.
                for (HasDeviceType item : items) {
                    int index = Collections.binarySearch(data, item.getDeviceType());
                    if (index < 0) {
                        data.add(-index - 1, item.getDeviceType());
                    }
                }

                Vector<String> listData = new Vector<String>();
                // The all entry always sits at index 0, which the fallback below relies on.
                listData.add(ALL_DEVICETYPES);
                for (String s : data) {
                    listData.add(s);
                }

                // Detached while the data is swapped and the old value restored, so these
                // intermediate selection changes leave the table filter untouched; reattached
                // before the fallback so that choosing index 0 does reach the table.
                deviceTypeList.removeListSelectionListener(listSelectionListener);
                deviceTypeList.setListData(listData);

                // If the old value no longer exists, or nothing was selected before, the list ends
                // up with no selection.
                deviceTypeList.setSelectedValue(oldSel, true);
                deviceTypeList.addListSelectionListener(listSelectionListener);

                // Covers the first fill and a vanished type: selecting the all entry clears the
                // table's device type filter.
                if (deviceTypeList.getSelectedIndex() == -1) {
                    deviceTypeList.setSelectedIndex(0);
                }
            }
        });
    }

    private void build() {
        setLayout(new GridBagLayout());
        JLabel label = new JLabel(Translator.translate(TranslationId.DEV_TYPE_LIST_DEV_TYPES));
        label.setDisplayedMnemonic(KeyEvent.VK_E);

        deviceTypeList = new JList();
        deviceTypeList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // A null value, from a cleared selection, is handled like the all entry.
        listSelectionListener = new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent event) {
                String newSelection = (String)deviceTypeList.getSelectedValue();
                if (newSelection == null || newSelection == ALL_DEVICETYPES) {
                    table.clearDeviceTypeFilter();
                } else {
                    table.setDeviceTypeFilter(newSelection);
                }
            }
        };

        deviceTypeList.addListSelectionListener(listSelectionListener);
        // On focus, a list without a selection gets the all entry so keyboard navigation has a
        // starting point; an existing selection is kept.
        deviceTypeList.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                int index = deviceTypeList.getSelectedIndex();
                if (index < 0) {
                    deviceTypeList.setSelectedIndex(0);
                } else {
                    deviceTypeList.setSelectedIndex(index);
                }
            }

            public void focusLost(FocusEvent e) {
            }
        });

        // key bindings
        AbstractAction selectAll = new AbstractAction() {
            private static final long serialVersionUID = -5354933930402751253L;

            @Override
            public void actionPerformed(ActionEvent arg0) {
                table.selectAll();
            }
        };
        // Ctrl+A in the focused list selects every table row rather than list entries; the action
        // object itself serves as the action map key.
        deviceTypeList.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_A,
                ActionEvent.CTRL_MASK), selectAll);
        deviceTypeList.getActionMap().put(selectAll, selectAll);

        label.setLabelFor(deviceTypeList);

        JScrollPane scrollPane = new JScrollPane(deviceTypeList);
        scrollPane.setMinimumSize(new Dimension(100, 100));
        scrollPane.setPreferredSize(new Dimension(100, 100));

        add(label, new GridBagConstraints(0, 0, GridBagConstraints.REMAINDER, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(9, 4, 10, 0), 0, 0));
        add(scrollPane, new GridBagConstraints(0, 1, GridBagConstraints.REMAINDER, GridBagConstraints.REMAINDER, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * Set the default selection.
     */
    public void setDefaultSelection() {
        // With the selection listener attached, this clears the table's device type filter.
        deviceTypeList.setSelectedValue(ALL_DEVICETYPES, true);
    }

    /**
     * Remove all child components from the list.
     */
    public void clear() {
        deviceTypeList.removeAll();
    }
}
