/*
 * Modal dialog that lists sites in a single-selection table beside a column of buttons to create,
 * import, export, edit, open, load and delete them, with each action handed to the SiteManager
 * passed in. The panel is built lazily by getPanel, and the constructor then installs a
 * SiteTableModel over that manager and selects the first row if there is one. Every selection
 * change runs updateFromSelection, which enables or disables buttons depending on whether a row is
 * chosen and whether it names the active site. Clicks reach actionPerformed, which matches the
 * button label to pick a handler; import and export use a file chooser that remembers its last
 * folder in UserSettings.
 */
package com.ralvenex.pdmgui.presentation.sites;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.gui.GrayWhiteTable;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.sites.Site;
import com.ralvenex.pdmgui.model.sites.SiteManager;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.pdmgui.presentation.PdmTableScrollPane;
import com.ralvenex.pdmgui.settings.UserSettings;
import com.ralvenex.util.Tools;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

public class SitesDialog extends PdmDialog implements ActionListener
{
    private static final long   serialVersionUID = -3695982288778686185L;

    /**
     * UserSettings keys for the last export and import folders, kept apart so each chooser reopens
     * where it was last confirmed.
     */
    private static final String EXPORTDIR        = "com.ralvenex.pdmgui.sites.export.directory";
    private static final String IMPORTDIR        = "com.ralvenex.pdmgui.sites.import.directory";

    /**
     * Suffix used for the default export file name, for both file filters and for deriving a site
     * name from an imported file.
     */
    private static final String SITE_FILE_EXTENSION = ".ste";
    
    /**
     * Button labels double as action commands, so actionPerformed compares event commands against
     * these translated strings.
     */
    private static final String TITLE            = Translator.translate(TranslationId.SITE_DLG_SITE_MANAGEMENT);
    private static final String OPEN             = Translator.translate(TranslationId.SITE_DLG_OPEN);
    private static final String LOAD             = Translator.translate(TranslationId.SITE_DLG_LOAD);
    private static final String EDIT             = Translator.translate(TranslationId.SITE_DLG_EDIT);
    private static final String DELETE           = Translator.translate(TranslationId.SITE_DLG_DELETE);
    private static final String NEW              = Translator.translate(TranslationId.SITE_DLG_NEW);
    private static final String IMPORT           = Translator.translate(TranslationId.SITE_DLG_IMPORT);
    private static final String EXPORT           = Translator.translate(TranslationId.SITE_DLG_EXPORT);
    private static final String CLOSE            = Translator.translate(TranslationId.SITE_DLG_CLOSE);

    private JButton             buttonNew;
    private JButton             buttonEdit;
    private JButton             buttonOpen;
    private JButton             buttonLoad;
    private JButton             buttonDelete;
    private JButton             buttonImport;
    private JButton             buttonExport;
    private JButton             buttonClose;

    private JPanel              panel;
    private SiteManager         siteManager;
    private SiteTableModel      siteTableModel;
    private GrayWhiteTable      siteTable;

    /**
     * Tab order for the dialog, filled by build in the same top-to-bottom order the components
     * appear on screen.
     */
    private FocusTraversal      focusTraversal;

    /**
     * Constructs a SitesDialog for displaying and editing Sites.
     * 
     * @param parent
     *            The parent component for this dialog.
     * @param siteManager
     *            The SiteManager with access to the sites.
     */
    public SitesDialog(JPanel parent, SiteManager siteManager)
    {
        super(parent, TITLE, true);

        this.siteManager = siteManager;

        siteTableModel = new SiteTableModel(siteManager);
        // siteTable is created in build, reached through getPanel; the real model is set here
        // because siteManager is only stored after super returns.
        siteTable.setModel(siteTableModel);

        // if we have at least one, select the first.
        if (siteTable.getRowCount() > 0)
        {
            // Selecting a row fires the selection listener, so the button states are set right
            // away instead of staying at their defaults.
            siteTable.addRowSelectionInterval(0, 0);
        }
    }

