/*
 * Keeps a client-side list of server templates and wraps each template operation as an
 * asynchronous server request. refresh sends a subscription request, and when it is answered the
 * full list is fetched and replaces the local one. After that, pushed subscription messages reach
 * TemplateListener, which adds, replaces or removes entries; every change ends in
 * fireModelObjectChanged. The other request methods return a Transaction at once, and the
 * MessageListener of each ServerJob later sets its data and status. Template upgrade chains three
 * of these transactions: read the parameters, delete the template, then save it again under the
 * new parameter version.
 */
package com.ralvenex.pdmgui.model.templates;

import com.ralvenex.gui.PdmManager;
import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.ServerJob;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.devices.DeviceManager;
import com.ralvenex.pdmgui.model.loginhandling.LoginManager;
import com.ralvenex.pdmgui.model.vsims.ExportListener;
import com.ralvenex.pdmgui.model.vsims.Vsim;
import com.ralvenex.pdmgui.model.vsims.VsimManager;
import com.ralvenex.pdmgui.remote.AbstractRequest;
import com.ralvenex.pdmgui.remote.AbstractResponse;
import com.ralvenex.pdmgui.remote.MessageBox;
import com.ralvenex.pdmgui.remote.MessageListener;
import com.ralvenex.pdmgui.remote.SubscriptionRequest;
import com.ralvenex.pdmgui.remote.templates.TemplateCopyRequest;
import com.ralvenex.pdmgui.remote.templates.TemplateDeleteRequest;
import com.ralvenex.pdmgui.remote.templates.TemplateGetParametersRequest;
import com.ralvenex.pdmgui.remote.templates.TemplateGetParametersResponse;
import com.ralvenex.pdmgui.remote.templates.TemplateListRequest;
import com.ralvenex.pdmgui.remote.templates.TemplateListResponse;
import com.ralvenex.pdmgui.remote.templates.TemplateRenameRequest;
import com.ralvenex.pdmgui.remote.templates.TemplateRunRequest;
import com.ralvenex.pdmgui.remote.templates.TemplateSaveParametersRequest;
import com.ralvenex.pdmgui.remote.templates.TemplateSubscriptionResponse;
import com.ralvenex.util.Tools;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class TemplateManager extends PdmManager<Template> {

	private static final Logger logger = Logger.getLogger(DeviceManager.class.getName());

	private final MessageBox messageBox;
	
	private final LoginManager loginManager;

	/**
	 * Shared by the reader methods, the list-response handler and TemplateListener, so changes are
	 * made inside synchronized blocks on it; the list-response handler replaces it with a fresh
	 * list rather than clearing it.
	 */
	private ArrayList<Template> templates;

	/**
	 * Registers TemplateListener for the template subscription activity when the manager is built;
	 * the subscription itself is only requested later, by refresh.
	 */
	public TemplateManager(MessageBox messageBox, LoginManager loginManager) {
		this.loginManager = loginManager;
		this.templates = new ArrayList<Template>();
		this.messageBox = messageBox;
		messageBox.addActivitySubscriber(ActivityConstants.TEMPLATE_SUBSCRIPTION, new TemplateListener());
	}

	/**
	 * Hands Tools.sortList a comparator on template names and turns the list it returns into an
	 * array, so callers get an array, not the internal list.
	 */
	public Template[] getItems() {
		List<Template> sortList = Tools.sortList(templates, new Comparator<Template>() {
			@Override
			public int compare(Template templateOne, Template templateTwo) {
				return templateOne.getName().compareTo(templateTwo.getName());
			}
		});
		return sortList.toArray(new Template[sortList.size()]);
	}

	/**
	 * Keeps only the templates whose isCompatibleWith accepts both the device type and the
	 * parameter version, in the order getItems returns them; gives an empty array when none match.
	 */
	public Template[] getCompatibleTemplates(String deviceType, String parameterVersion) {
		List<Template> compTemplates = new ArrayList<Template>();
		
		for(Template template : getItems()) {
			if(template.isCompatibleWith(deviceType,parameterVersion)) {
				compTemplates.add(template);
			}
		}		
			
		return compTemplates.toArray(new Template[compTemplates.size()]);
	}
	
	/**
	 * Returns all templates for a certain device type.
	 * 
	 * @param deviceType The device type to get templates for.
	 * @return An array containing the templates of a certain device type.
	 */
	public Template[] getTemplatesForDeviceType(String deviceType) {
		List<Template> compTemplates = new ArrayList<Template>();
		
		for(Template template : getItems()) {
			// Exact, case-sensitive match on the device type; a template whose device type is null
			// would throw here.
			if(template.getDeviceType().equals(deviceType)) {
				compTemplates.add(template);
			}
		}		
			
		return compTemplates.toArray(new Template[compTemplates.size()]);
	}	

	/**
	 * 
	 * @param name The name of the template asked for.
	 * @return The template with the supplied name, if no such template was found this method returns null.
	 */
	public Template getTemplate(String name) {
		// Linear scan that returns the first template whose name equals the argument exactly,
		// holding the list's lock so a concurrent add or remove cannot change the list mid-scan.
		synchronized (templates) {
			for(Template template : templates) {
				if(template.getName().equals(name)) { 
					return template;
				}
			}
		}
		return null;		
	}

	@Override
	public void refresh() {
		subscribeForTemplates();
	}

	/**
	 * First step of loading: the list is only read once the server has accepted this subscription,
	 * so the local list stays as it was if subscribing fails.
	 */
	private void subscribeForTemplates() {
		SubscriptionRequest subscriptionRequest = new SubscriptionRequest(ActivityConstants.TEMPLATE_SUBSCRIPTION);
		setRequestHeaderInformation(subscriptionRequest);
		subscriptionRequest.setRequestType("subscribe");
		
		try {			
			logger.fine("Sending template subscription request");
			String activityName = Translator.translate(
					TranslationId.SERV_JOB_TMPLMAN_SUBSCRIBING);
			ServerJob serverJob = new ServerJob(subscriptionRequest,
					activityName, new MessageListener() {

				@Override
				public void newResponse(AbstractResponse response) {
					logger.fine("Template subscription response received");
					// Fetching the full list here, after the subscription succeeded, fills the
					// local list with the current state before any pushed changes are applied.
					readTemplateList();
				}

				@Override
				public void requestFailed(AbstractResponse response) {
					logger.severe("Template subscription failed");
				}
			});

			messageBox.sendRequest(serverJob);

		} catch (IOException e) {
			logger.log(Level.SEVERE, 
					"Failed to send template subscription request", e);
		}
	}

	/**
	 * Asks for the complete template list; its response handler throws away every local entry and
	 * rebuilds the list from the server's reply.
	 */
	private void readTemplateList() {
		TemplateListRequest templateListRequest = new TemplateListRequest();
		setRequestHeaderInformation(templateListRequest);

		try {
			String activityName = Translator.translate(
					TranslationId.SERV_JOB_TMPLMAN_READING_LIST);
			ServerJob serverJob = new ServerJob(templateListRequest,
					activityName, new MessageListener() {

				@Override
				public void newResponse(AbstractResponse response) {
					logger.fine("Received response for template list");
					TemplateListResponse listResponse = (TemplateListResponse)response;
					synchronized (templates) {
						// A new list is built rather than updating entries in place, so templates
						// that are missing from the reply vanish from the local model.
						templates = new ArrayList<Template>();
						for(TemplateListResponse.Template boundaryTemplate : listResponse.getTemplateList()) {
							Template template = new Template(boundaryTemplate.templateId, boundaryTemplate.deviceType, boundaryTemplate.parameterVersion);
							templates.add(template);
						}
					}
					// Called outside the lock so that listeners reading the templates do not run
					// while it is held.
					fireModelObjectChanged();
				}

				@Override
				public void requestFailed(AbstractResponse response) {					
					logger.severe("Template list request failed");
				}
			});

			messageBox.sendRequest(serverJob);

		} catch (IOException e) {
			logger.log(Level.SEVERE, "Could not read template list", e);
		}

	}

	/**
	 * Applies pushed subscription messages, each of which carries an operation name and the
	 * templates it affects.
	 */
	private class TemplateListener implements MessageListener {

		@Override
		public void newResponse(AbstractResponse response) {
			TemplateSubscriptionResponse templResponse = (TemplateSubscriptionResponse)response;

			String operation = templResponse.getOperation();
			// A null or blank operation is ignored completely, and no change event is fired for
			// it.
			if(operation == null || operation.trim().length() == 0) {
				return;
			}

			ArrayList<Template> templateList = new ArrayList<Template>();
			for(TemplateListResponse.Template boundaryTemplate : templResponse.getTemplateList()) {
				Template template = new Template(boundaryTemplate.templateId, boundaryTemplate.deviceType, boundaryTemplate.parameterVersion);
				templateList.add(template);
			}
			// Only "new" must match case exactly, while "delete" and "edit" ignore case. Both
			// "new" and "edit" go through addTemplates, so either one inserts the template or
			// replaces it. An unknown operation changes nothing, but a change event is still
			// fired.
			if(operation.equals("new")) {
				addTemplates(templateList);
			} else if(operation.equalsIgnoreCase("delete")) {
				removeTemplates(templateList);
			} else if(operation.equalsIgnoreCase("edit")) {
				addTemplates(templateList);
			}			
			fireModelObjectChanged();
		}

		@Override
		public void requestFailed(AbstractResponse response) {			
		}

		/**
		 * Finds each entry through indexOf, which relies on Template's equals; templates that are
		 * not in the list are skipped without error.
		 */
		private void removeTemplates(ArrayList<Template> templateList) {
			synchronized(templates) {
				for(Template template : templateList) {
					int i = templates.indexOf(template);
					if(i >= 0) {
						templates.remove(i);
					}
				}
			}
		}

		/**
		 * Acts as an upsert. For example, with the local list [A, B] and an incoming [B', C],
		 * where B' equals B, B is replaced at its index and C is appended, giving [A, B', C].
		 */
		private void addTemplates(ArrayList<Template> templateList) {
			synchronized(templates) {
				for(Template template : templateList) {
					int i = templates.indexOf(template);
					if(i>=0) {
						templates.set(i, template);
					} else {
						templates.add(template);
					}
				}
			}			
		}
	}

	/**
	 * Empties the list and notifies listeners, but does not cancel the server subscription.
	 */
	@Override
	public void clear() {
		synchronized (templates) {
			templates.clear();
		}
		fireModelObjectChanged();
	}

	/**
	 * Send a request to retrieve parameters of a certain template 
	 * @param template The template to retrieve the parameters from.
	 * @return a transaction which can be queried to monitor the status of the process.
	 */
	public Transaction<Map<String,String>> getParameters(Template template) {
		// Only the template name identifies the template to the server here; the device type and
		// parameter version are not sent.
		TemplateGetParametersRequest getParamReq = new TemplateGetParametersRequest();
		getParamReq.setTemplateName(template.getName());
		setRequestHeaderInformation(getParamReq);

		final Transaction<Map<String,String>> transaction = new Transaction<Map<String,String>>();

		try {
			String activityName = Translator.translate(
					TranslationId.SERV_JOB_TMPLMAN_READING_PARMS);
			ServerJob serverJob = new ServerJob(getParamReq, activityName, new MessageListener() {
				@Override
				public void newResponse(AbstractResponse response) {
					// A response of another type still marks the transaction DONE, just without
					// data, so callers should check getData for null.
					if(response instanceof TemplateGetParametersResponse) {
						TemplateGetParametersResponse paramResp = (TemplateGetParametersResponse)response;
						transaction.setData(paramResp.getParameters());					
					}
					transaction.setStatus(Transaction.Status.DONE);
				}

				@Override
				public void requestFailed(AbstractResponse response) {
					// 408 is the HTTP request-timeout status; it is reported as TIMEOUT, and any
					// other failure as ERROR.
					if(response.getStatus() == 408) {
						transaction.setStatus(Transaction.Status.TIMEOUT);
						logger.fine("Template read request timed out");
					} else {
						transaction.setStatus(Transaction.Status.ERROR);
						logger.fine("Template read request failed");
					}
				}
			});

			messageBox.sendRequest(serverJob);

		} catch (IOException e) {
			logger.log(Level.SEVERE, "Failed to read template parameters", e);
			transaction.setStatus(Transaction.Status.ERROR);
		}
		return transaction;
	}

	/**
	 * Convenience overload for devices only; it passes an empty Vsim array so the main method's
	 * loop adds nothing for vsims.
	 */
	public Transaction<Integer> runTemplate(Template template, com.ralvenex.pdmgui.model.devices.Device[] devices) {
		return runTemplate(template, new Vsim[0], devices);
	}
	
	/**
	 * Convenience overload for vsims only; it passes an empty Device array.
	 */
	public Transaction<Integer> runTemplate(Template template, Vsim[] vsims) {
		return runTemplate(template, vsims, new com.ralvenex.pdmgui.model.devices.Device[0]);
	}
	
	
	/**
	 * This method is used to send a request to execute a template on one or several targetDevices.
	 * 
	 * @param template The template to execute.
	 * @param vsims The vsims which we intend to execute the template for.
	 * @param devices The devices which we intend to execute the template for.
	 * @return The transaction which can be used to monitor the status of the process.
	 */
	public Transaction<Integer> runTemplate(Template template, 
			Vsim[] vsims, com.ralvenex.pdmgui.model.devices.Device[] devices) {

		TemplateRunRequest runReq = new TemplateRunRequest();
		setRequestHeaderInformation(runReq);
		// The request takes raw Vectors of the boundary forms, so each vsim and device is
		// converted with its manager's static converter first.
		Vector boundaryVsims = new Vector();
		for(Vsim vsim : vsims) {
			boundaryVsims.add(VsimManager.toBoundaryVsim(vsim));
		}
		Vector boundaryDevices = new Vector();
		for(com.ralvenex.pdmgui.model.devices.Device device : devices) {
			boundaryDevices.add(DeviceManager.toBoundaryDevice(device));
		}		
		runReq.setVsims(boundaryVsims);
		runReq.setDevices(boundaryDevices);
		runReq.setTemplateName(template.getName());

		final Transaction<Integer> transaction = new Transaction<Integer>();

		try {			
			String activityName = Translator.translate(
					TranslationId.SERV_JOB_TMPLMAN_RUN_ON);
			ServerJob serverJob = new ServerJob(runReq, activityName, new MessageListener() {			
				@Override
				public void newResponse(AbstractResponse response) {
					// A partial success still counts as DONE. The raw status, for example 250, is
					// stored as the transaction's data so the caller can tell a partial success
					// apart from a full one.
					if(response.getStatus() == 
							UserDefinedStatusConstants.PARTIAL_SUCCESS) {
						logger.fine("Partial success when running templates");
					}

					transaction.setData(response.getStatus());
					transaction.setStatus(Transaction.Status.DONE);
				}

				@Override
				public void requestFailed(AbstractResponse response) {
					// Here a timeout gets a translated message and ends as ERROR, not TIMEOUT.
					// Known user-defined codes from 450 to 453 each map to their own message; any
					// other failure leaves the error message unset and is only logged.
					if(response.getStatus() == 408) {
						logger.fine("Timeout when running template \"" + 
								template.getName() + "\"");
						transaction.setErrorMessage(Translator.translate(
								TranslationId.TMPL_MGR_REQ_TIMED_OUT));
					} else if(response.getStatus() == 
							UserDefinedStatusConstants.RUN_TMPL_MISSING_DATA) { 
						transaction.setErrorMessage(Translator.translate(
								TranslationId.TMPL_MGR_MISSING_DATA_ERROR));
					} else if(response.getStatus() == 
							UserDefinedStatusConstants.RUN_TMPL_NO_COMP_DEVICE) { 
						transaction.setErrorMessage(Translator.translate(
								TranslationId.TMPL_MGR_NO_COMP_DEVICE));
					} else if(response.getStatus() == 
							UserDefinedStatusConstants.RUN_TMPL_NO_COMP_NO) { 
						transaction.setErrorMessage(Translator.translate(
								TranslationId.TMPL_MGR_NO_COMP_NUMBER));
					} else if(response.getStatus() == 
							UserDefinedStatusConstants.RUN_TMPL_FAILED_SAVE_PARAM) { 
						transaction.setErrorMessage(Translator.translate(
								TranslationId.TMPL_MGR_FAILED_SAVE_PARAM));					
					} else {
						logger.fine("Failed to run template \"" + template.getName() + "\"");
					}
					transaction.setStatus(Transaction.Status.ERROR);
				}
			});

			messageBox.sendRequest(serverJob);

		} catch (IOException e) {
			// A send failure sets ERROR without a message or a log entry.
			transaction.setStatus(Transaction.Status.ERROR);
		}

		return transaction;
	}
	
	/**
	 * Status codes that go beyond standard HTTP ones. 451 has two meanings: the save-parameters
	 * handler reads it as a missing parameter definition file, while the run handler reads it as
	 * no compatible device.
	 */
	public static final class UserDefinedStatusConstants {
		public static final int PARTIAL_SUCCESS = 250;
		public static final int PARAMETER_DEFINITON_FILE_MISSING = 451;
		public static final int RUN_TMPL_MISSING_DATA = 450;
		public static final int RUN_TMPL_NO_COMP_DEVICE = 451;
		public static final int RUN_TMPL_NO_COMP_NO = 452;
		public static final int RUN_TMPL_FAILED_SAVE_PARAM = 453;		
	}

	/**
	 * Deletes by name. The local list is not changed here; it only changes when the server pushes
	 * a delete through the subscription.
	 */
	public Transaction<Object> removeTemplate(Template template) {
		TemplateDeleteRequest templDeleteReq = new TemplateDeleteRequest();
		setRequestHeaderInformation(templDeleteReq);
		templDeleteReq.setTemplateName(template.getName());

		final Transaction<Object> transaction = new Transaction<Object>();

		try {
			String activityName = Translator.translate(
					TranslationId.SERV_JOB_TMPLMAN_DELETING);
			ServerJob serverJob = new ServerJob(templDeleteReq, 
					activityName, new MessageListener() {

				@Override
				public void newResponse(AbstractResponse response) {
					logger.fine("Received response for template delete");
					transaction.setStatus(Transaction.Status.DONE);
				}

				@Override
				public void requestFailed(AbstractResponse response) {
					logger.fine("Template delete request failed");
					transaction.setStatus(Transaction.Status.ERROR);   
				}
			});

			messageBox.sendRequest(serverJob);

		} catch (IOException e) {
			logger.log(Level.SEVERE, "Could not delete template", e);
			transaction.setStatus(Transaction.Status.ERROR);
		}

		return transaction;

	}

	/**
	 * This method sends a template save parameters request to the server.
	 * It will update the template with changed and/or added parameters.
	 * 
	 * @param template The template to update.
	 * @param parameters The parameters to update with.
	 * @return The transaction which can be used to monitor the status of the process.
	 */
	public Transaction<Object> saveParameters(Template template, Map<String, String> parameters) {

		// Device type, name and parameter version all go into the request, so saving under a new
		// parameter version is how TemplateUpgrader recreates a template.
		TemplateSaveParametersRequest saveParamReq = 
			new TemplateSaveParametersRequest();
		saveParamReq.setDeviceType(template.getDeviceType());
		saveParamReq.setTemplateId(template.getName());
		saveParamReq.setParameterVersion(template.getParameterVersion());
		setRequestHeaderInformation(saveParamReq);
		// Copies each map entry into the request one by one; an empty map sends a request with no
		// parameters.
		for(Iterator<Map.Entry<String, String>> it = parameters.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, String> entry = it.next();
			saveParamReq.addParameter(entry.getKey(), entry.getValue());
		}
		final Transaction<Object> transaction = new Transaction<Object>();

		try {
			String activityName = Translator.translate(
					TranslationId.SERV_JOB_TMPLMAN_SAVING);
			// The template name is appended to the activity name so that concurrent saves can be
			// told apart.
			ServerJob serverJob = new ServerJob(saveParamReq, activityName + " " + template.getName(), 
					new MessageListener() {

				@Override
				public void newResponse(AbstractResponse response) {
					logger.fine("New SaveParametersRequest response");
					// On success an empty string is stored as the data, and the status is set
					// after it.
					transaction.setData("");
					transaction.setStatus(Transaction.Status.DONE);
				}

				@Override
				public void requestFailed(AbstractResponse response) {
					logger.fine("Save parameters request failed");
					transaction.setStatus(Transaction.Status.ERROR);   
					// The ERROR status is set before the message, so a listener that reacts to the
					// status change may not yet see the message.
					if(response.getStatus() == 
							UserDefinedStatusConstants.PARAMETER_DEFINITON_FILE_MISSING) {
						transaction.setErrorMessage(Translator.translate(
								TranslationId.TMPL_MGR_DEF_FILE_MIS_ERROR));
					}
				}
			});

			messageBox.sendRequest(serverJob);

		} catch (IOException e) {
			logger.log(Level.SEVERE, "Could not save template parameters", e);
			transaction.setStatus(Transaction.Status.ERROR);
		}
		return transaction;
	}

	/**
	 * Sends the source name and a new target name; the copy shows up locally only through a later
	 * subscription push.
	 */
	public Transaction<Object> copyTemplate(Template template, String targetId) {
		TemplateCopyRequest request = new TemplateCopyRequest();
		setRequestHeaderInformation(request);
		request.setSourceId(template.getName());
		request.setTargetId(targetId);

		final Transaction<Object> transaction = new Transaction<Object>();

		try {
			String activityName = Translator.translate(
					TranslationId.SERV_JOB_TMPLMAN_COPYING);
			ServerJob serverJob = new ServerJob(request, activityName, 
					new MessageListener() {

				@Override
				public void newResponse(AbstractResponse response) {
					logger.fine("New TemplateRenameRequest response");
					transaction.setData("");
					transaction.setStatus(Transaction.Status.DONE);
				}

				@Override
				public void requestFailed(AbstractResponse response) {
					logger.fine("Rename template request failed");
					transaction.setStatus(Transaction.Status.ERROR);   
				}
			});

			messageBox.sendRequest(serverJob);

		} catch (IOException e) {
			logger.log(Level.SEVERE, "Could not copy template", e);
			transaction.setStatus(Transaction.Status.ERROR);
		}

		return transaction;
	}

	/**
	 * Same flow as copyTemplate but with a rename request; the local list is not touched directly
	 * here either.
	 */
	public Transaction<Object> renameTemplate(Template template, String targetId) {
		TemplateRenameRequest renameReq = new TemplateRenameRequest();
		setRequestHeaderInformation(renameReq);
		renameReq.setSourceId(template.getName());
		renameReq.setTargetId(targetId);

		final Transaction<Object> transaction = new Transaction<Object>();

		try {
			String activityName = Translator.translate(
					TranslationId.SERV_JOB_TMPLMAN_RENAMING);
			ServerJob serverJob = new ServerJob(renameReq, 
					activityName, new MessageListener() {

				@Override
				public void newResponse(AbstractResponse response) {
					logger.fine("New TemplateRenameRequest response");
					transaction.setData("");
					transaction.setStatus(Transaction.Status.DONE);
				}

				@Override
				public void requestFailed(AbstractResponse response) {
					logger.fine("Rename template request failed");
					transaction.setStatus(Transaction.Status.ERROR);   
				}
			});

			messageBox.sendRequest(serverJob);

		} catch (IOException e) {
			logger.log(Level.SEVERE, "Could not rename template", e);
			transaction.setStatus(Transaction.Status.ERROR);
		}

		return transaction;
	}

	/**
	 * Builds a new upgrader for each call, so no upgrade state is shared between calls. Returns
	 * null when the template cannot be upgraded to the given version.
	 */
	public Transaction<Object> upgradeTemplate(Template oldTemplate, String newParameterVersion) {
		return new TemplateUpgrader(oldTemplate, newParameterVersion).upgrade();
	}

	/**
	 * Holds the state of one upgrade: parameters are filled in by the first step and read by the
	 * last one, and transaction is the result handed to the caller.
	 */
	private class TemplateUpgrader { 
		private Template oldTemplate;
		private String newParameterVersion;
		private Map<String, String> parameters;
		Transaction<Object> transaction;

		TemplateUpgrader(Template oldTemplate, String newParameterVersion) { 
			this.oldTemplate = oldTemplate;
			this.newParameterVersion = newParameterVersion;
			this.transaction = new Transaction<Object>();
		}

		/**
		 * This method will upgrade a template to the parameter version given at construction.
		 * It is important for the caller to not be able to use this object once
		 * it has been used, to avoid side effects.
		 * @return A transaction which can help monitor the progress of this operation,
		 *         or null if the template cannot be upgraded.
		 */
		public Transaction<Object> upgrade() { 

			//Verify that we can upgrade from old param version to new param version!!!
			if(oldTemplate.canBeUpgradedTo(newParameterVersion)) {
				//Our plan is to get parameters from server.
				//Then delete the old template
				//Then upload parameters with the new parameter version from the old one
				getOldParameters();
				
				// The transaction is returned while the chain of server requests is still running;
				// it becomes DONE only after the final save succeeds.
				return this.transaction;
			} else {
				return null;
			}
		}

		private void getOldParameters() {
			// Sends the parameter request, then listens on its transaction and reacts only once
			// the status is DONE, TIMEOUT or ERROR.
			final Transaction<Map<String, String>> parameterTransaction = getParameters(oldTemplate);
			parameterTransaction.addListener(new ModelObjectListener() {

				@Override
				public void modelObjectChanged(ModelObject subject,
						Object oldValue, Object newValue) {
					switch(parameterTransaction.getStatus()) {
					case DONE:
						//Save parameters to be used when getting saver response.
						parameters = parameterTransaction.getData();
						// The delete is started only after the parameters are stored, so the
						// template is never removed before its values are in hand.
						deleteOldTemplate();
						break;
					case TIMEOUT:
					case ERROR:
						transaction.setStatus(Transaction.Status.ERROR);
						break;
					default:
						break;			
					}				
				}
			});
		}

		/**
		 * If the delete fails, the old template is still on the server and the upgrade ends as
		 * ERROR.
		 */
		private void deleteOldTemplate() {
			final Transaction<Object> deleteTransaction = removeTemplate(oldTemplate);
			deleteTransaction.addListener(new ModelObjectListener() {
				@Override
				public void modelObjectChanged(ModelObject subject,
						Object oldValue, Object newValue) {
					switch(deleteTransaction.getStatus()) {
					case DONE:						
						createNewTemplate();
						break;
					case TIMEOUT:
					case ERROR:
						transaction.setStatus(Transaction.Status.ERROR);
						break;
					default:
						break;			
					}									
				}
			});
		}

		/**
		 * Recreates the template with the same name and device type but the new parameter version,
		 * using the parameters read earlier. If this save fails, the old template has already been
		 * deleted, and the overall transaction ends as ERROR.
		 */
		private void createNewTemplate() {
			Template newTemplate = new Template(oldTemplate.getName(), 
					oldTemplate.getDeviceType(), newParameterVersion);
			final Transaction<Object> createTransaction = saveParameters(newTemplate, parameters);
			createTransaction.addListener(new ModelObjectListener() {

				@Override
				public void modelObjectChanged(ModelObject subject,
						Object oldValue, Object newValue) {
					
					switch(createTransaction.getStatus()) {
					case DONE:
						transaction.setStatus(Transaction.Status.DONE);
						break;
					case TIMEOUT:
					case ERROR:
						transaction.setStatus(Transaction.Status.ERROR);
						break;
					default:
						break;			
					}	
				}
			});	
		} 
	}

	/**
	 * Every request method calls this before sending, so each request carries the name of the user
	 * currently logged in.
	 */
	private void setRequestHeaderInformation(AbstractRequest request) {
		request.setUserId(loginManager.getLoggedInUserName());		
	}

	/**
	 * Passes the work to a TemplateExporter built on this manager. The listener is registered
	 * before exportTemplates is called, so even a result reported during that call reaches the
	 * transaction; on failure, the exporter's error list becomes the transaction data.
	 */
	public Transaction<List<String>> exportTemplates(ArrayList<Template> templates, File dir) {
		final Transaction<List<String>> transaction = new Transaction<List<String>>();
		TemplateExporter exporter = new TemplateExporter(this);
		exporter.addExportListener(new ExportListener() {
			
			@Override
			public void exportFailed(List<String> errorList) {
				transaction.setData(errorList);
				transaction.setStatus(Transaction.Status.ERROR);
			}
			
			@Override
			public void exportSucceeded() {
				transaction.setStatus(Transaction.Status.DONE);				
			}
		});
		exporter.exportTemplates(templates, dir);
		return transaction;
	}
}
