/*
 * Renders a table cell holding a HasParameters object by showing its parameter version and
 * colouring it by whether a matching definition is known. A version that ParameterVersion.isHash
 * accepts is shown as a translated OK or not-OK label. Any other version string is shown as is,
 * with a tooltip and colour that tell apart an exact definition, a compatible one and none.
 * Without a DefinitionManager the raw version is shown in black with no tooltip. The renderer
 * returns itself, and every path sets text, tooltip and foreground, so nothing carries over from
 * the previously painted cell.
 */
package com.ralvenex.pdmgui.presentation.parameters.templates;

import com.ralvenex.pdmgui.model.HasParameters;
import com.ralvenex.pdmgui.model.definitions.DefinitionFile;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.parameters.ParameterVersion;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class TemplateVersionRenderer extends DefaultTableCellRenderer {
    private static final long serialVersionUID = 2515573724729720182L;
    /**
     * Null when built with the no-argument constructor, which turns off every definition lookup in
     * this renderer.
     */
    private DefinitionManager definitionManager;

    public TemplateVersionRenderer() {
        super();
        definitionManager = null;
    }

    public TemplateVersionRenderer(DefinitionManager definitionManager) {
        super();
        this.definitionManager = definitionManager;
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        // The cast assumes the column holds only HasParameters values; any other type throws
        // ClassCastException.
        HasParameters parameters = (HasParameters) value;
        String parameterVersion = parameters.getParameterVersion();
        
        if (ParameterVersion.isHash(parameterVersion)) {
            //if we have a hash, check if we have a compatible definition for it and the deviceType
            if (definitionManager == null) {
                setText(parameterVersion);
                setToolTipText(null);
                setForeground(Color.BLACK);
            } else if (definitionManager.hasCompatibleDefinition(parameters.getDeviceType(), parameterVersion)) {
                // A hash is not shown to the user; only the translated outcome of the
                // compatibility check is.
                setText(Translator.translate(TranslationId.PARM_VERREND_OK));
                setToolTipText(Translator.translate(TranslationId.PARM_VERREND_COMPATI_OK_HASH));
                setForeground(Color.BLACK);
            } else {
                setText(Translator.translate(TranslationId.PARM_VERREND_NOK));
                setToolTipText(Translator.translate(TranslationId.PARM_VERREND_COMPATI_ERR_HASH));
                setForeground(Color.RED);
            }
        } else {
            //old style part number
            setText(parameterVersion);
            if (definitionManager == null) {
                setToolTipText(null);
                setForeground(Color.BLACK);
            } else {
                // The compatible definition is fetched before the exact check but used only when
                // no exact definition exists, where its version is appended to the tooltip.
                DefinitionFile definition = definitionManager.getCompatibleDefinition(parameters.getDeviceType(), parameterVersion);
                if (definitionManager.hasDefinition(parameters.getDeviceType(), parameterVersion)) {
                    //has definition
                    setToolTipText(null);
                    setForeground(Color.BLACK);
                } else if (definition != null) {
                    //has a compatible definition
                    setToolTipText(Translator.translate(TranslationId.PARM_VERREND_COMPATIBILITY_VER) + " " + definition.getParameterVersion()); 
                    // Dark red marks a version covered only by a compatible definition, distinct
                    // from the pure red used when there is none.
                    setForeground(new Color (160,0,0));
                } else {
                    //has no definition
                    setToolTipText(Translator.translate(TranslationId.PARM_VERREND_COMPATIBILITY_ERR));
                    setForeground(Color.RED);
                }
            }
        }
        return this;
    }
}
