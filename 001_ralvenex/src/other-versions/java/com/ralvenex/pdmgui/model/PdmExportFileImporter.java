/*
 * Imports device entries as Vsim objects, and templates, from an XML export file. The stream is
 * first validated against a bundled schema, then parsed with SAX into maps from each Vsim or
 * Template to its parameter name/value map. Each vsim that passes the manager and definition
 * checks is created and then has its parameters saved, through two chained asynchronous
 * transactions; each template is saved under a name not yet in use. A shared MutableIntegerMonitor
 * counts outstanding work: it goes up before each job and down when that job's transaction ends,
 * and the loops wait while it exceeds 10. Problems are collected through addError, not thrown.
 */
package com.ralvenex.pdmgui.model;

import com.ralvenex.pdmgui.constants.ExportConstants;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.templates.Template;
import com.ralvenex.pdmgui.model.templates.TemplateManager;
import com.ralvenex.pdmgui.model.vsims.Vsim;
import com.ralvenex.pdmgui.model.vsims.VsimManager;
import com.ralvenex.util.translation.TranslationId;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The constructor chosen decides what is imported: a null vsimManager skips every vsim and a null
 * templateManager skips every template.
 */
public class PdmExportFileImporter extends PdmClientFileImporter {
    
    VsimManager vsimManager;
    DefinitionManager definitionManager;
    TemplateManager templateManager;

    /**
     * Imports vsims with the definition check; templates in the file are parsed but skipped
     * because templateManager is null.
     */
    public PdmExportFileImporter(VsimManager vsimManager,DefinitionManager definitionManager) {
        this.vsimManager = vsimManager;
        this.definitionManager = definitionManager;
        this.templateManager = null;
    }
    

    /**
     * Imports templates only; vsims are skipped because vsimManager is null.
     */
    public PdmExportFileImporter(TemplateManager templateManager)
    {
        this.vsimManager=null;
        this.templateManager = templateManager;
    
    }

    /**
     * Constructor that allows you to create vsims and templates with one import
     * @param vsimManager
     * @param templateManager
     */
     public PdmExportFileImporter(VsimManager vsimManager,TemplateManager templateManager) {
        // definitionManager stays null here, so vsims imported through this constructor get no
        // compatible-definition check.
        this.vsimManager = vsimManager;
        this.templateManager = templateManager;
    }

     /**
      * The increase after parsing and the decrease at the end bracket the whole call, so the count
      * stays above its starting value until every job has been queued.
      */
     protected void importFile(InputStream inputStream,
                              MutableIntegerMonitor monitor) {

        // These stay null when parsing fails, which skips both loops below; the monitor is still
        // increased and decreased once.
        HashMap<Vsim, HashMap<String, String>> vsims = null;
        HashMap<Template, HashMap<String, String>> templates = null;
         try {
            // The constructor does all validation and parsing, so a failure anywhere leaves
            // nothing imported, not even entries read before the failure.
            ImportSaxParser importSaxParser = new ImportSaxParser(inputStream);
            vsims = importSaxParser.getVsims();
            templates = importSaxParser.getTemplates();
        } catch (ParserConfigurationException e) {

            addError(com.ralvenex.util.translation.Translator.translate(
                    TranslationId.FILE_IMPORT_PARSER_CONF_ERROR), e);
        } catch (SAXException e) {
            addError(com.ralvenex.util.translation.Translator.translate(
                    TranslationId.FILE_IMPORT_XML_PARSE_ERROR)
                    + e.getMessage(), e);
        } catch (IOException e) {
            addError(com.ralvenex.util.translation.Translator.translate(
                    TranslationId.FILE_IMPORT_FILE_ACCESS_ERROR), e);
        } catch (OutOfMemoryError e) {
            addError(com.ralvenex.util.translation.Translator.translate(
                    TranslationId.FILE_IMPORT_MEM_ERROR), e);
        }

        // Count held for the whole call; released by the final decrease.
        monitor.increase();

        if (vsims != null && vsimManager != null)
        {
        // Before each entry, if more than 10 jobs are outstanding, the loop blocks on the monitor
        // until it is notified or interrupted. The check runs once per entry, not in a loop, so
        // after waking the entry goes ahead whatever the count is.
        for (final Vsim vsim : vsims.keySet()) {
            synchronized (monitor) {
                if (monitor.get() > 10) {
                    try {
                        monitor.wait();
                    } catch (InterruptedException e) {
                        //Do nothing
                    }
                }
            }
            // Entries the vsim manager refuses are reported by id and skipped without touching the
            // monitor.
            if (!vsimManager.canCreate(vsim.getVsimId(), vsim.getDeviceType())) {
                addError(com.ralvenex.util.translation.Translator.translate(
                        TranslationId.FILE_IMPORT_NO_EXITS)
                        + vsim.getVsimId());
                continue;
            }

            // The definition check runs only when a definition manager was given.
            if (definitionManager != null && !definitionManager.hasCompatibleDefinition(vsim.getDeviceType(),
                    vsim.getParameterVersion())) {
                addError(com.ralvenex.util.translation.Translator.translate(
                        TranslationId.FILE_IMPORT_NO_DEFINITION) +
                        vsim.getVsimId());
                continue;
            }
            // One count per vsim, released by whichever create or save callback ends its chain.
            monitor.increase();
            createAndSaveVsim(vsim, vsims.get(vsim), monitor);
        }
        }

        if (templates != null && templateManager != null)
        {
           // Templates use the same throttle as vsims but have no checks before saving.
           for (Template template : templates.keySet()) {
            synchronized (monitor) {
                if (monitor.get() > 10) {
                    try {
                        monitor.wait();
                    } catch (InterruptedException e) {
                        //Do nothing
                    }
                }
            }
            monitor.increase();
                // The template is rebuilt under a free name, keeping its device type and parameter
                // version.
                createAndSaveTemplate(
                    new Template(getUnusedTemplateName(template),template.getDeviceType(),template.getParameterVersion()),
                    templates.get(template),
                    monitor);
        }
    
        }
        // Releases the count taken after parsing; jobs release their own counts later, so
        // returning does not mean the import is finished.
        monitor.decrease();
    }

