/*
 * Configures the shared vSIM table on top of PdmMainTable with a VsimsTableModel. It hides the IP
 * columns unless SYSPDM is set, shows icons for the online and saved flags, and attaches the
 * device ID and number renderers. It also sets comparators for the number, status, description and
 * template columns. The one-argument constructor passes no definition or device manager, so device
 * IDs then always render plain black.
 */
package com.ralvenex.pdmgui.presentation.vsims;

import com.ralvenex.gui.PdmManager;
import com.ralvenex.pdmgui.model.NaturalComparator;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.devices.Device;
import com.ralvenex.pdmgui.model.vsims.Vsim;
import com.ralvenex.pdmgui.presentation.ImageRenderer;
import com.ralvenex.pdmgui.presentation.ParameterDefinitionTableModel;
import com.ralvenex.pdmgui.presentation.PdmMainTable;
import com.ralvenex.pdmgui.settings.Config;
import com.ralvenex.pdmgui.settings.SystemSetting;

import java.awt.im.InputContext;
import java.text.Collator;
import java.util.Comparator;

import javax.swing.ImageIcon;

public class VsimTable extends PdmMainTable<Vsim> {

    private static final long serialVersionUID = 2412158389391444618L;

    private final PdmManager<Device> deviceManager;

    public VsimTable(PdmManager<Vsim> vsimsManager) {
        this(vsimsManager, null, null);
    }

    public VsimTable(final PdmManager<Vsim> vsimsManager, final DefinitionManager definitionManager,
            final PdmManager<Device> deviceManager) {
        super(new VsimsTableModel(vsimsManager), definitionManager);
        this.deviceManager = deviceManager;
        buildTable();
    }

    public String getSelectedCellAsString() {
        ParameterDefinitionTableModel model = (ParameterDefinitionTableModel) getModel();
        // View indices are converted to model indices because sorting reorders the rows; with no
        // selection an empty string is returned.
        if (getSelectedRow() < 0) {
            return "";
        }
        return model.getStringConverter().toString(model, convertRowIndexToModel(getSelectedRow()),
                convertColumnIndexToModel(getSelectedColumn()));
    }

    /**
     * Getters and setters look columns up by the model's column identifiers, so these constants
     * must match the headers VsimsTableModel uses.
     */
    private void buildTable() {
        if (!Config.isSet(SystemSetting.SYSPDM)) {
            // Setting minimum, maximum and preferred width to 0 hides the column from view without
            // removing it from the model, and the user cannot drag it wider.
            getColumn(VsimsTableModel.DH_IP).setMinWidth(0);
            getColumn(VsimsTableModel.DH_IP).setMaxWidth(0);
            getColumn(VsimsTableModel.DH_IP).setPreferredWidth(0);

            getColumn(VsimsTableModel.MASTER_IP).setMinWidth(0);
            getColumn(VsimsTableModel.MASTER_IP).setMaxWidth(0);
            getColumn(VsimsTableModel.MASTER_IP).setPreferredWidth(0);
        }

        ImageRenderer imageRenderer = new ImageRenderer();
        // A "Yes" cell shows the connected icon, and a "No" cell shows no icon.
        imageRenderer.add("Yes", new ImageIcon(getClass().getResource("/com/ralvenex/pdmgui/presentation/images/connected.gif")),
                "");
        imageRenderer.add("No", null, "");

        getColumn(VsimsTableModel.ONLINE).setCellRenderer(imageRenderer);
        getColumn(VsimsTableModel.SAVED).setCellRenderer(imageRenderer);

        getColumn(VsimsTableModel.DEVICE_ID).setCellRenderer(new VsimDeviceIdRenderer(deviceManager));

        getColumn(VsimsTableModel.NUMBER).setCellRenderer(new VsimIdRenderer());

        // This column holds Vsim objects, so sorting compares their call numbers with
        // NaturalComparator instead of comparing the cells directly.
        setColumnComparator(getColumnModel().getColumnIndex(VsimsTableModel.NUMBER), new Comparator<Vsim>() {
            private Comparator<String> comparator = NaturalComparator.getNaturalComparator();

            @Override
            public int compare(Vsim lhs, Vsim rhs) {
                return comparator.compare(lhs.getCallNo(), rhs.getCallNo());
            }
        });

        getColumn(VsimsTableModel.STATUS).setCellRenderer(new VsimStatusRenderer());

        // Statuses sort by the plain string comparison of their toString() values.
        setColumnComparator(getColumnModel().getColumnIndex(VsimsTableModel.STATUS), new Comparator<Vsim>() {
            @Override
            public int compare(Vsim lhs, Vsim rhs) {
                return lhs.getStatus().toString().compareTo(rhs.getStatus().toString());
            }
        });

        setColumnComparator(getColumnModel().getColumnIndex(VsimsTableModel.DESCRIPTION), new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                String s1 = (String) o1;
                String s2 = (String) o2;

                // A Collator for the current input locale orders the text by locale rules rather
                // than by raw character codes. It is looked up again on every comparison.
                Collator c = Collator.getInstance(InputContext.getInstance().getLocale());
                return c.compare(s1, s2);
            }
        });
        setColumnComparator(getColumnModel().getColumnIndex(VsimsTableModel.LAST_TEMPLATE), new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                String s1 = (String) o1;
                String s2 = (String) o2;

                Collator c = Collator.getInstance(InputContext.getInstance().getLocale());
                return c.compare(s1, s2);
            }
        });
    }
}
