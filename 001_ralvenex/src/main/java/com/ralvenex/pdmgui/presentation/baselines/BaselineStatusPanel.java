/*
 * Shows whether the server setting UseBaselineConfiguration is on, and lets the user flip a local
 * value that colours the panel green or red. The local value lives in currentStatus and reaches
 * the server only through commitChanges, which first compares it with the manager's current
 * setting. The panel shows nothing until a manager is set through setManager or the one-argument
 * constructor, because updatePanel returns early without one.
 */
package com.ralvenex.pdmgui.presentation.baselines;

import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.settings.ServerSetting;
import com.ralvenex.pdmgui.model.settings.SettingsManager;
import com.ralvenex.pdmgui.presentation.LinkLabel;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;

class BaselineStatusPanel extends JPanel {

	private static final long serialVersionUID = -5315443004939903540L;
	
	private static final String BASELINE_ENABLED = Translator.translate(TranslationId.BL_DLG_LBL_BL_ENABLED);
	private static final String BASELINE_DISABLED = Translator.translate(TranslationId.BL_DLG_LBL_BL_DISABLED);
	private JLabel labelBaselineEnabled = new JLabel();;
	
	private SettingsManager settingsManager;
	private boolean currentStatus;

	public BaselineStatusPanel(SettingsManager settingsManager) {
		this();
		setManager(settingsManager);
	}
	
	public BaselineStatusPanel() {
		super(new GridBagLayout());

		LinkLabel labelLinkBaseline = new LinkLabel("Click to change");
		labelLinkBaseline.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A click changes only the local value. Nothing is saved until commitChanges runs.
				currentStatus = !currentStatus;
				updatePanel();
			}
		});


		add(labelBaselineEnabled,		    new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 		new Insets(4, 4, 4, 4), 0, 0));
		add(labelLinkBaseline,			new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 		new Insets(4, 4, 4, 4), 0, 0));
	}

	public void setManager(SettingsManager settingsManager) {
		this.settingsManager = settingsManager;
		// Starts from the server's current value, so isModified is false right after setup.
		this.currentStatus = settingsManager.isEnabled("UseBaselineConfiguration");
		// The listener repaints but does not reread the setting, so a local toggle is kept when
		// the manager reports changes.
		this.settingsManager.addListener(new ModelObjectListener() {
			public void modelObjectChanged(ModelObject affectedObject, Object eventData, Object eventMetaData) {
				updatePanel();
			}
		});
		updatePanel();
	}

	private void updatePanel() {
		if(settingsManager == null) {
			return;
		}
		
		if(currentStatus) {
			labelBaselineEnabled.setText(BASELINE_ENABLED);
			setBackground(new Color(120, 216, 168));
		} else {
			labelBaselineEnabled.setText(BASELINE_DISABLED);
			setBackground(new Color(255, 102, 102));
		}

	}

	/**
	 * Relies on setManager having been called, because it reads the setting through
	 * settingsManager.
	 */
	public boolean isModified() {
		return currentStatus != settingsManager.isEnabled("UseBaselineConfiguration");
	}
	/**
	 * If nothing changed, it returns a transaction already marked DONE, so callers handle both
	 * paths the same way. Otherwise it writes "true" or "false" into the setting and returns the
	 * save transaction.
	 */
	public Transaction<?> commitChanges() {
		if(!isModified()) {
			Transaction<?> trans = new Transaction<Object>();
			trans.setStatus(Transaction.Status.DONE);
			return trans;
		}
		
		ServerSetting setting = settingsManager.getSetting("UseBaselineConfiguration");
		setting.setValue(currentStatus?"true":"false");

		return settingsManager.saveSetting(setting);
	}
}