    /**
     * Returns the name unchanged if no template has it, otherwise the first free "name (n)" with n
     * counting from 2; with "A" and "A (2)" taken it returns "A (3)". Each try is built from the
     * original name, so suffixes never stack.
     */
    private String getUnusedTemplateName(Template template)
    {
        String name = template.getName();
        String str = name;
        int i=2;
        while(templateManager.getTemplate(str)!= null)
        {
            StringBuffer buf = new StringBuffer();
            buf.append(name);
            buf.append(" (");
            buf.append(i);
            buf.append(")");
            str = buf.toString();
            i++;
        }
    
        return str;
    
    }

    /**
     * Creates the vsim with an empty fourth argument and on DONE chains into saving its
     * parameters; the vsim's count is then released by the save step, or here on ERROR or TIMEOUT.
     */
    private void createAndSaveVsim(final Vsim vsim,
                                   final HashMap<String, String> parameters,
                                   final MutableIntegerMonitor monitor) {
        final Transaction<Vsim> createTransaction =
                vsimManager.createVsim(vsim.getVsimId(),
                        vsim.getDeviceType(),
                        vsim.getParameterVersion(),
                        "");
        createTransaction.addListener(new ModelObjectListener() {

            public void modelObjectChanged(ModelObject modelObject,
                                           Object param, Object param2) {
                // Status is read from the captured transaction, not from the callback arguments.
                // WORKING and NOSPACE match no case, so the listener stays registered.
                switch (createTransaction.getStatus()) {
                case DONE: {
                    // Removing itself first means a later status change cannot start a second
                    // save.
                    createTransaction.removeListener(this);
                    logger.finer("Created number: " + vsim.getVsimId());
                    saveVsimParameters(vsim, parameters, monitor);
                    break;
                }

                case ERROR:
                case TIMEOUT: {
                    addError(com.ralvenex.util.translation.Translator.translate(
                            TranslationId.FILE_IMPORT_CREATE_NO_ERROR) +
                            vsim.getVsimId());
                    createTransaction.removeListener(this);
                    monitor.decrease();
                    break;
                }

                }
            }

        });
    }

    /**
     * Saves the parameter map of a vsim that was just created; each handled outcome releases the
     * one count taken for that vsim.
     */
    private void saveVsimParameters(final Vsim vsim,
                                    final HashMap<String, String> map,
                                    final MutableIntegerMonitor monitor) {
        final Transaction<Object> saveTransaction =
                vsimManager.saveParameters(vsim, map);

        saveTransaction.addListener(new ModelObjectListener() {

            public void modelObjectChanged(ModelObject modelObject,
                                           Object param, Object param2) {
                switch (saveTransaction.getStatus()) {
                case DONE: {
                    saveTransaction.removeListener(this);
                    logger.finer("Saved parameters for number: " +
                                 vsim.getVsimId());
                    monitor.decrease();
                    break;
                }

                case ERROR:
                case TIMEOUT: {
                    addError(com.ralvenex.util.translation.Translator.translate(
                            TranslationId.FILE_IMPORT_SAVE_PARM_ERROR) +
                             vsim.getVsimId());

                    saveTransaction.removeListener(this);
                    monitor.decrease();
                    break;
                }

                }
            }

        });
    }

