/*
 * Lets the user pick a user type and enter a password, then hands both to a LoginManager and
 * reacts to the status notices it sends back. The panel is built lazily on the first getPanel
 * call. doApply remembers the chosen user name for next time, submits the credentials and disables
 * OK. The inner listener is registered in the constructor and removed in doClose. It closes the
 * dialog on LOGGED_IN; on PASSWORD_FAIL it shows an error, clears the password and re-enables OK.
 */
package com.ralvenex.pdmgui.presentation;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.loginhandling.LoginManager;
import com.ralvenex.pdmgui.model.users.UserType;
import com.ralvenex.pdmgui.settings.Config;
import com.ralvenex.pdmgui.settings.SystemSetting;
import com.ralvenex.pdmgui.settings.UserSettings;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.border.BevelBorder;

public class LoginDialog extends PdmDialog
{
	//~ Static fields/initializers -------------------------------------------------------------------------------------

	private static final long serialVersionUID = -5943471615471951709L;

	/**
	 * User-settings key under which the last chosen user name is stored; the class-name prefix
	 * keeps it apart from other settings keys.
	 */
	private static final String LOGIN_DLG_LAST_USED_USERNAME = LoginDialog.class.getName() + ".lastUsedUsername";


	/**
	 * Captions are translated once, when the class loads, and shared by every dialog instance.
	 */
	private static final String LOGIN = Translator.translate(TranslationId.LOGIN_DLG_TITLE);
	private static final String LOGIN_KEY_GIF = "/com/ralvenex/pdmgui/presentation/images/loginkey.gif";
	private static final String USERTYPE = Translator.translate(TranslationId.LOGIN_DLG_USERTYPE);
	private static final String PASSWORD = Translator.translate(TranslationId.LOGIN_DLG_PASSWORD);
	
	
	private JComboBox userNameComboBox;
	private JPasswordField passwordField;
	private JLabel iconLabel;
	private ImageIcon loginIcon;
	private JPanel mainPanel;
	private FocusTraversal focusTraversal;
	
	private LoginListener loginListener;
	
	private LoginManager loginManager;

	//~ Constructors ---------------------------------------------------------------------------------------------------

	public LoginDialog(Component parentComponent, LoginManager loginManager)
	{
		super(parentComponent, LOGIN, true);
		this.loginManager = loginManager;
		this.loginListener = new LoginListener();
		loginManager.addListener(loginListener);
		setResizable(false);
		// Relies on passwordField already existing; it is created by build, which getPanel runs on
		// its first call.
		setPasswordFocus();
	}
	
	private void build()
	{
		loginIcon = new ImageIcon(LOGIN_KEY_GIF); 

		mainPanel = new JPanel(new GridBagLayout());
		iconLabel = new JLabel("");

		// Loads the icon from the classpath relative to this class, so it is found inside a
		// packaged jar as well.
		loginIcon = new ImageIcon(this.getClass().getResource(LOGIN_KEY_GIF));

		iconLabel.setIcon(loginIcon);

		mainPanel.add(iconLabel, new GridBagConstraints(0, 0, 2, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(8, 8, 0, 8), 0, 0));
		mainPanel.add(new JLabel(USERTYPE),       new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(10, 8, 0, 0), 0, 0));

		// The combo entries are the UserType objects themselves, which is why doApply can cast the
		// selection straight back.
		DefaultComboBoxModel modelRoles = new DefaultComboBoxModel(UserType.getValidUserTypes());

		userNameComboBox = new JComboBox();
		userNameComboBox.setName(USERTYPE);
		userNameComboBox.setModel(modelRoles);

		// Preselects the user from an earlier login; with nothing stored, the admin user name is
		// the default.
		String lastUsedUserName = UserSettings.getInstance().getString(LOGIN_DLG_LAST_USED_USERNAME, UserType.ADMIN.getUserName());

		userNameComboBox.setSelectedItem(UserType.getUserType(lastUsedUserName));

