/*
 * Base class for the application's dialogs: it places a subclass panel above a bottom row of
 * standard buttons (OK, Cancel, Close, Reset) and routes their presses to the subclass hooks.
 * ButtonListener defers OK to hasValidInput and doApply, and defers Cancel or Close to canClose
 * and closeDialog. KeyFilter, installed once for the whole application, maps Enter to OK and
 * Escape to Cancel or Close for whichever PdmDialog has focus. initDialog must run before any
 * button is added, and buttons only show if added while getPanel runs. Position and size are saved
 * per concrete class in UserSettings when the dialog closes and are restored on the next
 * showDialog.
 */
package com.ralvenex.pdmgui.presentation;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.pdmgui.settings.UserSettings;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.geom.Area;
import java.net.URL;
import java.util.EnumMap;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * <p>
 * Dialog base class for PDM's dialogs.
 * </p>
 */
@SuppressWarnings("serial")
abstract public class PdmDialog extends JDialog {

    /**
     * Filter that catches KeyEvents not destined for dialog's components but to closing of dialog (OK or cancel).
     */
    private static final class KeyFilter implements KeyEventDispatcher {

        /**
         * Sees every key event in the application, not just this dialog's, and acts only on
         * KEY_PRESSED while a PdmDialog has focus. Returning true stops the event from reaching
         * its component; returning false lets normal dispatch go on.
         */
        @Override
        public boolean dispatchKeyEvent(KeyEvent e) {
            if (e.getID() == KeyEvent.KEY_PRESSED) {
                if (KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow() instanceof PdmDialog) {
                    PdmDialog focusedWindow = (PdmDialog) KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();

                    // Other keys are left entirely to normal dispatch.
                    if (e.getKeyCode() != KeyEvent.VK_ENTER && e.getKeyCode() != KeyEvent.VK_ESCAPE) {
                        return false;
                    }

                    // Let the component's own key listeners handle the event first
                    KeyListener[] keyListeners = e.getComponent().getKeyListeners();
                    for (KeyListener listener : keyListeners) {
                        listener.keyPressed(e);
                    }
                    // A listener that consumed Enter or Escape handled it itself, so the dialog
                    // presses no button and the event goes no further.
                    if (e.isConsumed()) {
                        return true;
                    }

                    switch (e.getKeyCode()) {
                    case KeyEvent.VK_ENTER:
                        break;
                    case KeyEvent.VK_ESCAPE: {
                        // Escape on a combo box with its popup open only closes the popup, and the
                        // event still goes on to the combo.
                        if (e.getComponent() instanceof JComboBox) {
                            JComboBox combo = (JComboBox) e.getComponent();
                            if (combo.isPopupVisible()) {
                                combo.setPopupVisible(false);
                                return false;
                            }
                        }

                        // Cancel wins over Close when both are enabled. doClick goes through
                        // ButtonListener, so the normal canClose and closeDialog path runs.
                        if (focusedWindow.isEnabled(DialogButton.CLOSE) || focusedWindow.isEnabled(DialogButton.CANCEL)) {
                            if (focusedWindow.isEnabled(DialogButton.CANCEL)) {
                                focusedWindow.getButton(DialogButton.CANCEL).doClick();
                            } else {
                                focusedWindow.getButton(DialogButton.CLOSE).doClick();
                            }
                            return true;
                        }
                        // Escape with neither Cancel nor Close enabled leaves the switch and takes
                        // the same path as Enter below.
                        break;
                    }
                    default:
                        return false;
                    }

                    // Enter, or Escape without an enabled cancel/close button: press OK unless focus is on a button or combo box
                    if (e.getComponent() instanceof JComboBox) {
                        JComboBox combo = (JComboBox) e.getComponent();
                        if (combo.isPopupVisible()) {
                            return false;
                        }
                    } else {
                        // Enter on a focused button is left to that button, so it is not turned
                        // into OK.
                        if (e.getComponent() instanceof JButton) {
                            return false;
                        }
                        if (focusedWindow.isEnabled(DialogButton.OK)) {
                            focusedWindow.getButton(DialogButton.OK).doClick();
                            return true;
                        }
                        // The key is consumed even when OK is absent or disabled, so Enter never
                        // reaches the focused field.
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Buttons used in PDM dialogs.
     */
    public enum DialogButton {
        /**
         * Labels are translated once, when the enum is first used. The same String then serves as
         * button text, action command and toString result.
         */
        OK(Translator.translate(TranslationId.PDM_DLG_BUTTON_OK)),
        CANCEL(Translator.translate(TranslationId.PDM_DLG_BUTTON_CANCEL)),
        CLOSE(Translator.translate(TranslationId.PDM_DLG_BUTTON_CLOSE)),
        RESET(Translator.translate(TranslationId.PDM_DLG_BUTTON_RESET));

        private String text;

        DialogButton(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }

        /**
         * Compares with == rather than equals, so it matches only the exact String instance held
         * in a constant's text. registerDialogButton sets that instance as the action command.
         * Returns null when nothing matches.
         */
        public static DialogButton fromString(String s) {
            for (DialogButton button : values()) {
                if (button.text == s) {
                    return button;
                }
            }
            return null;
        }
    }

    private static final long serialVersionUID = -1687558692977965503L;

    /**
     * Filled by registerDialogButton, at most one JButton per DialogButton. It is null until
     * initDialog runs.
     */
    private EnumMap<DialogButton, JButton> buttons;

    private ButtonListener buttonListener;

    private Component initialFocusComponent;

    private FocusTraversal focusTraversal;

    private JPanel buttonPanel;

    private JPanel bottomPanel;

    /**
     * Cleared by showDialog and set by ButtonListener or closeDialog(DialogButton). closeDialog()
     * falls back to OK when it is still null.
     */
    private DialogButton lastPressedDialogButton;

    static {
        // Runs once, when the class first loads, so a single KeyFilter serves every PdmDialog
        // instance.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new KeyFilter());
    }

    /**
     * The height is fixed at 23. The width is the largest of 70 and each label's minimum width, so
     * if the widest label needs 84 px, every button becomes 84x23.
     */
    public static Dimension DEFAULT_BUTTON_DIMENSIONS = calculateButtonDimensions();

    private static Dimension calculateButtonDimensions() {
        Dimension dim = new Dimension(70, 23);
        for (DialogButton button : DialogButton.values()) {
            JButton b = new JButton(button.text);
            Dimension d = b.getMinimumSize();
            if (d.width > dim.width) {
                dim.width = d.width;
            }
        }
        return dim;
    }

    /**
     * A top-level window (one with no parent) is its own owner; any other component yields its
     * ancestor window. A null parent gives a dialog with no owner.
     */
    private static Window getOwningWindow(Component parent) {
        if (parent == null) {
            return null;
        }

        if ((parent.getParent() == null) && (parent instanceof Window)) {
            return (Window) parent;
        }

        return SwingUtilities.getWindowAncestor(parent);
    }

    /**
     * Constructor that does not call 'initDialog()' when 'deferInitDialog' is true. In that case 'initDialog()' should be called directly
     * after the dialog has been created.
     */
    public PdmDialog(Component parent, String title, boolean isModal, boolean deferInitDialog) {
        // With deferInitDialog true, the subclass must call initDialog itself, typically after its
        // own fields are set. Otherwise buttons, buttonPanel and focusTraversal stay null.
        super(getOwningWindow(parent), title, isModal ? Dialog.ModalityType.DOCUMENT_MODAL : Dialog.ModalityType.MODELESS);
        if (!deferInitDialog) {
            initDialog();
        }
    }

    /**
     * Creates the dialog with the window owning the given component as owner.
     */
    public PdmDialog(Component parent, String title, boolean isModal) {
        // Delegates to the Window constructor, so initDialog runs at once. "Modal" means
        // DOCUMENT_MODAL, which blocks only windows sharing this dialog's document root.
        this(getOwningWindow(parent), title, isModal);
    }

    /**
     * Creates and initialises the dialog.
     */
    public PdmDialog(Window owner, String title, boolean isModal) {
        super(owner, title, isModal ? Dialog.ModalityType.DOCUMENT_MODAL : Dialog.ModalityType.MODELESS);
        initDialog();
    }

    /**
     * Returns the content pane of this dialog.
     */
    public Container getOwningFrame() {
        return getContentPane();
    }

    public void enableDialogButton(DialogButton button, boolean enable) {
        if (buttons.containsKey(button)) {
            buttons.get(button).setEnabled(enable);
        }
    }

    public JButton getButton(DialogButton button) {
        if (buttons.containsKey(button)) {
            return buttons.get(button);
        }
        return null;
    }

    /**
     * The map, listener and traversal are created before buildDialog because getPanel, called
     * inside it, may register buttons that need all three. Calling this again replaces them with
     * fresh, empty ones.
     */
    public void initDialog() {
        buttons = new EnumMap<DialogButton, JButton>(DialogButton.class);
        buttonListener = new ButtonListener();
        focusTraversal = new FocusTraversal();

        buildDialog();
        setFocusTraversalPolicy(focusTraversal);

        // Only a component set before this check gets focus, for example by addDefaultDialogButton
        // inside getPanel. The request is queued with invokeLater so it runs after the current
        // event finishes.
        if (initialFocusComponent != null) {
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
     * Shows the dialog at its last saved position.
     */
    public void showDialog() {
        // Preferred and minimum size are pinned to the packed size so the dialog cannot shrink
        // below it. restorePosition may still apply a saved size.
        lastPressedDialogButton = null;

        Dimension d = getSize();
        setPreferredSize(d);
        setMinimumSize(d);

        restorePosition();

        setVisible(true);
    }

    /**
     * Returns the button which fired the action that dismissed this dialog, i.e. which button is pressed last.
     */
    public DialogButton getLastPressedButton() {
        return lastPressedDialogButton;
    }

    /**
     * The pinned sizes are cleared first, otherwise pack would return the old size; the new size
     * is then pinned again.
     */
    protected void repack() {
        setPreferredSize(null);
        setMinimumSize(null);
        pack();

        Dimension d = getSize();
        setPreferredSize(d);
        setMinimumSize(d);
    }

    abstract protected JPanel getPanel();

    abstract protected FocusTraversal getFocusTraversal();

    abstract protected boolean hasValidInput();

    abstract protected void doApply();

    abstract protected void doClose();

    /**
     * Needs initDialog's fields in place. The button only appears if added before buildDialog
     * checks the button panel, that is, from getPanel.
     */
    public void addDialogButton(DialogButton button) {
        registerDialogButton(button, new JButton(button.toString()));
    }

    public void addDialogButton(DialogButton button, boolean enabled) {
        JButton b = new JButton(button.toString());
        b.setEnabled(enabled);
        registerDialogButton(button, b);
    }

    /**
     * The button also becomes the initial focus, which takes effect only when this is called from
     * getPanel.
     */
    public void addDefaultDialogButton(DialogButton button) {
        addDialogButton(button);
        setInitialFocusComponent(getButton(button));
    }

    public void setEnabled(DialogButton button, boolean enabled) {
        JButton b = buttons.get(button);
        if (b != null) {
            b.setEnabled(enabled);
        }
    }

    /**
     * Absent buttons count as disabled. KeyFilter uses this to choose between Cancel, Close and
     * OK.
     */
    private boolean isEnabled(DialogButton button) {
        JButton b = buttons.get(button);
        if (b != null) {
            return b.isEnabled();
        } else {
            return false;
        }
    }

    /**
     * Placed directly in bottomPanel with RELATIVE gridx, so its order relative to the button
     * group follows the order of the add calls.
     */
    public void addCustomComponentToButtonPanel(Component component) {
        bottomPanel.add(component,
                new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 10), 0, 0));
    }

    /**
     * The action command is the label String, which ButtonListener maps back through fromString.
     * Each button gets a 10 px left gap and joins the focus traversal.
     */
    public void registerDialogButton(DialogButton button, JButton b) {
        b.addActionListener(buttonListener);
        b.setActionCommand(button.toString());
        b.setPreferredSize(DEFAULT_BUTTON_DIMENSIONS);
        b.setMinimumSize(DEFAULT_BUTTON_DIMENSIONS);
        buttonPanel.add(b,
                new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                        new Insets(0, 10, 0, 0), 0, 0));

        focusTraversal.addNextComponent(b);

        buttons.put(button, b);
    }

    /**
     * Builds dialog given that settings and content from PDM dialog has been calculated.
     */
    private void buildDialog() {
        // Build bottom panel containing buttons.
        bottomPanel = new JPanel(new GridBagLayout());
        // Both panels exist before getPanel is called, so subclasses can register buttons from
        // inside it.
        buttonPanel = new JPanel(new GridBagLayout());

        JPanel topPanel = getPanel();
        focusTraversal.append(getFocusTraversal());

        Container container = getContentPane();
        container.setLayout(new GridBagLayout());
        container.add(topPanel,
                new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // The button group is attached only if buttons are already present; buttons registered
        // later stay off screen.
        if (buttonPanel.getComponentCount() > 0) {
            bottomPanel.add(buttonPanel, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1, 1, GridBagConstraints.SOUTHEAST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        }

        // Add panel to dialog.
        container.add(bottomPanel,
                new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 8, 8, 8), 0,
                        0));

        // The window's own close control does nothing by itself. DialogWindowListener turns it
        // into a Cancel or Close press.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new DialogWindowListener());

        // The icon is set only when the resource is found; otherwise the default icon stays.
        URL url = this.getClass().getResource("/com/ralvenex/pdmgui/presentation/images/PDM_32x32.gif");

        if (url != null) {
            ImageIcon icon = new ImageIcon(url);
            if (icon != null) {
                setIconImage(icon.getImage());
            }
        }
    }

    protected boolean canClose() {
        return true;
    }

    public void closeDialog(DialogButton button) {
        lastPressedDialogButton = button;
        closeDialog();
    }

    /**
     * Position is saved before dispose, while the bounds are still valid. A direct call with no
     * button recorded counts as OK.
     */
    public void closeDialog() {
        if (lastPressedDialogButton == null) {
            lastPressedDialogButton = DialogButton.OK;
        }

        savePosition();

        doClose();

        dispose();
    }

    private final class ButtonListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            DialogButton button = DialogButton.fromString(e.getActionCommand());

            Runnable r = null;
            switch (button) {
            // OK never closes the dialog here; doApply runs only when hasValidInput succeeds.
            case OK: {
                r = new Runnable() {
                    @Override
                    public void run() {
                        if (hasValidInput()) {
                            doApply();
                        }
                    }
                };
                break;
            }
            case CANCEL:
            case CLOSE: {
                r = new Runnable() {
                    @Override
                    public void run() {
                        if (canClose()) {
                            closeDialog();
                        }
                    }
                };
            }
            }

            // Focus moves to the pressed button, and the button is recorded before the queued task
            // runs, so doApply and closeDialog can read it. Reset produces no task: it only takes
            // focus and is recorded.
            getButton(button).requestFocus();

            lastPressedDialogButton = button;
            if (r != null) {
                // Deferred until the current click has finished processing.
                SwingUtilities.invokeLater(r);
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

        /**
         * Presses Cancel, else Close. With neither registered, the window stays open because
         * closing does nothing by default.
         */
        @Override
        public void windowClosing(WindowEvent e) {
            if (getButton(DialogButton.CANCEL) != null) {
                getButton(DialogButton.CANCEL).doClick();
            } else if (getButton(DialogButton.CLOSE) != null) {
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

    /**
     * Keys are the concrete class's canonical name plus ".x", ".y", ".width" and ".height", so
     * each subclass keeps its own geometry. getCanonicalName is null for anonymous classes, which
     * then share "null" keys.
     */
    private void savePosition() {
        UserSettings.getInstance().setInteger(getClass().getCanonicalName() + ".x", getX());
        UserSettings.getInstance().setInteger(getClass().getCanonicalName() + ".y", getY());
        UserSettings.getInstance().setInteger(getClass().getCanonicalName() + ".width", getWidth());
        UserSettings.getInstance().setInteger(getClass().getCanonicalName() + ".height", getHeight());
    }

    /**
     * The -1 values make restorePosition fall back to centering, since a negative width fails its
     * check.
     */
    public void resetPosition() {
        UserSettings.getInstance().setInteger(getClass().getCanonicalName() + ".x", -1);
        UserSettings.getInstance().setInteger(getClass().getCanonicalName() + ".y", -1);
        UserSettings.getInstance().setInteger(getClass().getCanonicalName() + ".width", -1);
        UserSettings.getInstance().setInteger(getClass().getCanonicalName() + ".height", -1);
    }

    /**
     * Place dialog at last known position, or in the center of the default screen device if no position is saved or it doesn't fit the
     * current dual-head setup.
     */
    private void restorePosition() {
        int x = UserSettings.getInstance().getInteger(getClass().getCanonicalName() + ".x", -1);
        int y = UserSettings.getInstance().getInteger(getClass().getCanonicalName() + ".y", -1);
        int width = UserSettings.getInstance().getInteger(getClass().getCanonicalName() + ".width", -1);
        int height = UserSettings.getInstance().getInteger(getClass().getCanonicalName() + ".height", -1);

        Area multiDisplayScreenSize = getMultiDisplayScreenSize();
        // Both the top-left and the bottom-right corner must lie inside the union of all screens.
        // For example, x=1900 with width=400 on a single 1920-wide screen puts the right edge at
        // 2300, so the dialog is centered instead. Centering uses only the default screen.
        if ((width < 0) || (height < 0) || !multiDisplayScreenSize.contains(x, y) || !multiDisplayScreenSize.contains(x + width, y + height)) {
            Dimension dim = getDefaultScreenSize();
            setLocation((dim.width - getWidth()) / 2, (dim.height - getHeight()) / 2);
        } else {
            // The saved size is applied only to resizable dialogs; the location is always
            // restored.
            if (isResizable()) {
                setSize(width, height);
            }
            setLocation(x, y);
        }
    }

    /**
     * Returns the full screen area possible of managed displays. Uses {@link GraphicsConfiguration#getBounds()} to obtain the dimension of
     * the individual screens of the used display device(s). This means that for example two screens with 1024x768 and 800x600 return 1824
     * for width and 768 for height.
     */
    public static Area getMultiDisplayScreenSize() {
        // Summing into an Area keeps gaps between screens outside it, which a single bounding
        // rectangle would not.
        GraphicsEnvironment g = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] devices = g.getScreenDevices();

        Area ret = new Area();

        for (GraphicsDevice device : devices) {
            GraphicsConfiguration[] configs = device.getConfigurations();
            for (GraphicsConfiguration config : configs) {
                Rectangle bounds = config.getBounds();
                Area a = new Area(bounds);
                ret.add(a);
            }
        }

        return ret;
    }

    /**
     * Returns the screen size for the main directly managed display device.
     */
    public static Dimension getDefaultScreenSize() {
        GraphicsEnvironment g = GraphicsEnvironment.getLocalGraphicsEnvironment();
        Rectangle bounds = g.getDefaultScreenDevice().getDefaultConfiguration().getBounds();

        return new Dimension(bounds.width, bounds.height);
    }

    public Component getInitialFocusComponent() {
        return initialFocusComponent;
    }

    public void setInitialFocusComponent(Component initialFocusComponent) {
        this.initialFocusComponent = initialFocusComponent;
    }
}