    /**
     * Saves the template's parameters in one step; no separate create call is made.
     */
    private void createAndSaveTemplate(final Template template,
                                       final HashMap<String, String> map,
                                       final MutableIntegerMonitor monitor) {

        final Transaction<Object> transaction =
                templateManager.saveParameters (template, map);

        transaction.addListener(new ModelObjectListener() {

            public void modelObjectChanged(ModelObject modelObject,
                                           Object param,
                                           Object param2) {
                switch (transaction.getStatus()) {
                case DONE:
                    transaction.removeListener(this);
                    monitor.decrease();
                    break;

                case ERROR:
                case TIMEOUT:

                    addError(com.ralvenex.util.translation.Translator.translate(
                            TranslationId.FILE_IMPORT_CREATE_TMPL_ERROR) +
                             template.getName());
                    // The transaction's own message is added only when it is not empty, since
                    // empty means no error.
                    if ( !"".equals(transaction.getErrorMessage()) )
                    {
                        addError(transaction.getErrorMessage());
                    }

                    transaction.removeListener(this);
                    monitor.decrease();
                    break;
                }
            }

        });
    }

    /* SAX Implementation to parse given input stream */
    private class ImportSaxParser extends DefaultHandler {
        /* Data structures to store imported information*/
        HashMap<Vsim, HashMap<String, String>> vsims =
            new HashMap<Vsim, HashMap<String, String>>();

        /**
         * Filled as each TEMPLATE element closes, alongside vsims, which is filled for DEVICE
         * elements.
         */
        HashMap<Template, HashMap<String, String>> templates =
            new HashMap<Template, HashMap<String, String>>();
        
        /* Parsing helper variable */
        private boolean value;

        /* Holds current parameter */
        private StringBuffer strBuf;

        /* Temporary storage of data parsed from an vsim */
        private String currentId;
        /**
         * DEVICE and TEMPLATE elements share these fields; startElement overwrites them for each
         * new entry.
         */
        private String currentDeviceType;
        private String currentParameterVersion;
        private String currentParameter;
        /**
         * A new map is made per entry; endElement copies it into the result and then clears it.
         */
        private HashMap<String, String> currentParameters;

        /* Constructor that validates and parses the inputStream using SAX based parsing*/
        public ImportSaxParser(InputStream inputStream)
                throws
                ParserConfigurationException,
                SAXException,
                IOException {
            // Validate import file against the schema
            SchemaFactory factory =
                    SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            // The schema is read from a classpath resource bundled with the application.
            Schema schema =
                    factory.newSchema(new StreamSource(PdmExportFileImporter.
                    class.
                    getResourceAsStream("/com/ralvenex/pdmgui/model/schemas/dmexport-2_2.xsd")));
            Validator validator = schema.newValidator();
            // Do not resolve external DTDs or schemas referenced by the import file
            validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            validator.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");

            /* We need our own filter input stream to support IS.mark() and IS.reset()
             * in SAXParser.
             * 
             * We handle all close() and closeHandle() by ourselves
             */
            PdmFilterInputStream fis = new PdmFilterInputStream(inputStream);
            
            //This is needed, as the validator would close the file and thus
            // we would not be able to parse it again
            Source streamSource = new SAXSource(new InputSource(fis));

            // Validation reads the whole stream; the wrapper's close() rewinds to the start mark
            // instead of closing, so the same bytes can be parsed again below.
            validator.validate(streamSource);

            // SAX parser initialization
            SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
            saxParserFactory.setNamespaceAware(true);
            // Do not resolve external entities
            saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

            SAXParser saxParser = saxParserFactory.newSAXParser();
            
            // Parsing calls back startElement, endElement and characters on this handler; a
            // SAXException thrown there ends the constructor.
            saxParser.parse(new InputSource(fis), this);
            
            // Physical close of the filter input stream handle
            fis.closeHandle();
        }

        public HashMap<Vsim, HashMap<String, String>> getVsims() {
            return vsims;
        }

        public HashMap<Template, HashMap<String, String>> getTemplates() {
            return templates;
        }

