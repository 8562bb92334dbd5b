/*
 * Collects a lock password, its confirmation and a lock-screen text, then sends an immediate lock
 * request for the given devices through DeviceManager. getPanel builds the form on its first call
 * and ends by filling the fields from the user settings saved by the previous doApply; the
 * password is stored Base64-encoded and decoded back into both password fields. hasValidInput
 * rejects mismatched passwords with a validation balloon at the password field. doApply saves the
 * current text and password, sends the request and closes the dialog. Two balloon tips are created
 * on demand and kept in fields: one for validation messages and one for the password hint shown
 * while hovering the info icon.
 */
package com.ralvenex.pdmgui.presentation.devices;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.pdmgui.model.devices.Device;
import com.ralvenex.pdmgui.model.devices.DeviceManager;
import com.ralvenex.pdmgui.model.devices.DeviceScheduleStateType;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.pdmgui.presentation.PdmTextFieldLimiter;
import com.ralvenex.pdmgui.presentation.balloontip.BalloonTip;
import com.ralvenex.pdmgui.presentation.vsims.VsimIdBalloonValidator;
import com.ralvenex.pdmgui.settings.UserSettings;
import com.ralvenex.util.Base64;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * DeviceLock dialog used to send a lock request for devices.
 */

public class DeviceLockDialog extends PdmDialog implements ActionListener
{
    private static final long serialVersionUID = 1860119318641325454L;
    /**
     * Translated once, when the class is loaded, not for each dialog.
     */
    private static final String TITLE = Translator.translate(TranslationId.DEV_LOCK_TITLE);
    
    /**
     * Passed unchanged to lockDevice, so every device in the array gets the same password and lock
     * text.
     */
    private final Device[] devices;
    private final DeviceManager deviceManager;
    
    /**
     * User-settings keys shared by doApply, which writes them, and initUI, which reads them back
     * for the next dialog.
     */
    private static final String LAST_USED_LOCK_PASSWORD_SETTING = "com.ralvenex.pdmgui.presentation.DeviceLock.lastUsedPassword";    
    private static final String LAST_USED_LOCK_TEXT_SETTING = "com.ralvenex.pdmgui.presentation.DeviceLock.lastUsedPasswordText";

    private JPanel panel;
    private JPanel upperPanel;
    private JPanel lowerPanel;

    private FocusTraversal traversal;
    
    private JPasswordField passwordTextField;
    private JPasswordField confPasswordTextField;
    private JTextField lockTextField;
    
    /**
     * Both balloons are null while closed; the display methods create them on demand and the close
     * methods set them back to null.
     */
    private BalloonTip validationBalloonTip = null;
    private BalloonTip pwdballoonTip = null;    
        
    public DeviceLockDialog(JPanel container, Device[] devices, DeviceManager deviceManager)
    {
        super(container, TITLE, true, true);
        
        this.deviceManager = deviceManager;
        this.devices = devices;
        initDialog();
    }
        
