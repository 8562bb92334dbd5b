/*
 * Opens a log window that lists the parameter updates reported by a ParameterUpdateManager. The
 * listener is registered in the constructor, but it writes nothing until build() has created the
 * text area on the first getPanel() call. Each update appends a timestamp line, the affected vSIMs
 * and the parameter pairs. The Clear button empties the log.
 */
package com.ralvenex.pdmgui.presentation.vsims;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.vsims.ParameterUpdate;
import com.ralvenex.pdmgui.model.vsims.ParameterUpdateManager;
import com.ralvenex.pdmgui.model.vsims.Vsim;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.pdmgui.settings.Config;
import com.ralvenex.pdmgui.settings.SystemSetting;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class ParameterUpdateDialog extends PdmDialog {

	private static final long serialVersionUID = -1679931225444307679L;

	private JPanel panel;

	private JTextArea updates;

	private FocusTraversal focusTraversal;

	public ParameterUpdateDialog(ParameterUpdateManager manager) {
		super(null, "Parameter update listener", false);

		// Events can arrive before the panel exists; the listener ignores them while the text area
		// is still null.
		manager.addListener(new ParameterUpdateListener());
	}

	private void build() {
		focusTraversal = new FocusTraversal();
		panel = new JPanel(new GridBagLayout());

		updates = new JTextArea("");
		updates.setEditable(false);
		JScrollPane sp = new JScrollPane(updates);
		panel.add(sp, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
						 GridBagConstraints.BOTH, new Insets(4, 4, 4, 4), 0, 0));

		// The NISM setting only chooses the first line of text; the listener appends updates
		// whether or not it is set.
		if (Config.isSet(SystemSetting.NISM)) {
			updates.setText("Listening for parameter updates...\n");
		} else {
			updates.setText("NISM functionality not enabled. Please enable to view parameter updates.");
		}

		setResizable(true);

		// The standard reset button is relabeled Clear and only empties the log text.
		addDialogButton(DialogButton.RESET);
		JButton btn = getButton(DialogButton.RESET);
		btn.setText("Clear");
		btn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updates.setText("");
			}
		});

		addDialogButton(DialogButton.CLOSE);
	}

	@Override
	protected JPanel getPanel() {
		if (panel == null) {
			this.build();
		}
		return panel;
	}

	@Override
	protected FocusTraversal getFocusTraversal() {
		return focusTraversal;
	}

	@Override
	protected boolean hasValidInput() {
		return true;
	}

	@Override
	protected void doApply() {

	}

	@Override
	protected void doClose() {

	}

	/**
	 * Ignores any object that is not a ParameterUpdate. For a matching update it rebuilds the
	 * whole text from the current contents plus the new entry.
	 */
	private class ParameterUpdateListener implements ModelObjectListener {
		@Override
		public void modelObjectChanged(ModelObject model, Object modelObject, Object event) {
			if (!(modelObject instanceof ParameterUpdate)) {
				return;
			}

			if (updates == null) {
				return;
			}

			ParameterUpdate update = (ParameterUpdate) modelObject;

			StringBuilder sb = new StringBuilder(updates.getText());
			sb.append("Received update with timestamp: " + update.getTimestamp() + "\n");
			sb.append("\tvSims: [ ");
			// The first flag puts ", " only between items. Two vSIMs give "[ 100::A, 200::B ]",
			// and one parameter gives "[ 'k' -> 'v' ]".
			boolean first = true;
			for (Vsim v : update.getVsims()) {
				if (first) {
					first = false;
				} else {
					sb.append(", ");
				}
				sb.append(v.getCallNo() + "::" +  v.getDeviceType());

			}
			sb.append(" ]\n");

			sb.append("\tParameters: [ ");
			first = true;
			for (String s : update.getParameters().keySet()) {
				if (first) {
					first = false;
				} else {
					sb.append(", ");
				}
				sb.append("'" + s + "' -> '" + update.getParameters().get(s) + "'");
			}
			sb.append(" ]\n");

			updates.setText(sb.toString());
		}
	}
}