		mainPanel.add(userNameComboBox, new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(10, 5, 0, 8), 0, 0));

		mainPanel.add(new JLabel(PASSWORD),       new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(10, 8, 0, 0), 0, 0));

		passwordField = new JPasswordField();
		passwordField.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));

		// In debug mode the field is prefilled from the configured default password; otherwise it
		// starts empty.
		if (Config.isDebug())
		{
			passwordField.setText(Config.getString(SystemSetting.DEFAULT_PASSWORD));
		}
		else
		{
			passwordField.setText("");
		}

		mainPanel.add(passwordField, new GridBagConstraints(1, 2, 1, 1, 1, 1, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(10, 5, 0, 8), 0, 0));

		addDialogButton(DialogButton.OK);
		addDialogButton(DialogButton.CANCEL);
		// Tab order runs from the user type combo to the password field.
		focusTraversal = new FocusTraversal();
		focusTraversal.addNextComponent(userNameComboBox);
		focusTraversal.addNextComponent(passwordField);
	}
	
	public void setPasswordFocus()
	{
		// Clears any earlier entry and puts the caret at the start before taking focus, so a retry
		// starts from an empty field.
		passwordField.setText("");
		passwordField.setSelectionEnd(0);
		passwordField.grabFocus();
	}
	
	private class LoginListener implements ModelObjectListener
	{
		@Override
		public void modelObjectChanged(ModelObject model, Object value, Object otherValue)
		{
			// Only LoginStatus notices matter; other values from the manager are ignored, as are
			// statuses other than the two handled below.
			if (value instanceof LoginManager.LoginStatus)
			{
				LoginManager.LoginStatus loginStatus = (LoginManager.LoginStatus) value;

				switch (loginStatus)
				{
					case LOGGED_IN:
						closeDialog();
						break;

					case PASSWORD_FAIL:
						String strIncorrectPassword = Translator.translate(TranslationId.LOGIN_DLG_INCORRECT_PASSWORD);
						JOptionPane.showMessageDialog(mainPanel, strIncorrectPassword, LOGIN, JOptionPane.ERROR_MESSAGE);
						setPasswordFocus();
						// Re-enables OK, which doApply disabled when the credentials were
						// submitted.
						getButton(DialogButton.OK).setEnabled(true);
						break;

					default:
						break;
				}
			}
		}
	}

	//abstract methods

	@Override
	public void doApply()
	{
		UserType userType = (UserType) userNameComboBox.getSelectedObjects()[0];
		final String password = new String(passwordField.getPassword());

		// The user name is saved before the login result is known, so even a failed attempt is
		// preselected next time.
		UserSettings.getInstance().setString(LOGIN_DLG_LAST_USED_USERNAME, userType.getUserName());

		loginManager.setUserCredentials(userType, password);

		// OK stays disabled until a PASSWORD_FAIL notice turns it back on, which blocks a second
		// submit in the meantime.
		getButton(DialogButton.OK).setEnabled(false);
	}

	@Override
	public void doClose()
	{
		// Detaching first stops further status notices from reaching a dialog that is closing.
		loginManager.removeListener(loginListener);
		//User pressed cancel -> log out. (failsafe)
		if(getLastPressedButton() == DialogButton.CANCEL)
		{
			loginManager.logout();
		}
	}

	@Override
	public boolean hasValidInput()
	{		
        // An empty password is rejected with a message, and focus goes back to the field; any
        // non-empty text passes.
        if (passwordField.getPassword().length == 0)
        {
			String strPasswordRequired = Translator.translate(TranslationId.LOGIN_DLG_PASSWORD_REQUIRED);
        	JOptionPane.showMessageDialog(mainPanel , strPasswordRequired , LOGIN, JOptionPane.INFORMATION_MESSAGE);
        	passwordField.grabFocus();
        	
        	return false;
        }
		
		return true;
	}

	//properties	

	@Override
	protected JPanel getPanel()
	{
		// The panel is built only once; later calls return the same instance.
		if (mainPanel == null)
		{
			build();
		}
		
		return mainPanel;
	}
	

	@Override
	protected FocusTraversal getFocusTraversal()
	{
		// Null until getPanel has run build.
		return focusTraversal;
	}
}
