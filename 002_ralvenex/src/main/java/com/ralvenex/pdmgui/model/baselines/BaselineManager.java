package com.ralvenex.pdmgui.model.baselines;

import com.ralvenex.gui.PdmManager;
import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.ServerJob;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.language.LanguageManager;
import com.ralvenex.pdmgui.model.loginhandling.LicenseOption;
import com.ralvenex.pdmgui.model.loginhandling.LoginManager;
import com.ralvenex.pdmgui.model.settings.SettingsManager;
import com.ralvenex.pdmgui.model.software.SoftwareManager;
import com.ralvenex.pdmgui.model.templates.TemplateManager;
import com.ralvenex.pdmgui.remote.AbstractRequest;
import com.ralvenex.pdmgui.remote.AbstractResponse;
import com.ralvenex.pdmgui.remote.MessageBox;
import com.ralvenex.pdmgui.remote.MessageListener;
import com.ralvenex.pdmgui.remote.SubscriptionRequest;
import com.ralvenex.pdmgui.remote.baselines.BaselineCancelRequest;
import com.ralvenex.pdmgui.remote.baselines.BaselineGetCertificatesRequest;
import com.ralvenex.pdmgui.remote.baselines.BaselineGetCertificatesResponse;
import com.ralvenex.pdmgui.remote.baselines.BaselineListRequest;
import com.ralvenex.pdmgui.remote.baselines.BaselineListResponse;
import com.ralvenex.pdmgui.remote.baselines.BaselineRunRequest;
import com.ralvenex.pdmgui.remote.baselines.BaselineSaveCertificateRequest;
import com.ralvenex.pdmgui.remote.baselines.BaselineSaveCertificateResponse;
import com.ralvenex.pdmgui.remote.baselines.BaselineSetRequest;
import com.ralvenex.pdmgui.remote.baselines.BaselineSubscriptionResponse;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BaselineManager extends PdmManager<Baseline> {

	private static final Logger logger = Logger.getLogger(SettingsManager.class
			.getName()); //$NON-NLS-1$

	private final MessageBox messageBox;
	private final LoginManager loginManager;
	private final SettingsManager settingsManager;

	private final Set<Baseline> baselines;
	private final Set<BaselineCertificate> baselineCertificates;

	/**
	 * The software, language and template managers are accepted but not kept by this constructor.
	 */
	public BaselineManager(MessageBox messageBox, LoginManager loginManager,
			SettingsManager settingsManager,
			SoftwareManager softwareManager, LanguageManager languageManager,
			TemplateManager templateManager) {
		this.loginManager = loginManager;
		this.messageBox = messageBox;
		this.settingsManager = settingsManager;
		baselines = new HashSet<>();
		baselineCertificates = new HashSet<>();

		// The anonymous listener keeps the last seen state of the UseBaselineConfiguration
		// setting, so listeners of this manager are notified only when that one setting flips, not
		// on every settings change.
		settingsManager.addListener(new ModelObjectListener() {
			private boolean baselineEnabled;

			@Override
			public void modelObjectChanged(ModelObject object,
					Object valueAdded, Object valueRemoved) {
				boolean newState = ((SettingsManager) object)
						.isEnabled("UseBaselineConfiguration"); //$NON-NLS-1$
				// The field starts as false, so a first settings event with the setting disabled
				// fires nothing, while one with it enabled fires once.
				if (baselineEnabled != newState) {
					baselineEnabled = newState;
					fireModelObjectChanged();
				}
			}
		});

		messageBox.addActivitySubscriber(ActivityConstants.BASELINE_SUBSCRIPTION,
				new BaselineSubscriptionListener());
	}

	/**
	 * Clears all Baselines and informs listeners about data update.
	 */
	@Override
	public void clear() {
		synchronized (baselines) {
			baselines.clear();
		}
		fireModelObjectChanged();
	}

	@Override
	public void refresh() {
		// Refreshing re-subscribes, and the full baseline and certificate lists are loaded only
		// after the subscription response arrives.
		subscribeForUpdates();
	}

	@Override
	public Baseline[] getItems() {
		synchronized (baselines) {
			return baselines.toArray(new Baseline[baselines.size()]);
		}
	}

	/**
	 * Returns true if the specified device type has a baseline, false otherwise.
	 *
	 * @param deviceType the device type
	 * @return {@code true} if a baseline exists for the specified device type;
	 *         {@code false} otherwise.
	 */
	public boolean hasBaseline(String deviceType) {
		// getBaseline returns an empty baseline for unknown device types rather than null, so this
		// check relies on isEmpty of that placeholder.
		return isBaselineActive() && !getBaseline(deviceType).isEmpty();
	}

	/**
	 * Returns true if baseline is enabled in settings and the license supports it.
	 *
	 * @return True if baseline is enabled in user settings and the license supports it.
	 */
	public boolean isBaselineActive() {
		return settingsManager.isEnabled("UseBaselineConfiguration") //$NON-NLS-1$
				&& loginManager.hasOption(LicenseOption.BASELINE_ENABLED);
	}

	/**
	 * return certificate data to a given device type and certificate id
	 * @param deviceType	device type
	 * @param id certificate id
	 * @return certificate data or empty String
	 */
	public String getCertificateData(String deviceType, String id)
	{
		// Linear search over all certificates; the first match on both device type and id wins,
		// and an unmatched pair yields an empty string rather than null.
		for (BaselineCertificate certificate: baselineCertificates) {
			if (certificate.getDeviceType().equals(deviceType) &&
					certificate.getCertificateId().equals(id)){
				return certificate.getCertificatePublicData();
			}
		}
		return "";
	}

	/**
	 * return certificate display name to a given device type and certificate id
	 * @param deviceType	device type
	 * @param id certificate id
	 * @return certificate display name or empty String
	 */
	public String getCertificatePresentationName(String deviceType, String id)
	{
		for (BaselineCertificate certificate: baselineCertificates) {
			if (certificate.getDeviceType().equals(deviceType) &&
					certificate.getCertificateId().equals(id)){
				return certificate.getCertificateDisplayName();
			}
		}
		return "";
	}

	/**
	 * Returns true if the active license supports baselines.
	 *
	 * @return {@code true} if the license contains the baseline option,
	 *         {@code false} otherwise.
	 */
	private boolean isBaselineEnabled() {
		return loginManager.hasOption(LicenseOption.BASELINE_ENABLED);
	}

	/**
	 * Returns the baseline object with the specified device type. If the
	 * baseline does not exist an empty baseline for the device type will be
	 * returned.
	 *
	 * @param deviceType the baseline's device type
	 * @return the baseline object with the specified device type or an empty
	 *         baseline.
	 */
	public Baseline getBaseline(String deviceType) {
		if (isBaselineEnabled()) {
			synchronized (baselines) {
				for (Baseline baseline : baselines) {
					if (baseline.getDeviceType().equals(deviceType)) {
						return baseline;
					}
				}
			}
		}
		// The placeholder carries only the device type and is never stored, so changes to it are
		// not kept; it is also what callers get whenever the license lacks the baseline option.
		return new Baseline(deviceType, null, null, null, null);
	}

	/**
	 * @param deviceType
	 * @return valid Baseline if baseline is enabled in settings and the license supports it, otherwise default value returned
	 */
	public Baseline getActiveBaseline(String deviceType)
	{
		if (isBaselineActive())
		{
			return getBaseline(deviceType);
		}
		// Unlike getBaseline, this also requires the UseBaselineConfiguration setting, so a
		// licensed but disabled baseline yields the placeholder.
		return new Baseline(deviceType, null, null, null, null);
	}

	public boolean AnyBaselineHasApp (String fileName)
	{
		// Iterates without taking the baselines lock, unlike getItems and getBaseline.
		for (Baseline baseline: baselines) {
			if (baseline.hasApp(fileName)) {
				return true;
			}
		}
		return false;
	}

	public boolean AnyBaselineHasCertificate (String id)
	{
		for (Baseline baseline: baselines) {
			if (baseline.hasCertificate(id)) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Establishes a base line subscription.
	 */
	private void subscribeForUpdates() {
		// The subscription request reuses the BASELINE_SUBSCRIPTION activity that the constructor
		// registered the push listener for, so later pushes arrive at
		// BaselineSubscriptionListener.
		SubscriptionRequest request = new SubscriptionRequest(
				ActivityConstants.BASELINE_SUBSCRIPTION);
		setRequestHeaderInformation(request);
		request.setRequestType("subscribe"); //$NON-NLS-1$
		try {
			logger.fine("Sending baseline subscription request"); //$NON-NLS-1$
			ServerJob job = new ServerJob(request,
					Translator.translate(TranslationId.BASELN_MGR_SUBSCRIBING),
					new MessageListener() {
						@Override
						public void newResponse(AbstractResponse response) {
							logger.fine("Baseline subscription response received"); //$NON-NLS-1$
							// Certificates are requested before baselines, but both run as
							// separate server jobs, so the order in which their responses arrive
							// is not fixed by this code.
							loadBaselineCertificatesFromServer();
							loadBaselinesFromServer();
						}

						@Override
						public void requestFailed(AbstractResponse response) {
							logger.severe("Baseline subscription failed"); //$NON-NLS-1$
						}
					});
			messageBox.sendRequest(job);
		} catch (IOException e) {
			logger.log(Level.SEVERE,
					"Failed to send baseline subscription request", e); //$NON-NLS-1$
		}

	}

	private void loadBaselinesFromServer() {
		BaselineListRequest request = new BaselineListRequest();
		setRequestHeaderInformation(request);
		try {
			logger.fine("Sending baseline list request"); //$NON-NLS-1$
			String message = Translator.translate(TranslationId.BASELN_MGR_REFRESHING);
			ServerJob job = new ServerJob(request, message, new MessageListener() {
				@Override
				public void newResponse(AbstractResponse response) {
					logger.fine("Baseline list response received"); //$NON-NLS-1$
					BaselineListResponse lbResponse = (BaselineListResponse) response;
					// The list response replaces the whole local set under its lock; readers that
					// use getItems or getBaseline never see a half-filled set.
					synchronized (baselines) {
						baselines.clear();
						for (Baseline baseline : toBaselineList(lbResponse
								.getBaselines())) {
							baselines.add(baseline);
						}
					}
					// Listeners are notified outside the lock so their callbacks can call back
					// into this manager without holding the baselines monitor.
					fireModelObjectChanged();
				}

				@Override
				public void requestFailed(AbstractResponse response) {
					logger.fine("Baseline list request failed"); //$NON-NLS-1$
				}
			});
			messageBox.sendRequest(job);
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Could not get baseline list", e); //$NON-NLS-1$
		}
	}

	private void loadBaselineCertificatesFromServer() {
		BaselineGetCertificatesRequest request = new BaselineGetCertificatesRequest();
		setRequestHeaderInformation(request);
		try {
			logger.fine("Sending baselines certificates get request"); //$NON-NLS-1$
			String message = Translator.translate(TranslationId.BASELN_MGR_REFRESHING_CERTIFICATES);
			ServerJob job = new ServerJob(request, message, new MessageListener() {
				@Override
				public void newResponse(AbstractResponse response) {
					logger.fine("Baselines certificates response received"); //$NON-NLS-1$
					BaselineGetCertificatesResponse lbResponse = (BaselineGetCertificatesResponse) response;
					// Certificate loading replaces the set but fires no change event, so views
					// learn of new certificates only through a later baseline event or the
					// AddedCertificate event.
					synchronized (baselineCertificates) {
						baselineCertificates.clear();
						for (BaselineCertificate blCertificate : toBaselineCertificateList(lbResponse
								.getCertificates())) {
							baselineCertificates.add(blCertificate);
						}
					}
				}

				@Override
				public void requestFailed(AbstractResponse response) {
					logger.fine("Baselines certificates request failed"); //$NON-NLS-1$
				}
			});
			messageBox.sendRequest(job);
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Could not get baselines certificates list", e); //$NON-NLS-1$
		}
	}

	/**
	 * Removes all Certificates, which are not used in any baseline.
	 */

	private void RemoveAllUnusedCertificates()
	{
		Set<BaselineCertificate> usedCertificates = new HashSet<>();
		boolean isUsed;
		// Keeps a certificate when any baseline references its id, whatever the device type; an
		// empty baseline set therefore drops every certificate.
		for (BaselineCertificate certificate: baselineCertificates) {
			isUsed = AnyBaselineHasCertificate(certificate.getCertificateId());
			if (isUsed) {
				usedCertificates.add(certificate);
			}
		}
		// Clear and refill the same set instance, since the field is final and other code iterates
		// it directly.
		baselineCertificates.clear();
		baselineCertificates.addAll(usedCertificates);
	}

	/**
	 * Sets one baseline in the server, creating it if it does not exists or
	 * overwriting the old one otherwise.
	 *
	 * @param baseline the baseline to set in the server
	 */
	public Transaction<Object> setBaseline(Baseline baseline) {
		return setBaselines(new Baseline[] { baseline });
	}

	/**
	 * Sets one or more baselines in the server, creating them if they does not
	 * exists or overwriting the old ones otherwise.
	 *
	 * @param baselines the baseline or baselines to set in the server
	 */
	public Transaction<Object> setBaselines(Baseline[] baselines) {
		final Transaction<Object> transaction = new Transaction<>();
		// Without the license option no request is sent and the transaction is returned already in
		// ERROR, so callers must check the status instead of waiting for a response.
		if (!isBaselineEnabled()) {
			transaction.setStatus(Transaction.Status.ERROR);
			return transaction;
		}
		BaselineSetRequest request = new BaselineSetRequest();
		setRequestHeaderInformation(request);
		// Each baseline becomes one entry of basic fields keyed by the same names that
		// toBaselineList reads back, plus its apps and certificate ids; null app or id arrays are
		// sent as empty collections.
		toBoundaryBaselines(request, baselines);
		try {
			logger.fine("Sending baseline set request"); //$NON-NLS-1$
			String message = Translator.translate(TranslationId.BASELN_MGR_SET);
			ServerJob job = new ServerJob(request, message, new MessageListener() {
				@Override
				public void newResponse(AbstractResponse response) {
					transaction.setStatus(Transaction.Status.DONE);
				}

				@Override
				public void requestFailed(AbstractResponse response) {
					transaction.setStatus(Transaction.Status.ERROR);
				}
			});
			messageBox.sendRequest(job);
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Could not set baseline", e); //$NON-NLS-1$
			transaction.setStatus(Transaction.Status.ERROR);
		}
		return transaction;
	}

	/**
	 * Do a hard reset with the devices of {@code deviceType} and make sure
	 * that they are in the same state as the baseline for the same device
	 * type.
	 *
	 * @param deviceType the name of the device type to be reset
	 */
	public Transaction<Object> runBaseline(String deviceType) {
		final Transaction<Object> transaction = new Transaction<>();
		if (!isBaselineEnabled()) {
			transaction.setStatus(Transaction.Status.ERROR);
			return transaction;
		}
		BaselineRunRequest request = new BaselineRunRequest(deviceType);
		setRequestHeaderInformation(request);
		try {
			logger.fine("Sending baseline run request"); //$NON-NLS-1$
			String message = Translator.translate(TranslationId.BASELN_MGR_RUN);
			ServerJob job = new ServerJob(request, message, new MessageListener() {
				@Override
				public void newResponse(AbstractResponse response) {
					transaction.setStatus(Transaction.Status.DONE);
				}

				@Override
				public void requestFailed(AbstractResponse response) {
					transaction.setStatus(Transaction.Status.ERROR);
				}
			});
			messageBox.sendRequest(job);
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Could not reset baseline", e); //$NON-NLS-1$
			transaction.setStatus(Transaction.Status.ERROR);
		}
		return transaction;
	}

	public Transaction<Object> saveCertificate(String deviceType, String data) {

		final Transaction<Object> transaction = new Transaction<>();
		// Copied into a final local so the response callback can build the certificate from the
		// data that was sent.
		final String publicCertificateData = data;
		if (!isBaselineEnabled()) {
			transaction.setStatus(Transaction.Status.ERROR);
			return transaction;
	    }
		BaselineSaveCertificateRequest request = new BaselineSaveCertificateRequest();
		setRequestHeaderInformation(request);
		// The certificate text is sent as bytes in the platform default charset.
		request.addBaseLine(deviceType, publicCertificateData.getBytes());
		try {
			logger.fine("Sending baseline save certificate request"); //$NON-NLS-1$
			String message = Translator.translate(TranslationId.BASELN_MGR_SAVE_CERTIFICATE);
			ServerJob job = new ServerJob(request, message, new MessageListener() {
				@Override
				public void newResponse(AbstractResponse response) {
					transaction.setStatus(Transaction.Status.DONE);
					logger.fine("Baseline save certificate response received"); //$NON-NLS-1$
					BaselineSaveCertificateResponse baselineSaveCertificateResponse = (BaselineSaveCertificateResponse) response;
					// The device type and id come from the server response, so the stored entry
					// uses the server-assigned id while the data is the local copy.
					BaselineCertificate certificate = new BaselineCertificate(
							baselineSaveCertificateResponse.getDeviceType(),
							baselineSaveCertificateResponse.getCertificateId(),
							publicCertificateData);
					baselineCertificates.add(certificate);
					fireModelObjectChanged(certificate,"AddedCertificate");
				}

				@Override
				public void requestFailed(AbstractResponse response) {
					transaction.setStatus(Transaction.Status.ERROR);
					logger.fine("Baseline save certificate failed"); //$NON-NLS-1$
				}
			});
			messageBox.sendRequest(job);
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Could not save baseline certificate", e); //$NON-NLS-1$
			transaction.setStatus(Transaction.Status.ERROR);
		}
		return transaction;
    }

	/**
	 * Cancels the baseline in the server and, on success, removes all
	 * certificates that are not used in any baseline.
	 */
	public Transaction<Object> cancelBaseline() {
		final Transaction<Object> transaction = new Transaction<>();
		if (!isBaselineEnabled()) {
			transaction.setStatus(Transaction.Status.ERROR);
			return transaction;
		}
		BaselineCancelRequest request = new BaselineCancelRequest();
		setRequestHeaderInformation(request);
		try {
			logger.fine("Sending baseline cancel request"); //$NON-NLS-1$
			String message = Translator.translate(TranslationId.BASELN_MGR_CANCEL);
			ServerJob job = new ServerJob(request, message, new MessageListener() {
				@Override
				public void newResponse(AbstractResponse response) {
					transaction.setStatus(Transaction.Status.DONE);
					logger.fine("Baseline cancel response received"); //$NON-NLS-1$
					RemoveAllUnusedCertificates();
				}

				@Override
				public void requestFailed(AbstractResponse response) {
					transaction.setStatus(Transaction.Status.ERROR);
					logger.fine("Baseline cancel failed"); //$NON-NLS-1$
				}
			});
			messageBox.sendRequest(job);
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Could not cancel baseline", e); //$NON-NLS-1$
			transaction.setStatus(Transaction.Status.ERROR);
		}
		return transaction;
	}

	private static void toBoundaryBaselines(BaselineSetRequest request,
			Baseline[] baselines) {
		for (Baseline baseline : baselines) {
			HashMap<String, String> data = new HashMap<>();
			data.put("devicetype", baseline.getDeviceType()); //$NON-NLS-1$
			data.put("software", baseline.getSoftwareFile()); //$NON-NLS-1$
			data.put("language", baseline.getLanguageFile()); //$NON-NLS-1$
			data.put("template", baseline.getTemplateName()); //$NON-NLS-1$
			data.put("bootsoftware", baseline.getBootSoftwareFile()); //$NON-NLS-1$
			// Apps go into a set, so a duplicate app name is sent once, while certificate ids keep
			// order and duplicates in a list.
			HashSet<String> appData = new HashSet<>();
			ArrayList<String> certificateData = new ArrayList<>();
			String[] apps = baseline.getApps();
			if (apps != null) {
				for (String app : apps) {
					appData.add(app);
				}
			}
			String[] ids = baseline.getCertificateIds();
			if (ids != null) {
				for (String id : ids) {
					certificateData.add(id);
				}
			}
			request.addBaseLine(data, appData, certificateData);
		}
	}

	private Set<Baseline> toBaselineList(
			Set<BaselineListResponse.Baseline> baselineResponses) {
		Set<Baseline> baselines = new HashSet<>();
		for (BaselineListResponse.Baseline baseline : baselineResponses) {
			String deviceType = baseline.basicData.get("devicetype"); //$NON-NLS-1$
			String software = baseline.basicData.get("software"); //$NON-NLS-1$
			String languagePack = baseline.basicData.get("language"); //$NON-NLS-1$
			String template = baseline.basicData.get("template"); //$NON-NLS-1$
			String bootSoftware = baseline.basicData.get("bootsoftware"); //$NON-NLS-1$
			// A baseline that the constructor rejects with IllegalArgumentException is logged and
			// skipped, so one bad entry does not drop the rest of the response.
			try {
				Baseline baselineObject = new Baseline(deviceType, software,
						languagePack, template, bootSoftware);
				if (baseline.appData != null ) {
					baselineObject.setApps(baseline.appData.toArray(new String[baseline.appData.size()]));
				}
				if (baseline.certificateData != null) {
					baselineObject.setCertificateIds(baseline.certificateData.toArray(new String[baseline.certificateData.size()]));
				}
				baselines.add(baselineObject);
			} catch (IllegalArgumentException e) {
				logger.warning("Received baseline with empty device type"); //$NON-NLS-1$
				continue;
			}
		}
		return baselines;
	}

	private Set<BaselineCertificate> toBaselineCertificateList(
			Set<BaselineGetCertificatesResponse.BaselineCertificate> baselineCertificateResponses) {
		Set<BaselineCertificate> certificates = new HashSet<>();
		for (BaselineGetCertificatesResponse.BaselineCertificate blCertificate : baselineCertificateResponses) {
			try {
				// One response entry can hold several certificates for the same device type, keyed
				// by certificate id; each becomes its own BaselineCertificate.
				for (String id : blCertificate.certificates.keySet()) {
					String data = blCertificate.certificates.get(id);
					BaselineCertificate certificate = new BaselineCertificate(
							blCertificate.deviceType, id, data);
					certificates.add(certificate);
				}
			} catch (IllegalArgumentException e) {
				logger.warning("Received baselineCertificate with empty device type"); //$NON-NLS-1$
				continue;
			}
		}
		return certificates;
	}

	/**
	 * Every outgoing request carries the currently logged-in user name as its user id.
	 */
	private void setRequestHeaderInformation(AbstractRequest request) {
		request.setUserId(loginManager.getLoggedInUserName());
	}

	/**
	 * Listener for baseline subscription callbacks
	 */
	private class BaselineSubscriptionListener implements MessageListener {

		@Override
		public void newResponse(AbstractResponse response) {
			BaselineSubscriptionResponse blResponse = (BaselineSubscriptionResponse) response;
			String operation = blResponse.getOperation();
			// Null or blank operations are ignored; after that only "edit", in any letter case,
			// changes local state, and other operations are parsed then dropped.
			if ((operation == null) || operation.trim().length() == 0) {
				return;
			}
			Set<Baseline> updatedBaselines = toBaselineList(blResponse.getBaselines());

			if (operation.equalsIgnoreCase("edit")) { //$NON-NLS-1$
				updateBaselines(updatedBaselines);
			}
		}

		@Override
		public void requestFailed(AbstractResponse response) {
			// not used
		}

		/**
		 * Updates the local baseline list with the new baselines.
		 *
		 * @param baselines the new baselines
		 */
		private void updateBaselines(Set<Baseline> baselines) {
			synchronized (BaselineManager.this.baselines) {
				for (Baseline baseline : baselines) {
					// Remove before add because Set.add keeps an element that is already present;
					// removing first makes the incoming instance replace the held one whenever the
					// two compare equal.
					if (BaselineManager.this.baselines.contains(baseline)) {
						BaselineManager.this.baselines.remove(baseline);
					}
					BaselineManager.this.baselines.add(baseline);
				}
			}
			fireModelObjectChanged();
		}

	}
}
