package com.ralvenex.pdmgui.presentation.apps;

import com.ralvenex.pdmgui.model.apps.App;

import java.awt.Component;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renderer for showing the icons in the apps panel.
 * Is a default table cell renderer that shows the icons provided with the apps.
 * Also provides the default icon if the app has no icon.
 * If the icon is larger than it would appear in the table, the image is resized.
 */
public class AppIconRenderer extends DefaultTableCellRenderer {
    
	private static final long serialVersionUID = -5517475457451595015L;
	private static final String AVAILABLE_ICON_PATH = "/com/ralvenex/pdmgui/presentation/images/app_icon_missing.png";
    private ImageIcon iconMissingIcon;
    private static final int MAX_ICON_SIZE = 32;
    
    /**
     * Default constructor. Gets the default icon if the app doesn't have an icon.
     */
    public AppIconRenderer(){
        super();
        
        // getResource returns null if the image is not on the classpath, and the ImageIcon
        // constructor then throws.
        iconMissingIcon = new ImageIcon(this.getClass().getResource(AVAILABLE_ICON_PATH));
   
        if(!(iconMissingIcon.getIconHeight() <= MAX_ICON_SIZE && iconMissingIcon.getIconWidth() <= MAX_ICON_SIZE)){
            // Only the longer side is set to 32 and the other gets -1, so getScaledInstance keeps
            // the aspect ratio; a 64x48 icon becomes 32x24, and a square icon gets 32 for both
            // sides.
            int width = (iconMissingIcon.getIconWidth() >= iconMissingIcon.getIconHeight())  ? MAX_ICON_SIZE : -1;
            int height = (iconMissingIcon.getIconHeight() >= iconMissingIcon.getIconWidth()) ? MAX_ICON_SIZE : -1;
            
            iconMissingIcon = new ImageIcon(iconMissingIcon.getImage().getScaledInstance(width, height, Image.SCALE_SMOOTH));
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
        
        ImageIcon icon;
        // The value must be an App, as in the icon column of AppBaselineTableModel; a null value
        // throws NullPointerException here.
        icon = ((App)value).getImageIcon();
        if(icon != null) {
            // If the icon is larger than the max, then scale it down.
            if(!(icon.getIconHeight() <= MAX_ICON_SIZE && icon.getIconWidth() <= MAX_ICON_SIZE)){
                int width = (icon.getIconWidth() >= icon.getIconHeight())  ? MAX_ICON_SIZE : -1;
                int height = (icon.getIconHeight() >= icon.getIconWidth()) ? MAX_ICON_SIZE : -1;
                
                // The image is scaled again on every paint; nothing stores the scaled copy.
                icon = new ImageIcon(icon.getImage().getScaledInstance(width, height, Image.SCALE_SMOOTH));
            }
            setIcon(icon);
        } else{
            setIcon(iconMissingIcon);
        }

        // The renderer itself is returned, so the icon set here stays on it until the next cell
        // overwrites it.
        return this;
    }

}
