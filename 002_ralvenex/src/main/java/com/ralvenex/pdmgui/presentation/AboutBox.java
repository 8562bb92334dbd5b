package com.ralvenex.pdmgui.presentation;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.pdmgui.settings.BrandSetting;
import com.ralvenex.pdmgui.settings.Config;
import com.ralvenex.pdmgui.settings.SystemSetting;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * This is the implementation of the About box.
 */
public class AboutBox extends PdmDialog {
    private static final long serialVersionUID = -4626221302168317300L;
    private JPanel panel;
    private FocusTraversal traversal;

    /**
     * Creates an AboutBox on top of parent
     * @param parent The parent
     */
	public AboutBox(JPanel parent) {
		super(parent, "About " + Config.getApplicationName(), true);
	}

	/**
	 * The first component is placed at row 0 and the rest use gridy RELATIVE in column 0, so rows
	 * stack in the order they are added; reordering the add calls reorders the dialog.
	 */
	void buildPanel() {
		panel = new JPanel(new GridBagLayout());

		String copyright = Config.getString(BrandSetting.ABOUT_COPYRIGHT);
		
        panel.add(new JLabel(copyright), new GridBagConstraints(
            0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
            new Insets(8, 8, 0, 8), 0, 0));
        
		String about_text = Config.getString(BrandSetting.ABOUT_TEXT);
		
		JTextArea about_box = new JTextArea(about_text);
		about_box.setBorder(BorderFactory.createEmptyBorder());
		// The panel's background and font make the read-only text area look like label text rather
		// than an input field.
		about_box.setBackground(panel.getBackground());
		about_box.setEditable(false);
		about_box.setLineWrap(true);
		about_box.setWrapStyleWord(true); 
		about_box.setFont(panel.getFont());
        about_box.setColumns(30);
		// Sizing the area to its preferred size, 30 columns wide, gives the wrapped text a
		// concrete width before the dialog is packed.
		about_box.setSize(about_box.getPreferredSize());
		
        panel.add(about_box, new GridBagConstraints(
                0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, 
                GridBagConstraints.BOTH, new Insets(10, 8, 0, 8), 0, 0));

		String customerName = Config.getString(BrandSetting.CUSTOMER_NAME);	

		ImageIcon customerLogo = new ImageIcon(Config.getString(BrandSetting.CUSTOMER_LOGO));
		
		// ImageIcon reports a height of -1 when its image could not be loaded, for example from a
		// missing file, so this is true only for a usable logo.
		boolean customerLogoLoaded = ((customerLogo.getImage() != null) && (customerLogo.getIconHeight() != -1));
		
		// The licensee line appears if either a logo loaded or the name is non-empty; with a logo
		// and an empty name it reads just "Licenced to: ".
		if (customerLogoLoaded || (customerName.length() > 0)) {
			panel.add(new JLabel("Licenced to: " + Config.getString(BrandSetting.CUSTOMER_NAME)), new GridBagConstraints(
					0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, 
					GridBagConstraints.NONE, new Insets(10, 8, 0, 8), 0, 0));		
		}
		
		if (customerLogoLoaded) {
	        JLabel customerLogoLabel = new JLabel();
	        customerLogoLabel.setIcon(customerLogo);
	        panel.add(customerLogoLabel, new GridBagConstraints(
	                0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, 
	                GridBagConstraints.NONE, new Insets(5, 8, 0, 8), 0, 0));
		}
        
        // The version line and the licence section are both left out when the SYSPDM setting is
        // set.
        if (Config.isSet(SystemSetting.SYSPDM) == false) {
        	String productVer = Config.getString(SystemSetting.VERSION);
        	panel.add(new JLabel("Version: " + productVer), new GridBagConstraints(
        			0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.SOUTHWEST, 
        			GridBagConstraints.NONE, new Insets(10, 8, 0, 8), 0, 0));
        }
		
        if (Config.isSet(SystemSetting.SYSPDM) == false) {
        	panel.add(new JLabel("Third-Party Licenses:"), new GridBagConstraints(
        			0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.SOUTHWEST, 
        			GridBagConstraints.NONE, new Insets(10, 8, 0, 8), 0, 0));

        	String licenses = Config.getString(SystemSetting.ABOUT_THIRD_PARTY_LICENSES);
        
        	JTextArea licensesBox = new JTextArea(licenses);
        	licensesBox.setBorder(BorderFactory.createEtchedBorder());
        	licensesBox.setEditable(false);
        	licensesBox.setLineWrap(true);
        	licensesBox.setWrapStyleWord(true); 
        	licensesBox.setFont(panel.getFont());
        	licensesBox.setColumns(50);
        	licensesBox.setRows(10);
        
        	// With 10 rows and 50 columns as its size, the licence area keeps that size inside the
        	// scroll pane, and longer text scrolls instead of growing the dialog.
        	JScrollPane scrollPaneLicenses = new JScrollPane(licensesBox);
        	panel.add(scrollPaneLicenses, new GridBagConstraints(
        			0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.SOUTHWEST, 
        			GridBagConstraints.BOTH, new Insets(10, 8, 0, 8), 0, 0));
        }
       
		addDefaultDialogButton(DialogButton.CLOSE);

		traversal = new FocusTraversal();
		
		setResizable(false);
		
		pack();
	}

	@Override
	protected boolean hasValidInput() { return true; }

	@Override
	protected void doApply() { }

	@Override
	protected void doClose() { }
	
	@Override
	protected FocusTraversal getFocusTraversal() { return traversal; }

	@Override
	protected JPanel getPanel() {
		// getFocusTraversal returns null until this first call has run buildPanel.
		if (panel == null) {
			buildPanel();
		}	
		return panel;
	}
}
