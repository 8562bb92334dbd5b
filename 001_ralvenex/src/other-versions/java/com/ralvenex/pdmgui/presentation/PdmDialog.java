/*
 * Base class for application dialogs that joins a content panel supplied by a subclass with a row
 * of standard buttons, keyboard handling and remembered window geometry. initDialog builds
 * everything, and buttons have to be registered from getPanel: the map and listener are created
 * just before that call, and the button row is placed only if it already holds buttons when
 * getPanel returns. ButtonListener records each click and defers the work: OK runs hasValidInput
 * and then doApply, while Cancel and Close run canClose and then closeDialog. One key dispatcher
 * shared by all instances maps Escape and Enter in the focused PdmDialog onto those buttons.
 * showDialog restores geometry saved per dialog class in UserSettings, and closeDialog saves it
 * again.
 */
package com.ralvenex.pdmgui.presentation;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.pdmgui.settings.UserSettings;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.net.URL;
import java.util.EnumMap;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public abstract class PdmDialog extends JDialog {
	
	private static final long serialVersionUID = -1687558692977965503L;
	
	/**
	 * Computed once in the static initializer and given to every registered button as both its
	 * preferred and its minimum size, so all dialog buttons are the same size.
	 */
	public static Dimension DEFAULT_BUTTON_DIMENSIONS;

	/**
	 * Each label is translated once, when the enum is first initialized, so a later change of
	 * locale does not change it. The label is also the action command of the matching JButton,
	 * which is how ButtonListener maps a click back to its constant.
	 */
	public enum DialogButton {
		OK(Translator.translate(TranslationId.PDM_DLG_BUTTON_OK)),
		CANCEL(Translator.translate(TranslationId.PDM_DLG_BUTTON_CANCEL)),
		CLOSE(Translator.translate(TranslationId.PDM_DLG_BUTTON_CLOSE)),
		RESET(Translator.translate(TranslationId.PDM_DLG_BUTTON_RESET));
		
		private String text;
		
		DialogButton(String text) {
			this.text = text;
		}
		
		public String toString() {
			return this.text;
		}
		
		/**
		 * The == comparison matches only the exact String instance a constant holds; any other
		 * text gives null.
		 */
		public static DialogButton fromString(String text) {
			for(DialogButton button : DialogButton.values()) {
				if(button.text == text) {
					return button;
				}
			}
			return null;
		}
	}
	
	private EnumMap<DialogButton, JButton> buttons;
	private ButtonListener buttonListener;
	private FocusTraversal focusTraversal;
	private Component initialFocusComponent;
	private JPanel buttonPanel;
	private JPanel bottomPanel;
	private DialogButton lastPressedDialogButton;
	
	static {
		// A single dispatcher is installed for the whole application when this class loads, and it
		// serves every PdmDialog instance. The next line also initializes DialogButton, which
		// fixes the translated labels at that point.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new KeyFilter());
		DEFAULT_BUTTON_DIMENSIONS = calculateButtonDimensions();
	}
	
	/**
	 * Returning true from dispatchKeyEvent ends dispatch of the key; returning false lets the
	 * focused component receive it normally.
	 */
	private static final class KeyFilter implements KeyEventDispatcher {
		
		/**
		 * Calls keyPressed on the event component's own listeners before normal dispatch and
		 * reports whether one of them consumed the event.
		 */
		private static boolean notifyComponentListeners(KeyEvent e) {
			for(KeyListener listener : e.getComponent().getKeyListeners()) {
				listener.keyPressed(e);
			}
			return e.isConsumed();
		}

		@Override
		public boolean dispatchKeyEvent(KeyEvent e) {
			// Acts only on key presses while a PdmDialog is the focused window; key releases,
			// typed keys and keys in other windows pass through.
			if(e.getID() == KeyEvent.KEY_PRESSED && KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow() instanceof PdmDialog) {
				PdmDialog dialog = (PdmDialog) KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
				
				// The focused component's own key listeners run before the dialog acts on a key, so
				// they can consume it; keys left to normal dispatch reach them there.
				
				if(e.isConsumed()) {
					return true;
				}
				
				switch(e.getKeyCode()) {
					case KeyEvent.VK_ESCAPE:
						// Escape on a combo box with an open popup only closes the popup, and the
						// key then continues through normal dispatch.
						if(e.getComponent() instanceof JComboBox && ((JComboBox)e.getComponent()).isPopupVisible()) {
							// do not close the dialog if a combo box popup window is opened
							JComboBox comboBox = (JComboBox) (e.getComponent());
							comboBox.setPopupVisible(false);
							return false;
						}
						// Cancel takes precedence over Close when both are enabled. Either way the
						// key is swallowed after the click.
						if(dialog.isEnabled(DialogButton.CLOSE) || dialog.isEnabled(DialogButton.CANCEL)) {
							if(notifyComponentListeners(e)) {
								return true;
							}
							if(dialog.isEnabled(DialogButton.CANCEL)) {
								dialog.getButton(DialogButton.CANCEL).doClick();
							} else {
								dialog.getButton(DialogButton.CLOSE).doClick();
							}
							return true;
						}
						// no cancel or close button enabled: fall through to the enter handling
					case KeyEvent.VK_ENTER:
						// do not close the dialog if a combo box popup window is opened
						if(e.getComponent() instanceof JComboBox) {
							if(((JComboBox)e.getComponent()).isPopupVisible()) {
								return false;
							} else {
								return false;
							}
						} else if(e.getComponent() instanceof JButton) {
							// Enter on a combo box or a button goes to normal dispatch and does
							// not click OK.
							return false;
						}
						// From here, Enter or an Escape that fell through goes first to the
						// component's listeners. If none of them consumes it, OK is clicked when
						// it is enabled. The key is swallowed even when OK is disabled.
						if(notifyComponentListeners(e)) {
							return true;
						}
						if(dialog.isEnabled(DialogButton.OK)) {
							dialog.getButton(DialogButton.OK).doClick();
							return true;
						} else {
							return true;
						}
					default:
						return false;
				}
			} else {
				return false;
			}
		}
	}
	
	private static Dimension calculateButtonDimensions() {
		// The height stays 23 and the width grows to the widest minimum width among the four
		// translated labels. For example, if the longest label needs 84 pixels the result is 84 x
		// 23; with short labels it stays 70 x 23.
		Dimension dims = new Dimension(70, 23);
		for(DialogButton button : DialogButton.values()) {
			JButton btn = new JButton(button.text);
			Dimension d = btn.getMinimumSize();
			if(d.width > dims.width) {
				dims.width = d.width;
			}
		}
		return dims;
	}
	
	/**
	 * With deferInit true the subclass must call initDialog itself, for example after its own
	 * fields are set. Otherwise getPanel and getFocusTraversal run from this constructor, before
	 * the subclass's field initializers have run.
	 */
	public PdmDialog(Component parent, String title, boolean modal, boolean deferInit) {
		super(getOwningWindow(parent), title,
				modal? ModalityType.DOCUMENT_MODAL : ModalityType.MODELESS);
		if(!deferInit) {
			initDialog();
		}		
	}

	public PdmDialog(Component parent, String title, boolean modal) {
		// Resolves the owner first and passes it to the Window constructor, which always
		// initializes at once.
		this(getOwningWindow(parent), title, modal);
	}
	
	public PdmDialog(Window parent, String title, boolean modal) {
		super(parent, title, modal? ModalityType.DOCUMENT_MODAL : ModalityType.MODELESS);
		initDialog();
	}
	
	/**
	 * A top-level Window is used directly as the owner, any other component gives its nearest
	 * window ancestor, and null gives an unowned dialog.
	 */
	private static Window getOwningWindow(Component parent) {
		if(parent == null) {
			return null;
		}
		if(parent.getParent() == null && parent instanceof Window) {
			return (Window)parent;
		} else {
			return SwingUtilities.getWindowAncestor(parent);
		}
	}
	
	public Container getOwningFrame() {
		return this.getContentPane();
	}
	
	public void enableDialogButton(DialogButton buttonType, boolean enabled) {
		if(buttons.containsKey(buttonType)) {
			buttons.get(buttonType).setEnabled(enabled);
		}
	}
	
	public JButton getButton(DialogButton type) {
		if(buttons.containsKey(type)) {
			return buttons.get(type);
		} else {
			return null;
		}
	}
	
	/**
	 * The map, the listener and the traversal must exist before buildDialog, because registering a
	 * button inside getPanel uses all three. pack then sizes the dialog to its content.
	 */
	public void initDialog() {
		buttons = new EnumMap<>(DialogButton.class);
		buttonListener = new ButtonListener();
		focusTraversal = new FocusTraversal();
		buildDialog();
		setFocusTraversalPolicy(focusTraversal);
		if(initialFocusComponent != null) {
			// Deferred so the request runs after the current event has finished. Only a component
			// set before this check, for example by addDefaultDialogButton inside getPanel,
			// receives focus here.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					initialFocusComponent.requestFocusInWindow();
				}
			});
			
		}
		pack();
	}
	
	/**
	 * Clearing the last button means getLastPressedButton reports only presses from this showing.
	 * The current packed size becomes the preferred and minimum size, so the user cannot shrink
	 * the dialog below it. For a modal dialog setVisible blocks until the dialog is disposed.
	 */
	public void showDialog() {
		lastPressedDialogButton = null;
		Dimension size = this.getSize();
		this.setPreferredSize(size);
		this.setMinimumSize(size);
		restorePosition();
		this.setVisible(true);
	}
	
	public DialogButton getLastPressedButton() {
		return lastPressedDialogButton;
	}

	protected void repack() {
		// Clears the pinned sizes so pack can compute the natural size again, for example after
		// content was added, and then pins the new size the same way showDialog does.
		this.setPreferredSize(null);
		this.setMinimumSize(null);
		pack();
		Dimension size = this.getSize();
		this.setPreferredSize(size);
		this.setMinimumSize(size);
	}
	
	protected abstract JPanel getPanel();
	protected abstract FocusTraversal getFocusTraversal();
	
	protected abstract boolean hasValidInput();
	protected abstract void doApply();
	protected abstract void doClose();
	
	
	public void addDialogButton(DialogButton button) {
		JButton dlgButton = new JButton(button.toString());
		registerDialogButton(button, dlgButton);
	}

	public void addDialogButton(DialogButton button, boolean enable) {
		JButton dlgButton = new JButton(button.toString());
		dlgButton.setEnabled(enable);
		registerDialogButton(button, dlgButton);
	}
	
	/**
	 * Also makes the new button the initial focus component. That takes effect only if this runs
	 * before initDialog reaches its focus check, that is, from getPanel.
	 */
	public void addDefaultDialogButton(DialogButton button) {
		addDialogButton(button);
		setInitialFocusComponent(getButton(button));
	}
	
	public void setEnabled(DialogButton button, boolean enabled) {
		JButton btn = buttons.get(button);
		if(btn != null) {
			btn.setEnabled(enabled);
		}
	}
	
	/**
	 * A button that is absent counts as disabled; KeyFilter relies on this for dialogs without
	 * Cancel, Close or OK.
	 */
	private boolean isEnabled(DialogButton button) {
		JButton btn = buttons.get(button);
		if(btn != null) {
			return btn.isEnabled();
		} else {
			return false;
		}
	}
	
	public void addCustomComponentToButtonPanel(Component comp) {
		// Needs bottomPanel, which is created at the start of buildDialog. RELATIVE places the
		// component after whatever the bottom row already holds, so once initDialog has run it
		// lands to the right of the button row.
		bottomPanel.add(comp, new GridBagConstraints(
				GridBagConstraints.RELATIVE, 0, 1, 1, 0d, 0d,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 10), 0, 0));
	}
	
	
	/**
	 * The translated label becomes the action command that ButtonListener decodes. Registering the
	 * same type twice leaves both buttons in the panel, but the map keeps only the later one.
	 * Buttons registered after buildDialog are not shown if the button row was empty when the
	 * dialog was built.
	 */
	public void registerDialogButton(DialogButton buttonType, JButton button) {
		button.addActionListener(buttonListener);
		button.setActionCommand(buttonType.toString());
		button.setPreferredSize(DEFAULT_BUTTON_DIMENSIONS);
		button.setMinimumSize(DEFAULT_BUTTON_DIMENSIONS);
		buttonPanel.add(button,
				new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0d, 0d,
						GridBagConstraints.EAST, GridBagConstraints.NONE,
						new Insets(0, 10, 0, 0), 0, 0));
		focusTraversal.addNextComponent(button);
		buttons.put(buttonType, button);
	}
	
	
	/**
	 * The content panel goes in row 0 and takes all extra space; the bottom row in row 1 stretches
	 * only horizontally.
	 */
	private void buildDialog() {
		bottomPanel = new JPanel(new GridBagLayout());
		buttonPanel = new JPanel(new GridBagLayout());
		
		// Buttons registered inside getPanel reach focusTraversal before the panel's own traversal
		// is appended.
		JPanel panel = getPanel();
		focusTraversal.append(getFocusTraversal());
		

		Container pane = this.getContentPane();
		pane.setLayout(new GridBagLayout());
		
		pane.add(panel,
				new GridBagConstraints(0, 0, 1, 1, 1d, 1d,
						GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 0, 0, 0), 0, 0));
		
		// The button row is added only if getPanel registered buttons. Its weight and SOUTHEAST
		// anchor push it to the right end of the bottom row.
		if(buttonPanel.getComponentCount() > 0) {
			bottomPanel.add(buttonPanel,
					new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1d, 1d,
							GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE,
							new Insets(0, 0, 0, 0), 0, 0));
		}
		
		pane.add(bottomPanel,
				new GridBagConstraints(0, 1, 1, 1, 0d, 0d,
						GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new Insets(10, 8, 8, 8), 0, 0));
		

		// closing is handled through the corresponding dialog button
		this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		
		// A close from the title bar becomes a click on Cancel or Close, so the usual canClose and
		// closeDialog path applies.
		this.addWindowListener(new DialogWindowListener());

		// If the icon resource is missing it is skipped and the default icon stays.
		URL iconUrl = this.getClass().getResource("/com/ralvenex/pdmgui/presentation/images/PDM_32x32.gif");
		if(iconUrl != null) {
			ImageIcon appIcon = new ImageIcon(iconUrl);
			if(appIcon != null) {
				this.setIconImage(appIcon.getImage());
			}
		}
	}

	/**
	 * Checked before Cancel or Close closes the dialog; a subclass returns false to keep it open.
	 */
	protected boolean canClose() {
		return true;
	}
	
	public void closeDialog(DialogButton clickedButton) {
		this.lastPressedDialogButton = clickedButton;
		closeDialog();
	}
	
	/**
	 * The result defaults to OK when no button has been recorded since showDialog, for example
	 * when a subclass closes the dialog itself. doClose runs as the subclass hook, and the
	 * geometry is saved before dispose.
	 */
	public void closeDialog() {
		if(this.lastPressedDialogButton == null) {
			this.lastPressedDialogButton = DialogButton.OK;
		}
		savePosition();
		doClose();
		dispose();
	}
	
	private void savePosition() {
		// Keys are the dialog's canonical class name plus .x, .y, .width or .height, so all
		// instances of one dialog class share one saved geometry.
		UserSettings.getInstance().setInteger(this.getClass().getCanonicalName() + ".x", this.getX());
		UserSettings.getInstance().setInteger(this.getClass().getCanonicalName() + ".y", this.getY());
		UserSettings.getInstance().setInteger(this.getClass().getCanonicalName() + ".width", this.getWidth());
		UserSettings.getInstance().setInteger(this.getClass().getCanonicalName() + ".height", this.getHeight());
	}
	
	public void resetPosition() {
		// -1 marks the values as unset, which makes restorePosition center the dialog the next
		// time it is shown.
		UserSettings.getInstance().setInteger(this.getClass().getCanonicalName() + ".x", -1);
		UserSettings.getInstance().setInteger(this.getClass().getCanonicalName() + ".y", -1);
		UserSettings.getInstance().setInteger(this.getClass().getCanonicalName() + ".width", -1);
		UserSettings.getInstance().setInteger(this.getClass().getCanonicalName() + ".height", -1);
	}
	
	private void restorePosition() {
		int x = UserSettings.getInstance().getInteger(this.getClass().getCanonicalName() + ".x", -1);
		int y = UserSettings.getInstance().getInteger(this.getClass().getCanonicalName() + ".y", -1);
		int width = UserSettings.getInstance().getInteger(this.getClass().getCanonicalName() + ".width", -1);
		int height = UserSettings.getInstance().getInteger(this.getClass().getCanonicalName() + ".height", -1);
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// All four values must be set, and the stored origin plus the current size must fit on the
		// screen. For example, on a 1920 x 1080 screen a 400 x 300 dialog stored at x 1600 fails
		// because 2000 > 1920, so it is centered at (760, 390) instead.
		if(x >= 0 && y >= 0 && width >= 0 && height >= 0 &&
						x + getWidth() <= screenSize.width &&
						y + getHeight() <= screenSize.height) {
			// The stored size is applied only to resizable dialogs; other dialogs keep their
			// packed size.
			if(this.isResizable()) {
				setSize(width, height);
			}
			setLocation(x, y);
		} else {
			setLocation((screenSize.width - getWidth()) / 2, (screenSize.height - getHeight()) / 2);
		}
	}

	
	/**
	 * Maps the click back to its DialogButton, focuses that button, records it at once and queues
	 * the work for later on the event thread. Reset gets no task here, so only the recorded button
	 * changes.
	 */
	private final class ButtonListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			
			DialogButton buttonType = DialogButton.fromString(e.getActionCommand());
			Runnable task = null;
			
			switch(buttonType) {
				case OK:
					task = new Runnable() {

						@Override
						public void run() {
							// OK only validates and applies; the dialog stays open unless doApply
							// closes it.
							if(hasValidInput()) {
								doApply();
							}
						}
					};
					break;
				case CANCEL:
				case CLOSE:
					task = new Runnable() {

						@Override
						public void run() {
							if(canClose()) {
								closeDialog();
							}
						}
					};
					break;
				default:
					break;
			}

			getButton(buttonType).requestFocus();
			
			// Recorded before the task runs, so closeDialog finds Cancel or Close already set and
			// does not default to OK.
			lastPressedDialogButton = buttonType;
						
			// invokeLater runs the task after this handler returns, so it comes after the focus
			// request made above.
			if(task != null) {
				SwingUtilities.invokeLater(task);
			}
		}
	}
	
	private final class DialogWindowListener implements WindowListener {

		@Override
		public void windowActivated(WindowEvent e) {
		}

		@Override
		public void windowClosed(WindowEvent e) {
		}

		@Override
		public void windowClosing(WindowEvent e) {
			// Cancel takes precedence over Close. With neither button present, the close request
			// has no effect.
			if(getButton(DialogButton.CANCEL) != null) {
				getButton(DialogButton.CANCEL).doClick();
			} else if(getButton(DialogButton.CLOSE) != null) {
				getButton(DialogButton.CLOSE).doClick();
			}
		}

		@Override
		public void windowDeactivated(WindowEvent e) {
		}

		@Override
		public void windowDeiconified(WindowEvent e) {
		}

		@Override
		public void windowIconified(WindowEvent e) {
		}

		@Override
		public void windowOpened(WindowEvent e) {
		}
		
	}

	public Component getInitialFocusComponent() {
		return initialFocusComponent;
	}

	/**
	 * This affects focus only if it is set before initDialog reaches its focus check.
	 */
	public void setInitialFocusComponent(Component initialFocusComponent) {
		this.initialFocusComponent = initialFocusComponent;
	}
}
