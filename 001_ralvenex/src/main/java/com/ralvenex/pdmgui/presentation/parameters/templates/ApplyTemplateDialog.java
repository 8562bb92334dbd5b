/*
 * Lets the user pick VSIMs and runs the given template on them. The table's rows come from a
 * provider that asks the VSIM manager for VSIMs compatible with the template, so only those can be
 * chosen. The panel is built lazily on the first getPanel call, which also registers the OK and
 * Cancel buttons. OK stays disabled until at least one row is selected, and a double-click also
 * triggers doApply. doApply starts the template transaction and closes the dialog at once, leaving
 * a listener to report the result later.
 */
package com.ralvenex.pdmgui.presentation.parameters.templates;

import com.ralvenex.gui.FilterPanel;
import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.gui.PdmManager;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.templates.Template;
import com.ralvenex.pdmgui.model.templates.TemplateManager;
import com.ralvenex.pdmgui.model.vsims.Vsim;
import com.ralvenex.pdmgui.model.vsims.VsimManager;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.pdmgui.presentation.PdmTableScrollPane;
import com.ralvenex.pdmgui.presentation.vsims.VsimTable;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Dialog where target VSIMs are selected for applying a template to.
 *
 */
public class ApplyTemplateDialog extends PdmDialog {

	private static final long serialVersionUID = 4961907532896392376L;

	private FocusTraversal focusTraversal;

	private JPanel panel;
	private VsimTable vsimTable;
	private VsimManager vsimManager;
	private TemplateManager templateManager;
	private Template template;

	/**
	 * Creates a new dialog.
	 *
	 * @param parent   the parent component.
	 * @param vsimManager the VSIM manager to get target VSIMs from.
	 * @param templateManager   the template manager.
	 * @param template the template to apply.
	 */
	public ApplyTemplateDialog(Component parent, VsimManager vsimManager, TemplateManager templateManager, Template template) {
		// The template's name is read before any field is set, so the template argument must not
		// be null.
		super(parent, Translator.translate(TranslationId.APPL_TMPL_DLG_TITLE) + " " + template.getName(), true, true);
		this.template = template;
		this.templateManager = templateManager;
		this.vsimManager = vsimManager;

		initDialog();
	}


	/**
	 * Builds this dialog's panel.
	 */
	private void build() {

		// Create single panel
		panel = new JPanel(new GridBagLayout());
		focusTraversal = new FocusTraversal();

		// Setup the provider for VSIMs
		PdmManager<Vsim> provider = new PdmManager<Vsim>() {
			@Override
			public Vsim[] getItems() {
				// Called whenever the table asks for items, so the rows reflect the VSIM manager's
				// current list of VSIMs compatible with this template.
				return vsimManager.getVsimsCompatibleWithTemplate(template);
			}
		};

		// Setup the table with VSIMs
		vsimTable = new VsimTable(provider);
		vsimTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Keeps OK enabled exactly when the selection is non-empty; OK is added disabled,
				// so it stays off until the first selection.
				enableDialogButton(DialogButton.OK, vsimTable.getSelectedRowCount() > 0);
			}
		});
		vsimTable.addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent e) {
				// Execute Apply function on double-click
				if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
					// A left double-click applies without pressing OK; doApply checks for an empty
					// selection itself, so a double-click with no selection does nothing.
					doApply();
				}
			}
			public void mouseEntered(MouseEvent e) {}
			public void mouseExited(MouseEvent e) {}
			public void mousePressed(MouseEvent e) {}
			public void mouseReleased(MouseEvent e) {}
		});

		JScrollPane tableScroller = new PdmTableScrollPane(vsimTable);
		tableScroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		FilterPanel filterPanel = new FilterPanel(vsimTable);

		JPanel borderPanel = new JPanel(new GridBagLayout());
		String borderTitle = Translator.translate(TranslationId.APPL_TMPL_DLG_BORDER_TITLE);
		borderPanel.setBorder(BorderFactory.createTitledBorder(borderTitle));
		// The table row gets both weights of 1.0, so it takes all extra space, while the filter
		// row below keeps its preferred height.
		borderPanel.add(tableScroller, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 4, 4, 4), 0, 0));
		borderPanel.add(filterPanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		panel = new JPanel(new GridBagLayout());
		panel.add(borderPanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0,
				GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(4, 4, 4, 4), 0, 0));


		// Focus moves to the table first, then through the filter panel's own components.
		focusTraversal.addNextComponent(vsimTable);
		focusTraversal.append(filterPanel.getFocusTraversal());

		// OK starts disabled because nothing is selected yet; Cancel is the default button.
		addDialogButton(DialogButton.OK, false);
		addDefaultDialogButton(DialogButton.CANCEL);
	}

	protected void doApply() {
		// Do nothing if no VSIMs are selected
		if (vsimTable.getSelectedRowCount() == 0) {
			return;
		}

		// Build an array of the selected VSIMs
		int[] selectedRows = vsimTable.getSelectedRows();
		Vsim[] targets = new Vsim[selectedRows.length];
		for (int i = 0; i < selectedRows.length; i++) {
			// Targets keep the order of the selected rows; for example, selected rows 1 and 4 give
			// a two-element array holding those two VSIMs.
			targets[i] = vsimTable.getObjectAtRow(selectedRows[i]);
		}

		// Run the template on the selected VSIMs
		final Transaction transaction = templateManager.runTemplate(template, targets);
		// The listener outlives the dialog, which is closed right after this, so results are
		// reported against the panel even after the dialog is gone.
		transaction.addListener(new ModelObjectListener() {
			public void modelObjectChanged(ModelObject modelObject, Object attribute, Object value) {
				// Handle the different transaction results
				switch (transaction.getStatus()) {
				case DONE:
					// Check if partial success (some devices were skipped)
					Integer dataWarning = (Integer) transaction.getData();
					// Only a data value of 250 shows the partial-success notice; any other value
					// on DONE finishes silently.
					if (dataWarning.equals(250)) {
						String warningMessage = Translator.translate(TranslationId.APPL_TMPL_DLG_PARTIAL_SUCCESS);
						JOptionPane.showMessageDialog(panel, warningMessage);
					}
					break;

				// The error text quotes the template name. Statuses other than DONE and ERROR are
				// ignored.
				case ERROR:
					StringBuffer errorMessage = new StringBuffer();
					errorMessage.append(Translator.translate(TranslationId.APPL_TMPL_DLG_ERROR_MESSAGE) + " \"");
					errorMessage.append(template.getName());
					errorMessage.append("\"");
					String errorTitle = Translator.translate(TranslationId.APPL_TMPL_DLG_ERROR_TITLE);
					JOptionPane.showMessageDialog(panel, errorMessage.toString(), errorTitle, JOptionPane.ERROR_MESSAGE);
					break;
				}
			}
		});

		// Close the dialog (template transaction will continue to run in background)
		closeDialog();
	}

	protected boolean hasValidInput() {
		// There are no input fields to validate here; enabling OK is controlled by the selection
		// listener instead.
		return true;
	}

	@Override
	protected void doClose() {
	}

	@Override
	protected FocusTraversal getFocusTraversal() {
		return focusTraversal;
	}

	@Override
	protected JPanel getPanel() {

		// The panel is created once; later calls return the same instance.
		if (panel == null) {
			build();
		}

		return panel;
	}

}