    /**
     * Lays out the table in column 0 spanning every row and the buttons stacked in column 1, and
     * wires table clicks and selection changes to the dialog's handlers.
     */
    private void build()
    {
        focusTraversal = new FocusTraversal();

        panel = new JPanel(new GridBagLayout());

        siteTable = new GrayWhiteTable(siteTableModel);
        // Drawing the grid in the background colour makes the cell lines invisible.
        siteTable.setGridColor(siteTable.getBackground());
        siteTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        siteTable.addMouseListener(new MouseListener()
        {
            public void mouseClicked(MouseEvent event)
            {
                // A double click behaves like the Open button, so it opens the clicked site and
                // closes this dialog once the open is reported.
                if (event.getClickCount() == 2)
                {
                    openSite();
                }
            }

            public void mouseEntered(MouseEvent event)
            {
            }

            public void mouseExited(MouseEvent event)
            {
            }

            public void mousePressed(MouseEvent event)
            {
            }

            public void mouseReleased(MouseEvent event)
            {
            }
        });
        siteTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent event)
            {
                updateFromSelection();
            }
        });
        PdmTableScrollPane scrollPane = new PdmTableScrollPane(siteTable);
        // Weights of 1 on both axes let the table take all spare space while the button column
        // keeps its preferred width.
        panel.add(scrollPane, new GridBagConstraints(0, 0, 1, GridBagConstraints.REMAINDER, 1D, 1D, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(8, 8, 8, 0), 0, 0));

        buttonNew = new JButton(NEW);
        buttonNew.setMnemonic(KeyEvent.VK_N);
        buttonNew.addActionListener(this);
        panel.add(buttonNew, new GridBagConstraints(1, 0, 1, 1, 0D, 0D, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 8, 0, 8), 0, 0));

        buttonImport = new JButton(IMPORT);
        buttonImport.setMnemonic(KeyEvent.VK_I);
        buttonImport.addActionListener(this);
        // RELATIVE gridy puts each button on the next row below the previous one in column 1.
        panel.add(buttonImport, new GridBagConstraints(1, GridBagConstraints.RELATIVE, 1, 1, 0D, 0D, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 8, 0,
                8), 0, 0));

        buttonExport = new JButton(EXPORT);
        buttonExport.setMnemonic(KeyEvent.VK_X);
        buttonExport.addActionListener(this);
        panel.add(buttonExport, new GridBagConstraints(1, GridBagConstraints.RELATIVE, 1, 1, 0D, 0D, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 8, 0,
                8), 0, 0));

        buttonEdit = new JButton(EDIT);
        buttonEdit.setMnemonic(KeyEvent.VK_E);
        buttonEdit.addActionListener(this);
        panel.add(buttonEdit, new GridBagConstraints(1, GridBagConstraints.RELATIVE, 1, 1, 0D, 0D, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 8, 0,
                8), 0, 0));

        buttonOpen = new JButton(OPEN);
        buttonOpen.setMnemonic(KeyEvent.VK_O);
        buttonOpen.addActionListener(this);
        panel.add(buttonOpen, new GridBagConstraints(1, GridBagConstraints.RELATIVE, 1, 1, 0D, 0D, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 8, 0,
                8), 0, 0));

        buttonLoad = new JButton(LOAD);
        buttonLoad.setMnemonic(KeyEvent.VK_L);
        buttonLoad.addActionListener(this);
        panel.add(buttonLoad, new GridBagConstraints(1, GridBagConstraints.RELATIVE, 1, 1, 0D, 0D, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 8, 0,
                8), 0, 0));

        buttonDelete = new JButton(DELETE);
        buttonDelete.setMnemonic(KeyEvent.VK_D);
        buttonDelete.addActionListener(this);
        panel.add(buttonDelete, new GridBagConstraints(1, GridBagConstraints.RELATIVE, 1, 1, 0D, 0D, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 8,
                0, 8), 0, 0));

        // Close gets no action listener here; it is handed to PdmDialog as its close button below,
        // so actionPerformed never sees it.
        buttonClose = new JButton(CLOSE);
        buttonClose.setMnemonic(KeyEvent.VK_C);
        // weighty 1 with a SOUTHWEST anchor gives this row all spare height and pins Close to the
        // bottom, apart from the other buttons.
        panel.add(buttonClose, new GridBagConstraints(1, GridBagConstraints.RELATIVE, 1, 1, 0D, 1D, GridBagConstraints.SOUTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 8, 8,
                8), 0, 0));
        
        registerDialogButton(DialogButton.CLOSE, buttonClose);

        focusTraversal.addNextComponent(siteTable);
        focusTraversal.addNextComponent(buttonNew);
        focusTraversal.addNextComponent(buttonImport);
        focusTraversal.addNextComponent(buttonExport);
        focusTraversal.addNextComponent(buttonEdit);
        focusTraversal.addNextComponent(buttonOpen);
        focusTraversal.addNextComponent(buttonLoad);
        focusTraversal.addNextComponent(buttonDelete);
        focusTraversal.addNextComponent(buttonClose);
    }

    /**
     * Edit and Export need only a selected row; Open, Load and Delete also need that row not to be
     * the active site, since opening it again or deleting it makes no sense here.
     */
    private void updateFromSelection()
    {
        boolean selected = false;
        boolean activeSelected = false;
        int selectedSiteRow = siteTable.getSelectedRow();
        if (selectedSiteRow >= 0)
        {
            selected = true;
            // Column 0 of the selected view row is taken as the site name and compared with the
            // active site's name; with no row selected every button here is disabled.
            String siteName = (String) siteTable.getValueAt(selectedSiteRow, 0);
            activeSelected = siteName.equals(siteManager.getActiveSite());
        }
        buttonEdit.setEnabled(selected);
        buttonExport.setEnabled(selected);
        buttonOpen.setEnabled(selected && !activeSelected);
        buttonLoad.setEnabled(selected && !activeSelected);
        buttonDelete.setEnabled(selected && !activeSelected);
    }

    /**
     * Nothing to apply: every change is made at once through the SiteManager by the button
     * handlers.
     */
    @Override
    protected void doApply()
    {
    }

    @Override
    protected void doClose()
    {
    }

    @Override
    protected FocusTraversal getFocusTraversal()
    {
        return focusTraversal;
    }

    @Override
    protected JPanel getPanel()
    {
        // Builds the components only on the first call, so later calls return the same panel and
        // the same buttons.
        if (panel == null)
        {
            build();
        }
        return panel;
    }

    @Override
    protected boolean hasValidInput()
    {
        // The dialog has no input fields, so there is nothing to reject.
        return true;
    }

    /**
     * The command equals the button text, so dispatch depends on the translated labels; if two
     * labels translated to the same text, the first matching branch in this order would win.
     */
    public void actionPerformed(ActionEvent event)
    {
        if (event.getActionCommand().equals(OPEN))
        {
            openSite();
        }
        else if (event.getActionCommand().equals(LOAD))
        {
            loadSite();
        }
        else if (event.getActionCommand().equals(NEW))
        {
            // New opens the create dialog without needing a selection.
            new EditCreateSiteDialog(panel, siteManager).showDialog();
        }
        else if (event.getActionCommand().equals(EDIT))
        {
            editSite();
        }
        else if (event.getActionCommand().equals(DELETE))
        {
            deleteSite();
        }
        else if (event.getActionCommand().equals(IMPORT))
        {
            importSite();
        }
        else if (event.getActionCommand().equals(EXPORT))
        {
            exportSite();
        }
    }

    /**
     * Does nothing when no site is selected; otherwise asks for a target file and lets the
     * SiteManager write the site there.
     */
    private void exportSite()
    {
        Site site = getSelectedSite();
        if (site != null)
        {
            String siteName = site.getSiteId();
            JFileChooser fc = new JFileChooser();
            fc.setDialogTitle(Translator.translate(TranslationId.SITE_DLG_EXPORT_TITLE));
            fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
            fc.setMultiSelectionEnabled(true);

            String dir =  UserSettings.getInstance().getString(EXPORTDIR);
            
            if (dir != null)
            {
                fc.setCurrentDirectory(new File(dir));
            } 
            // Proposes the site name plus the extension, e.g. site "Plant" gives "Plant.ste" in
            // the remembered folder.
            fc.setSelectedFile(new File(siteName + SITE_FILE_EXTENSION));

            fc.addChoosableFileFilter(new FileFilter()
            {
                @Override
                public boolean accept(File f)
                {
                    // Folders stay visible so the user can browse; only files ending in the site
                    // extension are listed.
                    return f.isDirectory() || f.getName().endsWith(SITE_FILE_EXTENSION);
                }
    
                @Override
                public String getDescription()
                {
                    return Translator.translate(TranslationId.SITE_DLG_EXPORT_SITE_FILES) + " (" + SITE_FILE_EXTENSION + ")";
                }
            });
            int returnVal = fc.showSaveDialog(panel);
            if (returnVal == JFileChooser.APPROVE_OPTION)
            {
                // The folder is saved only on approval, so a cancelled chooser leaves the
                // remembered export folder unchanged.
                UserSettings.getInstance().setString(EXPORTDIR, fc.getCurrentDirectory().getAbsolutePath());

                File exportFile = fc.getSelectedFile();
                // The export result goes to Tools.handleTransaction together with the panel and a
                // translated error text to use if it failed.
                Tools.handleTransaction(siteManager.exportSite(siteName, exportFile), panel, Translator.translate(TranslationId.SITE_DLG_EXPORT_ERROR));
            }
        }
    }

    /**
     * Picks a site file, asks for a site name that is not yet in use, and imports the file under
     * that name.
     */
    private void importSite()
    {
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle(Translator.translate(TranslationId.SITE_DLG_IMPORT_TITLE));
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fc.setMultiSelectionEnabled(true);

        String dir = UserSettings.getInstance().getString(IMPORTDIR);
        if (dir != null)
        {
            fc.setCurrentDirectory(new File(dir));
        }

        fc.addChoosableFileFilter(new FileFilter()
        {
            @Override
            public boolean accept(File f)
            {
                return f.isDirectory() || f.getName().endsWith(SITE_FILE_EXTENSION);
            }

            @Override
            public String getDescription()
            {
                return Translator.translate(TranslationId.SITE_DLG_IMPORT_SITE_FILES) + " (" + SITE_FILE_EXTENSION + ")";
            }
        });

        int returnVal = fc.showOpenDialog(panel);
        if (returnVal == JFileChooser.APPROVE_OPTION)
        {
            UserSettings.getInstance().setString(IMPORTDIR, fc.getCurrentDirectory().getAbsolutePath());

            File importFile = fc.getSelectedFile();

            // replace strips every occurrence of the extension, not only a trailing one:
            // "Plant.ste" suggests "Plant".
            String siteName = importFile.getName().replace(SITE_FILE_EXTENSION, "");

            // Get the name for the site to be imported.
            boolean validSiteName = false;
            // The prompt repeats until the user cancels or enters a new, non-empty name; e.g.
            // entering an existing "Plant" shows a warning and re-prompts with an empty field, and
            // an empty entry simply re-prompts.
            do
            {
                siteName = JOptionPane.showInputDialog(Translator.translate(TranslationId.SITE_DLG_IMPORT_ENTER_SITENAME), siteName);

                if (siteName == null)
                {
                    // Cancel returns null, which ends the loop; the null check below then skips
                    // the import.
                    validSiteName = true;
                }
                else if (siteManager.getSite(siteName) != null)
                {
                    JOptionPane.showMessageDialog(panel, Translator.translate(TranslationId.SITE_DLG_IMPORT_ALREADY_EXISTS));
                    siteName = "";
                }
                else
                {
                    validSiteName = !siteName.equals("");
                }
            } while (!validSiteName);
            
            // A null name means the user cancelled, so nothing is imported.
            if (siteName != null)
            {
                Tools.handleTransaction(siteManager.importSite(siteName, importFile), panel, Translator.translate(TranslationId.SITE_DLG_IMPORT_ERROR));
            }
        }
    }

    private void deleteSite()
    {
        Site site = getSelectedSite();
        if (site != null)
        {
            String siteName = site.getSiteId();
            // The active site cannot be deleted, so the user gets an information message instead
            // of a confirmation.
            if (siteName.equals(siteManager.getActiveSite()))
            {
                String message = Translator.translate(TranslationId.SITE_DLG_DEL_ACTIVE_SITE_MSG);
                String title = Translator.translate(TranslationId.SITE_DLG_DEL_ACTIVE_SITE_TITLE);
                JOptionPane.showMessageDialog(panel, message, title, JOptionPane.INFORMATION_MESSAGE);
            }
            else
            {
                String message = Translator.translate(TranslationId.SITE_DLG_DELETE_CONFIRM_MSG);
                String title = Translator.translate(TranslationId.SITE_DLG_DELETE_CONFIRM_TITLE);
                // The confirmation text ends with the site name in quotes, and only an explicit
                // Yes deletes it.
                if (JOptionPane.showConfirmDialog(panel, message + " \"" + siteName + "\"?", title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION)
                {
                    siteManager.delete(siteName);
                    // Focus moves to New because the deleted row, and with it the focused
                    // selection, goes away.
                    buttonNew.requestFocusInWindow();
                }           
            }
        }
    }

    /**
     * Opens the edit dialog for the selected site, or shows an error message when getSelectedSite
     * returns null.
     */
    private void editSite()
    {
        Site site = getSelectedSite();
        if (site != null)
        {
            new EditCreateSiteDialog(panel, siteManager, site).showDialog();
        }
        else
        {
            String message = Translator.translate(TranslationId.SITE_DLG_EDIT_ERROR_MESSAGE);
            String title = Translator.translate(TranslationId.SITE_DLG_EDIT_ERROR_TITLE);
            JOptionPane.showMessageDialog(panel, message, title, JOptionPane.ERROR_MESSAGE);
        }   
    }

    /**
     * The table can be sorted, so the selected view row is mapped through the sorter to the model
     * row before the site is looked up.
     */
    private Site getSelectedSite()
    {
        int row = siteTable.getSelectedRow();
        int modelRow = siteTable.getTableSorter().convertRowIndexToModel(row);
        return siteTableModel.getObjectAtRow(modelRow);
    }

    /**
     * Open variant: the dialog closes after the site is opened.
     */
    private void openSite()
    {
        openSite(true);
    }

    /**
     * Load variant: the site is opened but the dialog stays up.
     */
    private void loadSite()
    {
        openSite(false);
    }
    
    /**
     * The listener is registered before open is called so the OPEN event it waits for cannot be
     * missed.
     */
    private void openSite(final boolean closeOnLoad)
    {
        Site site = getSelectedSite();
        if (site != null)
        {
            // Setup a listener to close on open.
            siteManager.addListener(new ModelObjectListener()
            {
                public void modelObjectChanged(ModelObject source, Object messageId, Object data)
                {
                    // messageId is compared by reference with the OPEN constant; other events
                    // leave the listener in place.
                    if (messageId == SiteManager.SiteEvent.OPEN)
                    {
                        // Removing itself on the first OPEN keeps the listener one-shot, so later
                        // opens do not close a dialog that is already gone.
                        siteManager.removeListener(this);
                        if (closeOnLoad)
                        {
                            closeDialog();
                        }
                    }
                }
            });
            // Open the site.
            siteManager.open(site.getSiteId());
        }
        // Focus goes to New whether or not a site was selected or opened.
        buttonNew.requestFocusInWindow();
    }
}
