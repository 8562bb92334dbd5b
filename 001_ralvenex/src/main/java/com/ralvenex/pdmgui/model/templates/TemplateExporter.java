package com.ralvenex.pdmgui.model.templates;

import com.ralvenex.pdmgui.constants.ExportConstants;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.MutableIntegerMonitor;
import com.ralvenex.pdmgui.model.PdmClientFileExporter;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class handles exporting templates to file
 * 
 */

public class TemplateExporter extends PdmClientFileExporter {

	private static final Logger logger = Logger.getLogger(TemplateExporter.class.getName());
	TemplateManager templateManager;

	/**
	 * Creates Template exporter
	 * @param templateManager TemplateManager to fetch templates from
	 */
	public TemplateExporter(final TemplateManager templateManager) {
		this.templateManager = templateManager;
	}

	/**
	 * Export templates
	 * 
	 * @param selectedTemplates templates to be exported
	 * @param file file to be exported to
	 */
	public void exportTemplates(final ArrayList<Template> selectedTemplates, final File file) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// The export runs off the calling thread; callers learn the outcome only through
				// the fired success or failure events.
				runExportTemplates(selectedTemplates, file);
			}
		};
		Thread senderThread = new Thread(runnable, "TemplateExporterThread");
		senderThread.start();
	}

	/**
	 * Runs export templates. This method is typically run in a separate thread.
	 * 
	 * @param templates templates to be exported
	 * @param file file to be exported to
	 */

	private void runExportTemplates(final ArrayList<Template> templates, final File file) {
		if (templates == null || file == null) {
			logger.severe("Parameters must not be null");
			fireExportFailed();
			return;
		}

		try {
			createTemplateExportXmlFile(file);
		} catch (ExportException e) {
			// The file may be partly opened when writing the root tag fails, so closing is tried
			// and its own failure is ignored.
			try {
				closeExportXmlFile();
			} catch (ExportException ex) {
				// ignored
			}
			fireExportFailed();
			return;
		}

		MutableIntegerMonitor monitor = new MutableIntegerMonitor();
		for (Template template : templates) {
			// Blocks here while 20 reads are outstanding; each listener that reaches DONE, ERROR
			// or TIMEOUT lowers the count and lets the loop continue.
			synchronized (monitor) {
				// at most 20 parameter reads are pending at a time
				while (monitor.get() >= 20) {
					try {
						monitor.wait();
					} catch (InterruptedException e) {
						//ignored
					}
				}
			}
			// The listener's constructor raises the count, so it is counted before any status
			// change can lower it.
			templateManager.getParameters(template).addListener(new ExportModelObjectListener(monitor, template));
		}

		// Waits until every listener has finished writing its template, so the closing tag is
		// never written before template output.
		synchronized (monitor) {
			while (monitor.get() > 0) {
				try {
					monitor.wait();
				} catch (InterruptedException e) {
					//ignored
				}
			}
		}

		try {
			// A failure here fires export failed and ends the export, so only one outcome event
			// is fired.
			closeTemplateExportXmlFile();
		} catch (ExportException e) {
			fireExportFailed();
			return;
		}

		// Read errors and timeouts recorded by listeners make the whole export fail even though
		// the file was closed.
		if (hasErrors()) {
			fireExportFailed();
		} else {
			fireExportSucceeded();
		}
	}

	/**
	 * Creates XML file.
	 * 
	 * @param file file to be created
	 * @throws ExportException if file creation fails, or writing to file fails
	 */
	private void createTemplateExportXmlFile(final File file) throws ExportException {
		createExportXmlFile(file);

		writeToXmlFile(attributeTag(ExportConstants.v22.DM_EXPORT, ExportConstants.v22.PROTOCOL_VERSION, ExportConstants.v22.SUPPORTED_VERSION));
	}

	/**
	 * Writes template and its parameters to Xml file.
	 * Write failures are logged.
	 * 
	 * @param template template to be written
	 * @param parameters parameter values by symbolic name
	 */
	private void addTemplateToXmlFile(final Template template, final Map<String, String> parameters) {
		// Called from listener callbacks; a write failure is logged, and writeToXmlFile has
		// already recorded it as an error, so the export is reported as failed.
		logger.log(Level.FINER, "Writing template: " + template.getName());
		try {
			Map<String, String> attributes = new HashMap<String, String>();
			attributes.put(ExportConstants.v22.ID, template.getName());
			attributes.put(ExportConstants.v22.DEVICE_TYPE, template.getDeviceType());
			attributes.put(ExportConstants.v22.DEFINITION_FILE_VERSION, template.getParameterVersion());

			writeToXmlFile(attributeTag(ExportConstants.v22.TEMPLATE, attributes));

			// One parameter element per symbolic name, with its value as a nested value element,
			// in the map's iteration order.
			for (String symbolicName : parameters.keySet()) {
				writeToXmlFile(attributeTag(ExportConstants.v22.PARAMETER, ExportConstants.v22.SYMBOLIC_NAME, symbolicName));
				writeToXmlFile(valueTag(ExportConstants.v22.VALUE, parameters.get(symbolicName)));
				writeToXmlFile(endTag(ExportConstants.v22.PARAMETER));
			}
			writeToXmlFile(endTag(ExportConstants.v22.TEMPLATE));
		} catch (ExportException e) {
			logger.severe("Writing template: " + template.getName() + " failed");
		}

	}

	/**
	 * Writes end tags correctly to Xml file and closes it
	 * @throws ExportException 
	 */
	private void closeTemplateExportXmlFile() throws ExportException {
		writeToXmlFile(endTag(ExportConstants.v22.DM_EXPORT));
		closeExportXmlFile();
	}

	private class ExportModelObjectListener implements ModelObjectListener {

		private MutableIntegerMonitor monitor;
		private Template template;

		/**
		 * Construst ExportModelObjectListener and increases MutableIntegerMonitor
		 * 
		 * @param monitor to be increased
		 * @param template template whose parameters are read
		 */
		ExportModelObjectListener(final MutableIntegerMonitor monitor, final Template template) {
			this.monitor = monitor;
			this.template = template;
			synchronized (monitor) {
				monitor.increase();
			}
		}

		@Override
		public void modelObjectChanged(final ModelObject object, final Object oldValue, final Object newValue) {
			Transaction transaction = (Transaction) object;
			switch (transaction.getStatus()) {
				case DONE:
					logger.log(Level.FINER, "Job done. Current monitors: " + monitor.get());
					addTemplateToXmlFile(template, (Map<String, String>) transaction.getData());
					// The template is written before the count drops, so the export thread cannot
					// close the file while this write is pending.
					decreaseMonitor(transaction);
					break;
				case ERROR:
					addError(Translator.translate(TranslationId.TMPL_EXP_READ_PARAM_ERROR) + template.getName());
					decreaseMonitor(transaction);
					break;
				case TIMEOUT:
					addError(Translator.translate(TranslationId.TMPL_EXP_READ_PARAM_TIMEOUT) + template.getName());
					decreaseMonitor(transaction);
					break;
				// Other statuses mean the read is still in progress; the count stays raised.
				default:
					break;
			}
		}

		/**
		 * Lowers the count that the export thread waits on and detaches so later status changes
		 * are not handled twice.
		 */
		private void decreaseMonitor(Transaction<Map<String, String>> transaction) {
			monitor.decrease();
			transaction.removeListener(this);
		}
	}
}