    private void build()
    {
        panel = new JPanel(new GridBagLayout());
        // Focus loss on the panel, on any of the three fields or on the OK button closes the
        // validation balloon, so a mismatch message disappears once the user moves on.
        panel.addFocusListener(new FocusListener()
        {
            public void focusGained(FocusEvent fe) {}
            public void focusLost(FocusEvent fe) { closeValidationBalloon(); }
        });
        
        traversal = new FocusTraversal();
        upperPanel = new JPanel();
        upperPanel.setLayout(new GridBagLayout());
        upperPanel.setBorder(BorderFactory.createTitledBorder(Translator.translate(TranslationId.DEV_LOCK_PWD_TITLE)));
               
        // Create password textfield & configuration help
        
        passwordTextField = new JPasswordField(15);
        // setDocument replaces any existing content, which is why initUI sets the saved values
        // only at the end of build, after all three documents are installed.
        passwordTextField.setDocument(new PdmTextFieldLimiter(255));
        passwordTextField.setFont(new Font("Arial", Font.PLAIN, 11));
        passwordTextField.addFocusListener(new FocusListener()
        {
            // Selecting all on focus lets typing overwrite a prefilled password.
            public void focusGained(FocusEvent fe) { passwordTextField.selectAll(); }
            public void focusLost(FocusEvent arg0) { closeValidationBalloon(); }
        });
        
        confPasswordTextField = new JPasswordField(15);
        confPasswordTextField.setDocument(new PdmTextFieldLimiter(255));
        confPasswordTextField.setFont(new Font("Arial", Font.PLAIN, 11));
        confPasswordTextField.addFocusListener(new FocusListener()
        {
            public void focusGained(FocusEvent fe) { confPasswordTextField.selectAll(); }
            public void focusLost(FocusEvent arg0) { closeValidationBalloon(); }
        });
        
        final JLabel picLabel = new JLabel(new ImageIcon(
                VsimIdBalloonValidator.class.getResource("/com/ralvenex/pdmgui/presentation/images/balloontip/infoicon.gif")));
        // The hint balloon follows the mouse: it is shown on entering the icon and closed on
        // leaving it.
        picLabel.addMouseListener(new MouseListener()
        {
           public void mouseEntered(MouseEvent e)
           {
               displayPwdBalloon(picLabel, BalloonTip.Alignment.LEFT_ALIGNED_ABOVE, Translator.translate(TranslationId.DEV_LOCK_PWD_CONST));
           }
            
           public void mouseExited(MouseEvent e) { closePwdBalloon(); }

           public void mouseClicked(MouseEvent e) {}
            
           public void mousePressed(MouseEvent e) {}
           public void mouseReleased(MouseEvent e) {}
        });
        
        // Labels sit in column 0 and fields in column 2; column 1 stays empty, and the info icon
        // takes column 3 beside the first password field only.
        upperPanel.add(new JLabel(Translator.translate(TranslationId.DEV_LOCK_PWD)), new GridBagConstraints(
                0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE , new Insets(5, 8, 0, 0), 0, 0));
        
        upperPanel.add(passwordTextField, new GridBagConstraints(
                2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL , new Insets(5, 5, 0, 8), 0, 0));
        
        upperPanel.add(picLabel, new GridBagConstraints(
                3, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL , new Insets(5, 5, 0, 8), 0, 0));
        
        upperPanel.add(new JLabel(Translator.translate(TranslationId.DEV_LOCK_CONF_PWD)), new GridBagConstraints(
                0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE , new Insets(5, 8, 0, 0), 0, 0));
        
        upperPanel.add(confPasswordTextField, new GridBagConstraints(
                2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL , new Insets(5, 5, 0, 8), 0, 0));
        
        // Create lower panel with settings.
        lockTextField = new JTextField(15);
        lockTextField.setDocument(new PdmTextFieldLimiter(255));
        lockTextField.setFont(new Font("Arial", Font.PLAIN, 11));
        lockTextField.addFocusListener(new FocusListener()
        {
            public void focusGained(FocusEvent fe) { lockTextField.selectAll(); }
            public void focusLost(FocusEvent arg0) { closeValidationBalloon(); }
        });
        
        lowerPanel = new JPanel();
        lowerPanel.setLayout(new GridBagLayout());
        lowerPanel.setBorder(BorderFactory.createTitledBorder(Translator.translate(TranslationId.DEV_LOCK_SETTINGS_TITLE)));
        
        lowerPanel.add(new JLabel(Translator.translate(TranslationId.DEV_LOCK_SCREEN_TEXT)), new GridBagConstraints(
                0, 0, 1, 2, 0.0, 0.0, GridBagConstraints.WEST,
               GridBagConstraints.NONE , new Insets(5, 8, 0, 0), 0, 0));
        lowerPanel.add(lockTextField, new GridBagConstraints(
                2, 0, 1, 2, 1.0, 0.0, GridBagConstraints.WEST,
               GridBagConstraints.HORIZONTAL , new Insets(5, 5, 0, 8), 0, 0));
        
        // A gridwidth of 0 equals GridBagConstraints.REMAINDER, so each sub-panel spans the rest
        // of its row; the lower panel starts at row 2, below the upper one.
        panel.add(upperPanel, new GridBagConstraints(
                0, 0, 0, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(5, 7, 0, 0), 0, 0));
        
        panel.add(lowerPanel, new GridBagConstraints(
                0, 2, 0, 2, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(7, 5, 0, 0), 0, 0));
        
        // Tab order is password, then confirmation, then lock text.
        traversal.addNextComponent(passwordTextField);
        traversal.addNextComponent(confPasswordTextField);
        traversal.addNextComponent(lockTextField);
        
        // Here OK is the default button and Cancel is a plain one.
        addDefaultDialogButton(DialogButton.OK);
        addDialogButton(DialogButton.CANCEL);
        setResizable(false);
        
        getButton(DialogButton.OK).addFocusListener(new FocusListener()
        {
            public void focusGained(FocusEvent fe) {}
            public void focusLost(FocusEvent arg0) { closeValidationBalloon(); }
        });
        
        // Fills the fields from saved settings; build, and with it initUI, runs only on the first
        // getPanel call.
        initUI();
    }
    
    public void actionPerformed(ActionEvent ev){}    
    
