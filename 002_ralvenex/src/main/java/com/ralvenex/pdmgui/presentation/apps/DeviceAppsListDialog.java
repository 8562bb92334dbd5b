package com.ralvenex.pdmgui.presentation.apps;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.apps.AppManager;
import com.ralvenex.pdmgui.model.baselines.BaselineManager;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.definitions.DownloadTarget;
import com.ralvenex.pdmgui.model.devices.Device;
import com.ralvenex.pdmgui.model.devices.DeviceManager;
import com.ralvenex.pdmgui.model.devices.DownloadInformation;
import com.ralvenex.pdmgui.model.devices.DownloadStatus;
import com.ralvenex.pdmgui.model.devices.DownloadType;
import com.ralvenex.pdmgui.model.genericfiles.GenericFile;
import com.ralvenex.pdmgui.model.genericfiles.GenericFileManager;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.pdmgui.remote.filehandling.generic.GenericFileListResponse;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Vector;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Lists the files on the device that are known applications.
 */
public class DeviceAppsListDialog extends PdmDialog implements ActionListener {
	
	private Logger logger = Logger.getLogger(this.getClass().getName());

	private static final long serialVersionUID = -3695983350188686185L;
	
	private static final String TITLE = Translator.translate(TranslationId.DEV_APP_LST_DLG_TITLE);
	
	// Components used in this dialog
	private DeviceAppsPanel panel;

	// The device targeted
	private final Device[] devices;
	
	private DeviceManager deviceManager; 
	private final GenericFileManager genericFileManager;
	private final AppManager appManager;
	private final BaselineManager baselineManager;
	private final DefinitionManager definitionManager;

	// Used for traversal between elements in this dialog
	private FocusTraversal traversal;
	
	// Listeners used to get data
	private DeviceManagerListener deviceManagerListener;
	
	private ModelObjectListener listListener;
	private Transaction<Vector<GenericFileListResponse.FileInfo>> listTransaction;
	
	/**
	 * Creates the dialog
	 * 
	 * @param parent Parent component of this dialog
	 * @param devices Devices to list files for
	 * @param deviceManager The device Manager
	 * @param genericFileManager the generic file manager
	 * @param appManager The application manager
	 * @param baselineManager The baseline manager
	 * @param definitionManager The definition manager
	 */
	public DeviceAppsListDialog(JPanel parent, Device[] devices, DeviceManager deviceManager, GenericFileManager genericFileManager, AppManager appManager, 
			BaselineManager baselineManager, DefinitionManager definitionManager) {
		super(parent, TITLE, true, true);
		
		this.devices = devices;
		this.deviceManager = deviceManager;
		this.genericFileManager = genericFileManager;
		this.appManager = appManager;
		this.baselineManager = baselineManager;
		this.definitionManager = definitionManager;
		
		this.deviceManager = deviceManager;
		
		initDialog();
			
		initUI();
	}
	
	private void initUI() {
		// Initialize the generic file data from the (only) selected device
		listTransaction = genericFileManager.getDeviceGenericFiles(devices[0], "", "");

		listListener = new ModelObjectListener() {
			@Override
			public void modelObjectChanged(ModelObject modelObject, Object attribute, Object arg) {
				// Check if the line below is valid after potential device or panel deletion
				if(devices[0] == null || panel == null) return;

				HashSet<GenericFile> files = new HashSet<GenericFile>();
				
				switch (listTransaction.getStatus()) {
				case DONE:
					
					GenericFile f;
					// Create a new GenericFile object for each listed file
					for (GenericFileListResponse.FileInfo file : listTransaction.getData()) {
						// Files unknown to the application manager by name and version are
						// skipped, so only known applications are shown.
						if (appManager.getItem(file.name, file.version) == null) {
							// The application is not available; it will not be shown in this dialog
							continue;
						}

						// First create the model object
						f = new GenericFile(file.name);
						
						// Populate the rest of the properties
						f.setFileOwnerName(file.owner);
						f.setPresName(file.presName);
						f.setVersion(file.version);
						
						// Get the file description from the device parameter definition
						if (definitionManager.getDefinition(devices[0].getDeviceType(), devices[0].getParameterVersion()) != null)
						for (DownloadTarget dlTarget : definitionManager.getDefinition(devices[0].getDeviceType(), devices[0].getParameterVersion()).getDownloadTargets()) {
							if (dlTarget.getName().equals(file.owner)) {
								f.setFileOwnerDescription(dlTarget.toString());
							}
						}
						
						logger.fine("Added existing file: " + f.getFilename() +
								". Owner: " + f.getFileOwnerName());
						
						// Add the file to the list of files to be displayed
						files.add(f);
					}
					// The status from in-progress downloads is merged into the same set before it
					// is shown.
					GetDownloadingFiles(files);
					
					// Replaces all existing file items with the new ones
					panel.setItems(files.toArray(new GenericFile[files.size()]));
					
					logger.fine("All file items existing at window opening have been added to panel!");
					// Add a listener for receiving device changes directly
					deviceManagerListener = new DeviceManagerListener();
					// The device listener is added only after the initial list arrives; it is
					// added again on each DONE notification.
					deviceManager.addListener(deviceManagerListener);
					
					// Finish the table/panel contents
					panel.InitTable();
					break;
				case ERROR:
					// The error and timeout paths show a message and close the dialog, but only
					// while the dialog is visible.
					showLoadError();
					break;
				case TIMEOUT:
					showTimeoutError();
					break;
				default:
					break;
				}
			} // Ends modelObjectChanged(...)
		};
		listTransaction.addListener(listListener);
	}
	
