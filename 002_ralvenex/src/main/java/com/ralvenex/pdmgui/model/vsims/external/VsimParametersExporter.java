package com.ralvenex.pdmgui.model.vsims.external;

import com.ralvenex.pdmgui.constants.ExportConstants;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.MutableIntegerMonitor;
import com.ralvenex.pdmgui.model.PdmClientFileExporter;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.vsims.Vsim;
import com.ralvenex.pdmgui.model.vsims.VsimManager;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Exports vSim parameters to an XML file on a background thread, collecting each vSim's parameters
 * asynchronously.
 */
public class VsimParametersExporter extends PdmClientFileExporter {

	private static final Logger logger = Logger.getLogger(VsimParametersExporter.class.getName());

	private VsimManager vsimManager;

	public VsimParametersExporter(VsimManager vsimManager) {
		super();
		this.vsimManager = vsimManager;
	}

	/**
	 * Returns at once; the result is reported through the export listeners.
	 */
	public void exportVsims(final List<Vsim> selectedVsims, final File file, final int copies) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				runExportVsims(selectedVsims, file, copies);
			}
		}, "VsimExporterThread");
		thread.start();
	}

	private void runExportVsims(List<Vsim> selectedVsims, File file, int copies) {
		if (selectedVsims == null || file == null) {
			logger.severe("Parameters must not be null");
			fireExportFailed();
			return;
		}
		try {
			createVsimExportXmlFile(file);
		} catch (ExportException e) {
			try {
				closeExportXmlFile();
			} catch (ExportException e1) {
			}
			fireExportFailed();
			return;
		}
		// Loop through all the selected vSims
		MutableIntegerMonitor monitor = new MutableIntegerMonitor();
		for (Vsim vsim : selectedVsims) {
			// Limits concurrent parameter requests to 20; listeners decrement the counter and the
			// wait resumes once it falls below.
			synchronized (monitor) { // Wait on the monitor while there are 20 or more vSims in the list.
				while (monitor.get() >= 20) {
					try {
						monitor.wait();
					} catch (InterruptedException e) {
						// ignore, try again
					}
				}
			}
			// The listener constructor increments the counter before it is registered, so the
			// final wait cannot finish early.
			vsimManager.getParameters(vsim).addListener(new ExportModelObjectListener(monitor, vsim, copies));
		}
		// Wait until all the vSims have been handled
		synchronized (monitor) {
			// Blocks until every listener has reported DONE, ERROR or TIMEOUT; a transaction that
			// never reports one of these keeps the export waiting forever.
			while (monitor.get() > 0) {
				try {
					monitor.wait();
				} catch (InterruptedException e) {
					// ignore
				}
			}
		}
		// END THE EXPORT
		try {
			closeVsimExportXmlFile();
		} catch (ExportException e) {
			fireExportFailed();
			return;
		}
		// Parameter read errors do not stop the export; the file is written and the export is then
		// reported as failed.
		if (hasErrors()) {
			fireExportFailed();
		} else {
			fireExportSucceeded();
		}
	}

	/**
	 * Create the necessary file and write the initial vSim export XML tags.
	 */
	private void createVsimExportXmlFile(File file) throws ExportException {
		createExportXmlFile(file);
		// WRITE Export tag
		writeToXmlFile(attributeTag(
				ExportConstants.v22.DM_EXPORT,
				ExportConstants.v22.PROTOCOL_VERSION,
				ExportConstants.v22.SUPPORTED_VERSION
				));
	}

	/**
	 * Write all the data for the vSim, with the provided details.
	 * 
	 * @param vsim The vSim to export.
	 * @param details The details of the vSim.
	 */
	private void addVsimToXmlFile(Vsim vsim, Map<String, String> details) {
		logger.log(Level.FINER, "Writing vSim: " + vsim.getVsimId());
		try {
			// WRITE Device information
			Map<String, String> deviceAttributes = new HashMap<String, String>();
			deviceAttributes.put(ExportConstants.v22.ID, vsim.getVsimId());
			deviceAttributes.put(ExportConstants.v22.DEVICE_TYPE, vsim.getDeviceType());
			deviceAttributes.put(ExportConstants.v22.DEFINITION_FILE_VERSION, vsim.getParameterVersion());
			writeToXmlFile(attributeTag(ExportConstants.v22.DEVICE, deviceAttributes));
			for (String key : details.keySet()) {
				// WRITE Parameter with name
				writeToXmlFile(attributeTag(ExportConstants.v22.PARAMETER, ExportConstants.v22.SYMBOLIC_NAME, key));
				// WRITE Parameter value
				writeToXmlFile(valueTag(ExportConstants.v22.VALUE, details.get(key)));
				// END parameter
				writeToXmlFile(endTag(ExportConstants.v22.PARAMETER));
			}
			// END device
			writeToXmlFile(endTag(ExportConstants.v22.DEVICE));
		} catch (ExportException e) {
			// A partly written vSim may remain in the file; the error is only logged.
			logger.severe("Writing vSim: " + vsim.getVsimId() + " failed");
		}
	}

	/**
	 * Finish the export of multiple vSims and close the export file.
	 */
	private void closeVsimExportXmlFile() throws ExportException {
		// END Export
		writeToXmlFile(endTag(ExportConstants.v22.DM_EXPORT));
		closeExportXmlFile();
	}

	/**
	 * Handles the callback from the model object from which the parameters of a vSim are collected.
	 */
	private class ExportModelObjectListener implements ModelObjectListener {
		private MutableIntegerMonitor monitor;
		private Vsim vsim;
		private int copies;

		ExportModelObjectListener(MutableIntegerMonitor monitor, Vsim vsim, int copies) {
			this.monitor = monitor;
			this.vsim = vsim;
			this.copies = copies;
			synchronized (monitor) {
				monitor.increase();
			}
		}

		@Override
		@SuppressWarnings({
				"rawtypes",
				"unchecked"
		})
		public void modelObjectChanged(ModelObject source, Object property, Object value) {
			// Only the final statuses release the monitor; other statuses leave the listener
			// attached.
			Transaction<Map<String, String>> transaction = (Transaction) source;
			switch (transaction.getStatus()) {
			case DONE: {
				logger.log(Level.FINER, "Job done. Current monitors: " + monitor.get());
				// Each copy repeats the same device block, so copies of 0 writes nothing for this
				// vSim.
				for (int i = 0; i < copies; i++) {
					addVsimToXmlFile(vsim, transaction.getData());
				}
				decreaseMonitor(transaction);
				break;
			}
			case ERROR: {
				addError(Translator.translate(TranslationId.VSIM_EXPORTER_READ_PARAM_ERROR) + vsim.getCallNo());
				decreaseMonitor(transaction);
				break;
			}
			case TIMEOUT: {
				addError(Translator.translate(TranslationId.VSIM_EXPORTER_READ_PARAM_TIME) + vsim.getCallNo());
				decreaseMonitor(transaction);
				break;
			}
			default:
				break;
			}
		}

		/**
		 * Decrements without notifying the monitor, so the export thread wakes only through other
		 * notifications on it.
		 */
		private void decreaseMonitor(Transaction<Map<String, String>> transaction) {
			monitor.decrease();
			transaction.removeListener(this);
		}
	}
}