    @Override
    protected JPanel getPanel()
    {
        if (panel == null)
            build();
        
        return panel;
    }

    @Override
    protected FocusTraversal getFocusTraversal()
    {
        return traversal;
    }

    @Override
    protected boolean hasValidInput()
    {
        // Validate data.
        
        if (!Arrays.equals(passwordTextField.getPassword(), confPasswordTextField.getPassword()))
        {            
            displayValidationBalloon(passwordTextField, BalloonTip.Alignment.LEFT_ALIGNED_ABOVE, Translator.translate(TranslationId.DEV_LOCK_PWD_MATCH));
            return false;
        }
        return true;
    }    
    
    private void sendRequest()
    {
        // Always requests an immediate lock, passing null, the password as a char array and the
        // lock text as typed.
        deviceManager.lockDevice(devices, DeviceScheduleStateType.IMMEDIATE, null,
                passwordTextField.getPassword(), lockTextField.getText());
    }

    @Override
    protected void doApply()
    {
        // Settings are written before the request is sent, so they are kept even if sending
        // throws.
        UserSettings.getInstance().setString(LAST_USED_LOCK_TEXT_SETTING, lockTextField.getText());
        
        // The password is only Base64-encoded here; initUI reverses it with Base64.decodeToString.
        String base64EncodedPassword = Base64.encodeString(new String(passwordTextField.getPassword()));
        UserSettings.getInstance().setString(LAST_USED_LOCK_PASSWORD_SETTING, base64EncodedPassword);
        
        sendRequest();
        
        // Hides the balloon before the dialog closes so it does not stay on screen.
        closeValidationBalloon();
        closeDialog();
    }

    @Override
    protected void doClose()
    {
        // Cancelling or closing also hides any validation balloon.
        closeValidationBalloon();
    }
    
    private void initUI()
    {
        lockTextField.setText(UserSettings.getInstance().getString(LAST_USED_LOCK_TEXT_SETTING, ""));
        // Both password fields get the same saved value, so a reopened dialog passes hasValidInput
        // until one of them is edited.
        String password = Base64.decodeToString(UserSettings.getInstance().getString(LAST_USED_LOCK_PASSWORD_SETTING, ""));
        passwordTextField.setText(password);
        confPasswordTextField.setText(password);
    }
    
    // ValidationBalloon
    
    private void displayValidationBalloon(Component component, BalloonTip.Alignment alignment, String text)
    {
        // Created once per open balloon and anchored to the component given on that call; later
        // calls reuse it and change only the text until closeValidationBalloon drops it.
        if (validationBalloonTip == null)
        {
            validationBalloonTip = BalloonTip.createRoundedBalloonTip(component, alignment, Color.BLACK,
                    new Color(255, 255, 225), 10, 15, 20, 7, 7, true);
            validationBalloonTip.setIcon(new ImageIcon(VsimIdBalloonValidator.class
                    .getResource("/com/ralvenex/pdmgui/presentation/images/balloontip/infoicon.gif")));
            validationBalloonTip.pack();
        }
        
        // Repacks only when the text changes, so the balloon resizes to fit the new message.
        if (!validationBalloonTip.getText().equals(text))
        {
            validationBalloonTip.setText(text);
            validationBalloonTip.pack();
        }

        // Repeated calls with the same text leave a visible balloon as it is.
        if (!validationBalloonTip.isVisible())
            validationBalloonTip.setVisible(true);
    }

    public void closeValidationBalloon()
    {
        // Setting the field to null makes the next display create a fresh balloon, anchored to
        // whichever component that call passes.
        if (validationBalloonTip != null)
        {
            validationBalloonTip.setVisible(false);
            validationBalloonTip = null;
        }
    }
    
    private void displayPwdBalloon(Component component, BalloonTip.Alignment alignment, String text)
    {
        // Follows the same on-demand pattern as the validation balloon, but without an icon and
        // with the last flag false.
        if (pwdballoonTip == null)
        {
            pwdballoonTip = BalloonTip.createRoundedBalloonTip(component, alignment, Color.BLACK,
                    new Color(255, 255, 225), 10, 15, 20, 7, 7, false);
            pwdballoonTip.pack();
        }
        
        if (!pwdballoonTip.getText().equals(text))
        {
            pwdballoonTip.setText(text);
            pwdballoonTip.pack();
        }

        if (!pwdballoonTip.isVisible())
            pwdballoonTip.setVisible(true);
    }
    
    public void closePwdBalloon()
    {
        // Does nothing when no hint balloon exists.
        if (pwdballoonTip != null)
        {
            pwdballoonTip.setVisible(false);
            pwdballoonTip = null;
        }
    }    
}
