/*
 * Shows the stored vSIMs whose phonebooks can be copied into a target vSIM and copies the contacts
 * of the row the user picks. The private filter wraps the vSIM manager: it keeps only vSIMs with a
 * compatible definition that has a personal phonebook no larger than the target's, and it forwards
 * change events for those vSIMs to the table. The panel, the table and the focus traversal are all
 * created by build(), which getPanel() runs on first use. hasValidInput() and doApply() read the
 * table, so they depend on that build having happened first.
 */
package com.ralvenex.pdmgui.presentation.vsims;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.gui.PdmManager;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.definitions.DefinitionFile;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.parameters.v2.DefinitionCapability;
import com.ralvenex.pdmgui.model.vsims.Vsim;
import com.ralvenex.pdmgui.model.vsims.VsimManager;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.pdmgui.presentation.PdmTableScrollPane;
import com.ralvenex.util.Tools;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ImportPhonebookDialog extends PdmDialog {

    private static final long serialVersionUID = -7124676657075936603L;

    private VsimManager vsimManager;

    private DefinitionManager definitionManager;

    private JPanel panel;

    private FocusTraversal focusTraversal;

    /**
     * Created in build(); its model is the phonebook filter, not the full vSIM manager.
     */
    private VsimTable table;

    private Vsim targetVsim;

    /**
     * The filter built inside build() throws IllegalArgumentException when the target vSIM has no
     * compatible definition or no usable personal phonebook size.
     */
    public ImportPhonebookDialog(Component parent, Vsim targetVsim, VsimManager vsimManager,
            DefinitionManager definitionManager) {
        super(parent, "Import phonebook", true, true);
        this.targetVsim = targetVsim;
        this.vsimManager = vsimManager;
        this.definitionManager = definitionManager;
        initDialog();
    }

    /**
     * Lays out the single-selection table, wires selection, Enter and double-click to the OK
     * logic, and adds OK (initially disabled) and Cancel.
     */
    private void build() {
        panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createTitledBorder("Select phonebook"));

        table = new VsimTable(new VsimManagerPhonebookFilter(targetVsim, vsimManager, definitionManager));
        PdmTableScrollPane scrollPane = new PdmTableScrollPane(table);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        panel.add(scrollPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(4, 4, 4, 4), 0, 0));

        focusTraversal = new FocusTraversal();

        // OK is enabled only while exactly one row is selected, so the button state follows
        // hasValidInput().
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                enableDialogButton(DialogButton.OK, hasValidInput());
            }
        });

        table.addKeyListener(new KeyListener() {

            @Override
            public void keyTyped(KeyEvent e) {
            }

            @Override
            public void keyReleased(KeyEvent e) {
            }

            @Override
            public void keyPressed(KeyEvent e) {
                switch (e.getKeyCode()) {
                case KeyEvent.VK_ENTER:
                    // Consuming the event keeps the table's own Enter handling from running, so
                    // Enter applies the selection instead of moving it to the next row.
                    e.consume();
                    doApply();
                    break;
                default:
                    break;
                }
            }
        });

        table.addMouseListener(new MouseListener() {

            @Override
            public void mouseReleased(MouseEvent e) {

            }

            @Override
            public void mousePressed(MouseEvent e) {

            }

            @Override
            public void mouseExited(MouseEvent e) {

            }

            @Override
            public void mouseEntered(MouseEvent e) {

            }

            @Override
            public void mouseClicked(MouseEvent e) {
                // Only a left-button double click imports; single clicks just change the
                // selection.
                if (e.getButton() == MouseEvent.BUTTON1) {
                    if (e.getClickCount() > 1) {
                        doApply();
                    }
                }
            }
        });
        // Sorts the rows once the table is filled and its listeners are attached.
        table.getTableSorter().sort();

        addDialogButton(DialogButton.OK, false);
        addDialogButton(DialogButton.CANCEL);
    }

    @Override
    protected void doApply() {
        if (!hasValidInput()) {
            return;
        }

        // hasValidInput() has just confirmed exactly one selected row, so index 0 is the only
        // selected item.
        Vsim selected = table.getSelectedItems().get(0);
        if (selected == null) {
            return;
        }

        Tools.handleTransaction(vsimManager.importContactsFromVsim(targetVsim, selected), panel,
                "An error occured while copying contacts.");
        closeDialog();
    }

    @Override
    protected void doClose() {

    }

    @Override
    protected FocusTraversal getFocusTraversal() {
        return focusTraversal;
    }

    /**
     * Builds the content lazily on the first call; later calls return the same panel.
     */
    @Override
    protected JPanel getPanel() {
        if (panel == null) {
            build();
        }
        return panel;
    }

    @Override
    protected boolean hasValidInput() {
        return table.getSelectedRowCount() == 1;
    }

    /**
     * A read-only view over another vSIM manager. getItems() returns only the vSIMs that pass
     * isFiltered(), and the view rebroadcasts the source's events through its own listeners.
     */
    private static class VsimManagerPhonebookFilter extends PdmManager<Vsim> {

        private final PdmManager<Vsim> pdmManager;

        private final DefinitionManager definitionManager;

        /**
         * maxEntries of the target's personal phonebook, parsed once here and compared against
         * each candidate's size.
         */
        private final int targetPhonebookSize;

        private final Vsim targetVsim;

        public VsimManagerPhonebookFilter(Vsim targetVsim, PdmManager<Vsim> pdmManager,
                DefinitionManager definitionManager) {
            this.pdmManager = pdmManager;
            this.definitionManager = definitionManager;
            this.targetVsim = targetVsim;

            // Each failed requirement ends in IllegalArgumentException: no compatible definition,
            // no personal phonebook capability, or a maxEntries value that is not an integer.
            DefinitionFile df = definitionManager.getCompatibleDefinition(targetVsim.getDeviceType(),
                    targetVsim.getParameterVersion());
            if (df == null) {
                throw new IllegalArgumentException();
            }

            if (!df.hasCapability(DefinitionCapability.DefinitionCapabilityType.personalPhonebook)) {
                throw new IllegalArgumentException();
            }

            try {
                String maxEntries = df.getCapabilityAttribute(DefinitionCapability.DefinitionCapabilityType.personalPhonebook,
                        DefinitionCapability.DefinitionCapabilityAttribute.maxEntries);
                this.targetPhonebookSize = Integer.parseInt(maxEntries);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException();
            }

            // Registering on the wrapped manager lets changes there reach the table through this
            // filter.
            pdmManager.addListener(new FilteredManagerListener());
        }

        @Override
        public Vsim[] getItems() {
            List<Vsim> filtered = new ArrayList<Vsim>();
            for (Vsim vsim : pdmManager.getItems()) {
                if (isFiltered(vsim)) {
                    filtered.add(vsim);
                }
            }
            return filtered.toArray(new Vsim[filtered.size()]);
        }

        /**
         * A vSIM qualifies only if it is not the target itself, is stored in the database, has a
         * compatible definition with a personal phonebook, and that phonebook is no larger than
         * the target's.
         */
        private boolean isFiltered(Vsim vsim) {
            if (vsim.equals(targetVsim)) {
                return false;
            }

            if (!vsim.isInDb()) {
                return false;
            }

            DefinitionFile df = definitionManager.getCompatibleDefinition(vsim.getDeviceType(),
                    vsim.getParameterVersion());
            if (df == null) {
                return false;
            }

            if (!df.hasCapability(DefinitionCapability.DefinitionCapabilityType.personalPhonebook)) {
                return false;
            }

            int phoneBookSize = Integer.parseInt(df.getCapabilityAttribute(
                    DefinitionCapability.DefinitionCapabilityType.personalPhonebook,
                    DefinitionCapability.DefinitionCapabilityAttribute.maxEntries));
            // With a target size of 250, sources of 100 or 250 entries pass and a source of 500 is
            // rejected, so the copied contacts never exceed what the target phonebook can hold.
            if (phoneBookSize > targetPhonebookSize) {
                return false;
            }

            return true;
        }

        private class FilteredManagerListener implements ModelObjectListener {
            @Override
            public void modelObjectChanged(ModelObject model, Object vsim, Object event) {
                // An event for a single vSIM is forwarded only if that vSIM passes the filter. A
                // null vSIM is passed on as a general change with no item.
                if (vsim != null) {
                    if (isFiltered((Vsim) vsim)) {
                        fireModelObjectChanged(vsim, event);
                    }
                } else {
                    fireModelObjectChanged();
                }
            }
        }
    }

}
