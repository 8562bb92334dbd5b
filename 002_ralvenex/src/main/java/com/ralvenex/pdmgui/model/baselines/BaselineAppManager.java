package com.ralvenex.pdmgui.model.baselines;

import com.ralvenex.gui.PdmManager;
import com.ralvenex.pdmgui.model.apps.App;
import com.ralvenex.pdmgui.model.apps.AppManager;
import com.ralvenex.pdmgui.presentation.baselines.MutableBaseline;
import com.ralvenex.util.Tools;

import java.util.HashMap;
import java.util.Map;

/**
 * Presents the imported apps with their selection state for the baseline currently being edited.
 */
public final class BaselineAppManager extends PdmManager<App> {

	BaselineManager baselineManager;
	AppManager appManager;
	private MutableBaseline selectedBaseline = null;
	private final Map<String, App> availableApps;

	public BaselineAppManager(BaselineManager baseMan, AppManager appMan) {
		this.baselineManager = baseMan;
		this.appManager =appMan;
		availableApps = new HashMap<>();
		selectedBaseline = null;
	}

	public void AppManagerUpdatedApps(){
		fireModelObjectChanged();
	}
	public void setSelectedBaseline(MutableBaseline b) {
		selectedBaseline = b;
		fireModelObjectChanged();
	}

	/**
	 * Set selected state of an app. The selection also depends on the baseline
	 * that is currently edited.
	 *
	 * @param appFilename
	 *            filename of the app file
	 * @param appName
	 *            presentation name of the app
	 * @param bSelected
	 *            if true, we want to set the app to this state
	 * @return false, if another app with the same name is already selected
	 */
	public boolean setAppSelected(String appFilename, String appName, boolean bSelected) {
		// Selecting fails when another file with the same presentation name is already selected,
		// since a baseline may hold only one app per name.
		if (bSelected) {
			// only one app of a particular name can be selected for a baseline
			App app;
			for (Map.Entry<String, App> availableApp : availableApps.entrySet()) {
						app = availableApp.getValue();
				if (app.getPresentationName().equals(appName) && !app.getFilename().equals(appFilename)) {
					if (app.isSelected()) {
						return false;
					}
				}
			}
			// Requires setSelectedBaseline to have been called first, otherwise this throws on
			// null.
			selectedBaseline.setApp(appFilename);
		} else {
			selectedBaseline.removeApp(appFilename);
		}
		return true;
	}

	@Override
	public App[] getItems() {
		availableApps.clear();
		for (final App app : appManager.getItems()) {
			if (app.getImported()) {
				// A copy is taken so marking it selected does not change the app held by the
				// AppManager.
				App tmp = Tools.deepCopy(app);
				if (selectedBaseline != null) {
					if (selectedBaseline.hasApp(tmp.getFilename())) {
						tmp.setSelected(true);
					}
				}
				// Keyed by toString(), so apps with equal string forms overwrite each other and
				// only the last one is kept.
				availableApps.put(app.toString(), tmp);
			}
		}
		synchronized (availableApps) {
			return availableApps.values().toArray(new App[availableApps.size()]);
		}
	}

	@Override
	public void refresh() {
	}

	@Override
	public void clear() {
		synchronized (availableApps) {
			availableApps.clear();
		}
		fireModelObjectChanged();
	}
}