	// Receives device changes from the device manager directly
	private class DeviceManagerListener implements ModelObjectListener {

		@Override
		public void modelObjectChanged(ModelObject modelObject, Object attribute, Object arg) {
			// Check if the lines below are valid after potential device or panel deletion
			if(devices[0] == null || panel == null) return;
			
			// Is the device a member of the selected devices?
			if (attribute != null && attribute.equals(devices[0])) {
				// Yes. Update the file statuses
				devices[0] = (Device) attribute;
				updateFileStatuses();
			} else { // Add security if attribute is not a device
				if (attribute instanceof Device) {
					// Debugging
					System.err.println("devices[0] id = " + devices[0].getDeviceId() + ". (Device)changedObject id = " +  ((Device)attribute).getDeviceId() + ".");
				} else {
					System.err.println("devices[0] id = " + devices[0].getDeviceId() + ". changedObject id = <not a device>.");
				}
			}
		}
		
	}
	
	/**
	 * Gives the files of the set that a job of the device transfers or deletes that job's type,
	 * status and progress.
	 */
	private synchronized void GetDownloadingFiles (HashSet<GenericFile> files) {
		for (GenericFile file : files) {
			for (DownloadInformation job : devices[0].getDownloadInformation()) {
				setJob(file, job);
			}
		}
	}
	
	/**
	 * Shows the job states of the listed apps; an app whose delete is complete leaves the list.
	 */
	private synchronized void updateFileStatuses() {
		for (DownloadInformation job : devices[0].getDownloadInformation()) {
			GenericFile jobFile = new GenericFile(job.getFileName());
			jobFile.setFileOwnerName(job.getFileOwner());
			int row = panel.getTableModel().getRowForObject(jobFile);
			if (row < 0) {
				continue;
			}
			GenericFile file = panel.getTableModel().getObjectAtRow(row);
			setJob(file, job);
			if ((job.getDownloadType() == DownloadType.GENERICFILE_DELETE || job.getDownloadType() == DownloadType.APP_DELETE)
					&& job.getDownloadStatus() == DownloadStatus.COMPLETE) {
				devices[0].RemoveDownloadInformation(job.getDownloadType(), job.getFileName(), job.getFileOwner());
				panel.removeItemIfExisting(file);
			} else {
				panel.updateItemIfExisting(file);
			}
		}
	}

	private static void setJob(GenericFile file, DownloadInformation job) {
		if (file.getFilename().equals(job.getFileName()) && file.getFileOwnerName().equals(job.getFileOwner())) {
			file.setJobType(job.getDownloadType());
			file.setJobStatus(job.getDownloadStatus());
			file.setJobProgress(job.getProgress());
		}
	}

	// Views an error if the generic file list could not be fetched 
	private void showLoadError() {
		if (isVisible()) {
			String message = Translator.translate(TranslationId.DEV_APP_LST_DLG_ERR_MSG);
			String title = Translator.translate(TranslationId.DEV_APP_LST_DLG_ERR_TITLE);
			JOptionPane.showMessageDialog(panel, message, title, JOptionPane.INFORMATION_MESSAGE);
			closeDialog();
		}
	}

	// Views an error if the timeout has occurred during listing the files
	private void showTimeoutError() {
		if (isVisible()) {
			String message = Translator.translate(TranslationId.DEV_APP_LST_DLG_TIME_MSG);
			String title = Translator.translate(TranslationId.DEV_APP_LST_DLG_TIME_TITLE);
			JOptionPane.showMessageDialog(panel, message, title, JOptionPane.INFORMATION_MESSAGE);
			closeDialog();
		}
	}
	
	// Build and populate all components in this dialog
	private synchronized void build() {
		// The panel is created lazily from getPanel, so build runs only once the dialog framework
		// asks for its contents.
		panel = new DeviceAppsPanel(deviceManager, genericFileManager, appManager, baselineManager, devices);
		
		traversal = new FocusTraversal();
		traversal.append(panel.getFocusTraversal());
		
		addDialogButton(DialogButton.CLOSE);
		
		setResizable(false);
	}

	// Unused listeners
	@Override
	public void actionPerformed(ActionEvent e) {
		// Do nothing
	}
	
	// Alter what actions to perform when closing this dialogs
	@Override
	public void doClose() {	
		
		// Remove all cancelled or aborted download information after closing the dialog
		for (DownloadInformation downloadInfo : devices[0].getDownloadInformation()) {
			// Only cancelled and aborted download records are dropped on close; records in other
			// states stay on the device.
			if (downloadInfo.getDownloadStatus() == DownloadStatus.CANCELLED || downloadInfo.getDownloadStatus() == DownloadStatus.FAILURE_ABORTED) {
				devices[0].RemoveDownloadInformation(downloadInfo.getDownloadType(), downloadInfo.getFileName(), downloadInfo.getFileOwner());
			}
		}	

		logger.fine("Closing.");
		// Remove the listener
		deviceManager.removeListener(deviceManagerListener);
		// Remove files list transaction and listener
		listTransaction.removeListener(listListener);
	} 

	@Override
	protected FocusTraversal getFocusTraversal() {
		return traversal;
	}

	@Override
	protected JPanel getPanel() {
		// Lazy creation: the first call builds the panel, focus traversal and Close button; later
		// calls reuse them.
		if (panel == null)
			build();
		return panel;
	}
	
	@Override
	protected void doApply() {
		//Do nothing
	}

	@Override
	public boolean hasValidInput() {
		return true;
	}
}
