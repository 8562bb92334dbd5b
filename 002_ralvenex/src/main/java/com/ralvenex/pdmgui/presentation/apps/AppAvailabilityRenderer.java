package com.ralvenex.pdmgui.presentation.apps;

import com.ralvenex.pdmgui.presentation.ImageRenderer;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renderer for showing if an application has been imported in the PDM13GUI.
 * Displays two different tool tips depending on the value.
 * Present - means that the application has been imported.
 * Not present - means that the apllication has not been imported yet.
 */
public class AppAvailabilityRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = -7474282471309647632L;
	private static final String AVAILABLE_ICON_PATH = "/com/ralvenex/pdmgui/presentation/images/app_available.png";
    private static final String NOT_AVAILABLE_ICON_PATH = "/com/ralvenex/pdmgui/presentation/images/app_notavailable.png";
    /**
     * The tooltip texts are translated once, when the class loads, so a language change later on
     * does not reach renderers that already exist.
     */
    private static final String AVAILABLE = Translator.translate(TranslationId.APP_STATUS_IMPORTED);
    private static final String NOT_AVAILABLE = Translator.translate(TranslationId.APP_STATUS_NOT_IMPORTED);
    private ImageRenderer imageRenderer;
    
    /**
     * Default constructor. Creates the renderer
     */
    public AppAvailabilityRenderer() {
        super();
        
        imageRenderer = new ImageRenderer();
        // Cells holding "Yes" show no icon and no text; any value other than "Yes" or "No" gets
        // whatever ImageRenderer does for an unregistered key.
        imageRenderer.add("Yes", null, "");
        imageRenderer.add("No", null, Translator.translate(TranslationId.APP_STATUS_NOT_IMPORTED), true, Color.gray);
        this.setOpaque(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
        
        Component component;
        // The cast assumes the column holds String values and fails with ClassCastException on
        // anything else; a null value falls through to the not-imported tooltip.
        String stringValue = (String)value;
        component = imageRenderer.getTableCellRendererComponent(table, stringValue, isSelected, hasFocus, row, column);
        // The cast assumes ImageRenderer hands back a JLabel.
        JLabel label = (JLabel)component;
        
        if ("Yes".equals(stringValue)) {
            label.setToolTipText(AVAILABLE);
        }
        else {
            // Every value except "Yes", null included, gets the not-imported tooltip.
            label.setToolTipText(NOT_AVAILABLE);
        }
        
        return component;
    }

}
