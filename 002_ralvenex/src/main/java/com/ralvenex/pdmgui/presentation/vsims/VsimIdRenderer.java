/*
 * Draws the vSIM number column from the row's Vsim object. A shared device adds a translated
 * shared suffix to the call number when it has a messaging ID; without one, the call number is
 * replaced by a translated text. A shared-limited device keeps its call number, turns dark red and
 * gets a tooltip. Colour and tooltip are reset on each call because the same component paints
 * every cell.
 */
package com.ralvenex.pdmgui.presentation.vsims;

import com.ralvenex.pdmgui.model.vsims.Vsim;
import com.ralvenex.pdmgui.model.vsims.VsimCapability;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class VsimIdRenderer extends DefaultTableCellRenderer {

    private static final long serialVersionUID = -8623085275791912021L;

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int col) {
        Vsim vsim = (Vsim) value;

        Color color = Color.BLACK;
        String tooltip = null;
        String callNo = vsim.getCallNo();

        if (vsim.hasCapability(VsimCapability.SHARED_DEVICE)) {
            if (vsim.hasMessagingId()) {
                callNo = callNo + " " + Translator.translate(TranslationId.VSIM_ID_RENDER_SHARED);
            } else {
                callNo = Translator.translate(TranslationId.VSIM_ID_RENDER_CALLNO_SHARED);
            }
        } else if (vsim.hasCapability(VsimCapability.SHARED_LIMITED_DEVICE)) {
            tooltip = Translator.translate(TranslationId.VSIM_ID_UPDATED_CALLNO);
            color = new Color(160, 0, 0);
        }

        setForeground(color);
        setToolTipText(tooltip);
        setText(callNo);

        return this;
    }
}