        public void startDocument() {
            // Not used here...
        }

        public void startElement(String namespaceURI,
                                 String localName,
                                 String qName,
                                 Attributes atts) throws SAXException {

            // The root element's protocol version must equal the supported one, otherwise parsing
            // stops and nothing is imported.
            if (qName.equals(ExportConstants.v22.DM_EXPORT)) {
                if (!atts.getValue(ExportConstants.v22.PROTOCOL_VERSION).
                    equals(ExportConstants.v22.SUPPORTED_VERSION)) {
                    throw new SAXException("Unsupported protocol version.");
                }
            } else if (qName.equals(ExportConstants.v22.DEVICE) ||
                       qName.equals(ExportConstants.v22.TEMPLATE)) {
                // Attributes may be absent; missing ones show up as nulls and are rejected when
                // the element ends.
                currentParameters = new HashMap<String, String>();
                currentId = atts.getValue(ExportConstants.v22.ID);
                currentDeviceType = atts.getValue(ExportConstants.v22.DEVICE_TYPE);
                currentParameterVersion =
                        atts.getValue(ExportConstants.v22.DEFINITION_FILE_VERSION);
            } else if (qName.equals(ExportConstants.v22.PARAMETER)) {
                // Starts a fresh buffer for this parameter; only text inside a VALUE child is
                // kept.
                currentParameter = atts.getValue(ExportConstants.v22.SYMBOLIC_NAME);
                strBuf = new StringBuffer();
            } else if (qName.equals(ExportConstants.v22.VALUE)) {
                // Characters are appended only while inside VALUE.
                value = true;
            }
        }

        public void endElement(String namespaceURL,
                               String localName,
                               String qName) throws SAXException {
            // DEVICE and TEMPLATE are matched case-sensitively, while PARAMETER and VALUE are
            // matched ignoring case.
            if (qName.equals(ExportConstants.v22.DEVICE)) {
                if (currentId == null || currentDeviceType == null ||
                    currentParameterVersion == null) {
                    throw new SAXException("Data missing in input file or file is corrupt");
                }
                Vsim vsim = new Vsim(currentId, currentDeviceType,
                        currentParameterVersion);
                // A copy is stored because currentParameters is cleared right after.
                vsims.put(vsim, new HashMap<String, String>(currentParameters));
                currentParameters.clear();
            } else if (qName.equals(ExportConstants.v22.TEMPLATE)) {
                if (currentId == null || currentDeviceType == null ||
                    currentParameterVersion == null) {
                    throw new SAXException("Data missing in input file or file is corrupt");
                }
                Template template = new Template(currentId, currentDeviceType,
                        currentParameterVersion);
                templates.put(template, new HashMap<String, String>(currentParameters));
                currentParameters.clear();
            } else if (qName.equalsIgnoreCase(ExportConstants.v22.PARAMETER)) {
                if (currentParameter == null) {
                    throw new SAXException("Error while parsing parameter name.");
                }
                // Whitespace around the value is trimmed. A parameter with no VALUE child stores
                // an empty string, and a repeated symbolic name overwrites the earlier value.
                currentParameters.put(currentParameter, strBuf.toString().trim());
            } else if (qName.equalsIgnoreCase(ExportConstants.v22.VALUE)) {
                value = false;
            }
        }

        /**
         * SAX may deliver one text node in several chunks, so text is appended, not assigned.
         */
        public void characters(char[] chars,
                               int start,
                               int length) {
            if (value) {
                strBuf.append(chars, start, length);
            }
        }

        /**
         * Recoverable parse errors are ignored; schema validation has already run before parsing.
         */
        public void error(SAXParseException exception) {
            // Not used...
        }

        public void fatalError(SAXParseException exception) {
            // Not used...
        }
    }

    /* Own filter input stream that supports mark() and reset() but prohibits
     * that the file is really closed!
     */
    private class PdmFilterInputStream extends FilterInputStream {
        /**
         * Marks the start with an unlimited read limit, so reset() can return to the first byte
         * after the whole stream was read; this needs the wrapped stream to support mark.
         */
        protected PdmFilterInputStream(InputStream in) {
            super(in);
            super.mark(Integer.MAX_VALUE);
        }

        /**
         * Rewinds instead of closing, so the validator and the parser can each close it and the
         * next reader still starts at the beginning.
         */
        public void close() throws IOException {
            super.reset();
        }

        /**
         * The only real close of the wrapped stream, called once parsing has finished.
         */
        public void closeHandle() throws IOException
        {
            super.close();
        }
    }
}
