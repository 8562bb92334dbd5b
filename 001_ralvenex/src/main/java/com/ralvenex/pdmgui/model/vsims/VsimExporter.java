/*
 * Exports a list of vsims to an XML file on a background thread. It opens the file, writes a root
 * element with a protocol version attribute, and asks the VsimManager for each vsim's parameters.
 * As each parameter transaction finishes, a listener writes one device element per requested copy.
 * A shared MutableIntegerMonitor counts pending requests: each listener's constructor raises it,
 * each finished transaction lowers it, and the export thread waits on it, first to keep at most 20
 * requests pending and then until all are done. Finally the root element and the file are closed,
 * and failure is reported if any error was collected, success otherwise.
 */
package com.ralvenex.pdmgui.model.vsims;

import com.ralvenex.pdmgui.constants.ExportConstants;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.MutableIntegerMonitor;
import com.ralvenex.pdmgui.model.PdmClientFileExporter;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VsimExporter extends PdmClientFileExporter {

    private static final Logger logger = Logger.getLogger(VsimExporter.class.getName());
    private VsimManager vsimManager;

    public VsimExporter(VsimManager vsimManager) {
        super();
        this.vsimManager = vsimManager;
    }
    
    /**
     * Returns at once; the outcome arrives later through the inherited fireExportSucceeded or
     * fireExportFailed, called on the "VsimExporterThread" thread.
     */
    public void exportVsims(final List<Vsim> selectedVsims, final File file, final int copies){
        Thread thread = new Thread(new Runnable() {
            public void run() {
                runExportVsims(selectedVsims, file, copies);                
            }
        }, "VsimExporterThread");
        thread.start();
    }
    
    private void runExportVsims(List<Vsim> selectedVsims, File file, int copies){
        // Fails before any file is created, so nothing is written for null input.
        if(selectedVsims == null || file == null){
            logger.severe("Parameters must not be null");
            fireExportFailed();
            return;
        }
        
        try {
            this.createVsimExportXmlFile(file);
        } catch (ExportException e) {
            // The file may be partly open after a failed create, so a close is attempted; a second
            // failure there is ignored because failure is reported anyway.
            try {
                this.closeExportXmlFile();
            } catch (ExportException e1) {}
            fireExportFailed();
            return;
        }
        
        MutableIntegerMonitor monitor = new MutableIntegerMonitor();
        
        // At most 20 parameter requests are pending at the same time
        for (Vsim vsim : selectedVsims) {
            // Throttles the requests: with 25 vsims, the 21st loop pass blocks while the count is
            // 20 and goes on once a finished transaction lowers it to 19.
            synchronized (monitor) {
                while(monitor.get() >= 20){
                    try {
                        monitor.wait();
                    } catch (InterruptedException e) {}
                }
            }
            // The listener's constructor raises the count before addListener runs, so the count is
            // already up when a callback could lower it.
            vsimManager.getParameters(vsim).addListener(new ExportModelObjectListener(monitor, vsim, copies));            
        }

        // After every request is issued, this waits for the count to reach zero so that all device
        // elements are written before the root tag is closed.
        synchronized (monitor) {
            while (monitor.get() > 0) {
                try {
                    monitor.wait();
                } catch (InterruptedException e) {}
            }
        }

        try {
            this.closeVsimExportXmlFile();
        } catch (ExportException e) {
            fireExportFailed();
            return;
        }
        
        // Errors come from ERROR and TIMEOUT transactions and from write failures, so a file can
        // be closed fine and still be reported as failed.
        if(hasErrors()) {
            fireExportFailed();
        } else {
            fireExportSucceeded();
        }        
    }
    
    /**
     * One listener per vsim. It reacts only to DONE, ERROR and TIMEOUT; other statuses leave the
     * pending count unchanged.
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

        public void modelObjectChanged(ModelObject modelObject, Object oldValue, Object newValue) {
            Transaction transaction = (Transaction) modelObject;
            
            switch (transaction.getStatus()) {
                case DONE:
                    logger.log(Level.FINER, "Job done. Current monitors: " + monitor.get());
                    Map<String, String> map = (Map<String, String>) transaction.getData();
                    // The same parameter map is written `copies` times; with copies 0 no device is
                    // written, but the count is still lowered.
                    for (int i = 0; i < copies; i++) {
                        addVsimToXmlFile(vsim, map);
                    }
                    decreaseMonitor(transaction);
                    break;
                    
                case ERROR:
                    // The message is the translated text with the vsim id appended; nothing is
                    // written to the file for this vsim.
                    addError(Translator.translate(TranslationId.VSIM_EXPORTER_READ_PARAM_ERROR) + vsim.getVsimId());
                    decreaseMonitor(transaction);
                    break;
                    
                case TIMEOUT:
                    addError(Translator.translate(TranslationId.VSIM_EXPORTER_READ_PARAM_TIME) + vsim.getVsimId());
                    decreaseMonitor(transaction);
                    break;
            }
            
        }

        /**
         * The listener is removed after the decrement so a later status change on the same
         * transaction cannot lower the count again.
         */
        private void decreaseMonitor(Transaction<Map<String, String>> transaction) {
            monitor.decrease();
            transaction.removeListener(this);
        }        
    }
    
    
    /**
     * The root element stays open until closeVsimExportXmlFile writes its end tag.
     */
    private void createVsimExportXmlFile(File file) throws ExportException {
        createExportXmlFile(file);
        writeToXmlFile(attributeTag(ExportConstants.v22.DM_EXPORT, ExportConstants.v22.PROTOCOL_VERSION,
                ExportConstants.v22.SUPPORTED_VERSION));
    }
    
    
    /**
     * A write failure is logged, and writeToXmlFile has already collected it as an error, so the
     * export is reported as failed with this device incomplete.
     */
    private void addVsimToXmlFile(Vsim vsim, Map<String, String> paramMap) {
        logger.log(Level.FINER, "Writing vSim: " + vsim.getVsimId());
        try {
            HashMap<String,String> attributesAndValues = new HashMap<String, String>();
            attributesAndValues.put(ExportConstants.v22.ID, vsim.getVsimId());
            attributesAndValues.put(ExportConstants.v22.DEVICE_TYPE, vsim.getDeviceType());
            attributesAndValues.put(ExportConstants.v22.DEFINITION_FILE_VERSION, vsim.getParameterVersion());
            writeToXmlFile(attributeTag(ExportConstants.v22.DEVICE, attributesAndValues));
            
            // Each map entry becomes a parameter element with a symbolic-name attribute and a
            // value child, in the map's key-set iteration order.
            for (String symbolicName : paramMap.keySet()) {
                writeToXmlFile(attributeTag(ExportConstants.v22.PARAMETER, ExportConstants.v22.SYMBOLIC_NAME, symbolicName));
                writeToXmlFile(valueTag(ExportConstants.v22.VALUE, paramMap.get(symbolicName)));    
                writeToXmlFile(endTag(ExportConstants.v22.PARAMETER));
            }
            writeToXmlFile(endTag(ExportConstants.v22.DEVICE));
        } catch (ExportException e) {
            logger.severe("Writing vSim: " + vsim.getVsimId() + " failed");
        }
    }
    
    
    /**
     * The end tag is written before closing; if that write throws, closeExportXmlFile is not
     * reached.
     */
    private void closeVsimExportXmlFile() throws ExportException {
        writeToXmlFile(endTag(ExportConstants.v22.DM_EXPORT));
        closeExportXmlFile();
    }
}
