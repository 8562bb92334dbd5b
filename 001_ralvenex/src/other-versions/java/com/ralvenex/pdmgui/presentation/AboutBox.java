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
import javax.swing.JTextArea;

public class AboutBox extends PdmDialog {


    private static final long serialVersionUID = -4626221302168317300L;


    private JPanel panel;
    private FocusTraversal traversal;


    public AboutBox(JPanel parentPanel) {
        super(parentPanel, "About " +  Config.getApplicationName(), true);
    }


    void buildPanel() {
        panel = new JPanel(new GridBagLayout());
        panel.add(new JLabel(Config.getString(BrandSetting.ABOUT_COPYRIGHT)), 
                new GridBagConstraints(0,0,1,1,0,0,GridBagConstraints.NORTHWEST,GridBagConstraints.NONE,
                        new Insets(GridBagSupport.TOP_MARGIN,GridBagSupport.LEFT_MARGIN,0,GridBagSupport.RIGHT_MARGIN),0,0));
        // The text area is styled to look like a label: no border, the panel's background and
        // font, and no editing.
        JTextArea aboutText = new JTextArea(Config.getString(BrandSetting.ABOUT_TEXT));
        aboutText.setBorder(BorderFactory.createEmptyBorder());
        aboutText.setBackground(panel.getBackground());
        aboutText.setEditable(false);
        aboutText.setLineWrap(true);
        aboutText.setWrapStyleWord(true);
        aboutText.setFont(panel.getFont());
        aboutText.setColumns(30);
        // Sizing it to its preferred size at 30 columns gives it a width, so wrapped lines count
        // toward its height before layout.
        aboutText.setSize(aboutText.getPreferredSize());
        // gridy RELATIVE puts each component below the last one. Weights of 1 and fill BOTH let
        // the text take any extra space.
        panel.add(aboutText,
                new GridBagConstraints(0,GridBagConstraints.RELATIVE,1,1,1,1,GridBagConstraints.NORTHWEST,GridBagConstraints.BOTH,
                        new Insets(GridBagSupport.SPACE_ABOVE_UNRELATED,GridBagSupport.LEFT_MARGIN,0,GridBagSupport.RIGHT_MARGIN),0,0));

        ImageIcon logo = new ImageIcon(Config.getString(BrandSetting.CUSTOMER_LOGO));
        // ImageIcon reports height -1 when the image could not be loaded, such as when the
        // configured logo path does not exist.
        boolean logoExists = logo.getImage() != null && logo.getIconHeight()!=-1;
        // The licensee line appears if either a logo loads or a name is set; with a logo but an
        // empty name it reads "Licenced to: " with nothing after it.
        if (logoExists || Config.getString(BrandSetting.CUSTOMER_NAME).length()>0) 
            panel.add(new JLabel("Licenced to: " + Config.getString(BrandSetting.CUSTOMER_NAME)),
                    new GridBagConstraints(0,GridBagConstraints.RELATIVE,1,1,0,0,GridBagConstraints.NORTHWEST,GridBagConstraints.NONE,
                            new Insets(GridBagSupport.SPACE_ABOVE_UNRELATED,GridBagSupport.LEFT_MARGIN,0,GridBagSupport.RIGHT_MARGIN),0,0));
        if (logoExists){
            JLabel logolabel = new JLabel();
            logolabel.setIcon(logo);
            panel.add(logolabel, 
                    new GridBagConstraints(0,GridBagConstraints.RELATIVE,1,1,1,1,GridBagConstraints.NORTHWEST,GridBagConstraints.NONE,
                            new Insets(GridBagSupport.SPACE_ABOVE_RELATED,GridBagSupport.LEFT_MARGIN,0,GridBagSupport.RIGHT_MARGIN),0,0));
        }
        // The version line is omitted whenever the SYSPDM setting is set.
        if (!Config.isSet(SystemSetting.SYSPDM)) {
            panel.add(new JLabel("Version: " + Config.getString(SystemSetting.VERSION)),
                    new GridBagConstraints(0,GridBagConstraints.RELATIVE,1,1,1,1,GridBagConstraints.SOUTHWEST,GridBagConstraints.NONE,
                            new Insets(GridBagSupport.SPACE_ABOVE_UNRELATED,GridBagSupport.LEFT_MARGIN,0,GridBagSupport.RIGHT_MARGIN),0,0));
        }
        
        addDefaultDialogButton(DialogButton.CLOSE);

        traversal = new FocusTraversal();
        this.setResizable(false);
        // pack sizes the window to the panel once; with resizing off, that size stays.
        pack();
    }


    @Override
    protected void doApply() {
    }


    @Override
    protected void doClose() {
    }


    @Override
    protected FocusTraversal getFocusTraversal() {
        // Null until buildPanel has run.
        return traversal;
    }


    @Override
    protected JPanel getPanel() {
        if (panel == null)
            buildPanel();
        return panel;
    }


    @Override
    protected boolean hasValidInput() {
        return true;
    }
}
