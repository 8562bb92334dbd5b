/*
 * Reads an export XML stream, checks it against a bundled schema, collects each device and
 * template entry with its parameter map, and then submits each entry to the matching manager as
 * asynchronous transactions. importFile builds an ImportSaxParser, whose constructor does both
 * validation and parsing through a PdmFilterInputStream so that the same stream can be read twice.
 * VSIM entries go through createAndSaveVsim, whose DONE listener chains into saveVsimParameters;
 * templates go through createAndSaveTemplate under a name not yet in use. A shared
 * MutableIntegerMonitor counts pending work: the file and each dispatched entry increase it, the
 * last transaction of each entry decreases it, and the loops wait on it when more than ten are
 * pending.
 */
package com.ralvenex.pdmgui.model;

import com.ralvenex.pdmgui.constants.ExportConstants;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.templates.Template;
import com.ralvenex.pdmgui.model.templates.TemplateManager;
import com.ralvenex.pdmgui.model.vsims.Vsim;
import com.ralvenex.pdmgui.model.vsims.VsimManager;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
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
 * Imports PDM or Template Export files
 */
public class PdmExportFileImporter extends PdmClientFileImporter {
	
	/**
	 * Managers may be null; importFile skips VSIM entries when vsimManager is null and template
	 * entries when templateManager is null.
	 */
	VsimManager vsimManager;
	DefinitionManager definitionManager;
	TemplateManager templateManager;

	public PdmExportFileImporter(VsimManager vsimManager, DefinitionManager definitionManager) {
		this.vsimManager = vsimManager;
		this.definitionManager = definitionManager;
		this.templateManager = null;
	}
	
	/**
	 * Template-only importer: with vsimManager null, device entries are still parsed but never
	 * imported.
	 */
	public PdmExportFileImporter(TemplateManager templateManager) {
		this.vsimManager = null;
		this.templateManager = templateManager;
	}

	public PdmExportFileImporter(VsimManager vsimManager, DefinitionManager definitionManager, TemplateManager templateManager) {
		this.vsimManager = vsimManager;
		this.definitionManager = definitionManager;
		this.templateManager = templateManager;
	}

	/* (non-Javadoc)
	 * @see com.ralvenex.pdmgui.model.PdmClientFileImporter#importFile(java.io.InputStream, com.ralvenex.pdmgui.model.MutableIntegerMonitor)
	 */
	@Override
	protected void importFile(InputStream inputStream, MutableIntegerMonitor counter) {
		// These stay null when parsing fails, so both loops below are skipped and only the
		// recorded error remains.
		HashMap<Vsim, HashMap<String,String>> vsims = null;
		HashMap<Template, HashMap<String,String>> templates = null;
		
		// All the parsing work happens inside the constructor; the getters only hand back the
		// filled maps.
		try {
			ImportSaxParser isp = new ImportSaxParser(inputStream);
			vsims = isp.getVsims();
			templates = isp.getTemplates();
		
		} catch (ParserConfigurationException e) {
			addError(Translator.translate(TranslationId.FILE_IMPORT_PARSER_CONF_ERROR), e);
		} catch (SAXException e) {
			addError(Translator.translate(TranslationId.FILE_IMPORT_XML_PARSE_ERROR) + e.getMessage(), e);
		} catch (IOException e) {
			addError(Translator.translate(TranslationId.FILE_IMPORT_FILE_ACCESS_ERROR),e);
		} catch (OutOfMemoryError e) {
			addError(Translator.translate(TranslationId.FILE_IMPORT_MEM_ERROR),e);
		}

		// Takes one pending count for the file itself, which keeps the count above zero until the
		// matching decrease at the end, even if every entry finishes early.
		counter.increase();
		
		if(vsims != null && vsimManager != null) {
			for(final Vsim vsim : vsims.keySet()) {
				// Wait while too many transactions are pending
				synchronized (counter) {
					if(counter.get() > 10) {
						try {
							counter.wait();
						} catch (InterruptedException e) {
						}
					}
				}

				// An entry that fails either check is reported with its id and skipped without
				// taking a pending count.
				if(!vsimManager.canCreate(vsim.getVsimId(), vsim.getDeviceType())) {
					addError(Translator.translate(TranslationId.FILE_IMPORT_NO_EXITS) + vsim.getVsimId());
				} else if (!definitionManager.hasCompatibleDefinition(vsim.getDeviceType(), vsim.getParameterVersion())) {
					addError(Translator.translate(TranslationId.FILE_IMPORT_NO_DEFINITION) + vsim.getVsimId());
				} else {
					/*
					 * One pending count per VSIM import (create+parameter write), released
					 * when the parameters are saved or an error occurs.
					 */
					counter.increase();
					createAndSaveVsim(vsim, vsims.get(vsim), counter);
				}
			}
		}
		
		if(templates != null && templateManager != null) {
			for(final Template template : templates.keySet()) {
				synchronized (counter) {
					if(counter.get() > 10) {
						try {
							counter.wait();
						} catch (InterruptedException e) {
						}
					}
				}
				counter.increase();
				
				// The imported copy gets a free name so that a template already in the manager
				// keeps its data; device type and parameter version come from the parsed entry.
				Template newTemplate = new Template(getUnusedTemplateName(template), 
						template.getDeviceType(), template.getParameterVersion());
				
				createAndSaveTemplate(newTemplate, templates.get(template), counter);
			}
		}
	
		// Releases the count taken for the file before dispatch.
		counter.decrease();
	}

	/**
	 * Example: with "Base" and "Base (2)" present, it tries "Base", then "Base (2)", and returns
	 * "Base (3)"; suffixes are always added to the original name, so they never nest.
	 */
	private String getUnusedTemplateName(Template template) {
		int appendix = 2;
		String name = template.getName();
		String newName = name;
		while(templateManager.getTemplate(newName) != null) {
			StringBuffer buf = new StringBuffer();
			buf = buf.append(name).append(" (").append(appendix++).append(")");
			newName = buf.toString();
		}
		return newName;
	}

	/**
	 * Create VSIM and write the parameters on it
	 * @param vsim
	 * @param parameters 
	 * @param counter
	 */
	private void createAndSaveVsim(final Vsim vsim, final HashMap<String,String> parameters, final MutableIntegerMonitor counter) {
		// Returns at once; everything after creation happens in the listener when the transaction
		// status changes.
		final Transaction createTransaction = vsimManager.createVsim(vsim.getVsimId(), vsim.getDeviceType(), vsim.getParameterVersion(), "");
		
		createTransaction.addListener(new ModelObjectListener(){
			public void modelObjectChanged( ModelObject source, Object property, Object oldValue ) {
				// Other statuses fall to default and keep the listener waiting. On DONE the
				// listener removes itself first, so a later change cannot start a second save, and
				// the pending count is passed on to the save step. On ERROR or TIMEOUT the count
				// is released here.
				switch (createTransaction.getStatus()) {
				case DONE:
					createTransaction.removeListener(this);
					logger.finer("Created number: " + vsim.getVsimId());
					saveVsimParameters(vsim, parameters, counter);
					break;
				case ERROR:
				case TIMEOUT:
					addError(Translator.translate(TranslationId.FILE_IMPORT_CREATE_NO_ERROR) + vsim.getVsimId());
					createTransaction.removeListener(this);
					counter.decrease();
				default:
					break;
				}
			}
		});
	}

	/**
	 * Save the parameters to the given VSIM.
	 * @param vsim
	 * @param parameters
	 * @param counter
	 */
	private void saveVsimParameters(final Vsim vsim, final HashMap<String,String> parameters, final MutableIntegerMonitor counter) {
		// Final step of a VSIM import: whichever of DONE, ERROR or TIMEOUT arrives releases the
		// one count taken for this VSIM.
		final Transaction saveTransaction = vsimManager.saveParameters(vsim, parameters, null);
		saveTransaction.addListener(new ModelObjectListener(){
			public void modelObjectChanged( ModelObject source, Object property, Object oldValue ) {
				switch(saveTransaction.getStatus()) {
				case DONE:
					saveTransaction.removeListener(this);
					logger.finer("Saved parameters for number: " + vsim.getVsimId());
					counter.decrease();
					break;
				case ERROR:
				case TIMEOUT:
					addError(Translator.translate(TranslationId.FILE_IMPORT_SAVE_PARM_ERROR) + vsim.getVsimId());
					saveTransaction.removeListener(this);
					counter.decrease();
				default:
					break;
				}
			}
		});
	}
	
	/**
	 * Create the given template with the parameters.
	 * @param template
	 * @param parameters
	 * @param monitor
	 */
	private void createAndSaveTemplate(final Template template, final HashMap<String,String> parameters, final MutableIntegerMonitor monitor) {
		// A single transaction covers the whole template, so this one listener releases its count.
		final Transaction transaction = templateManager.saveParameters(template, parameters);
		transaction.addListener(new ModelObjectListener(){
			public void modelObjectChanged( ModelObject source, Object property, Object oldValue ) {
				switch(transaction.getStatus()) {
				case DONE:
					transaction.removeListener(this);
					monitor.decrease();
					break;
				case ERROR:
				case TIMEOUT:
					addError(Translator.translate(TranslationId.FILE_IMPORT_CREATE_TMPL_ERROR) + template.getName());
					// The transaction's own message is added as a second error only when it is
					// non-empty.
					if(!"".equals(transaction.getErrorMessage())) {
						addError(transaction.getErrorMessage());
					}
					transaction.removeListener(this);
					monitor.decrease();
				default:
					break;
				}
			}
		});
	}

	/**
	 * Custom SAX parser. Offers hashMaps for vsims and templates.
	 */
	private class ImportSaxParser extends DefaultHandler {
		/**
		 * Filled by endElement; each entry maps to its own copy of the parameters collected inside
		 * its element.
		 */
		HashMap<Vsim, HashMap<String, String>> vsims;
		HashMap<Template, HashMap<String,String>> templates;
		
		/**
		 * True only between the start and end of a VALUE element, so text elsewhere is ignored.
		 */
		private boolean value;
		/**
		 * Replaced at each PARAMETER start, so the text of several VALUE elements inside one
		 * parameter is concatenated.
		 */
		private StringBuffer strBuf;
	
		/**
		 * Attributes of the DEVICE or TEMPLATE element being read; they are checked for null at
		 * its end tag.
		 */
		private String currentId;
		private String currentDeviceType;
		private String currentParameterVersion;
		
		private String currentParameter;
		private HashMap<String, String> currentParameters;
		
		public ImportSaxParser(InputStream in) throws ParserConfigurationException, SAXException, IOException {
			super();
			vsims = new HashMap<Vsim, HashMap<String,String>>();
			templates = new HashMap<Template, HashMap<String,String>>();
			
			// XML Schema validation
			SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);  
			// The schema is loaded from the classpath, not from the import file.
			StreamSource source = new StreamSource(PdmExportFileImporter.class.getResourceAsStream("/com/ralvenex/pdmgui/model/schemas/dmexport-2_2.xsd"));
			Schema schema = schemaFactory.newSchema(source);
			final Validator validator = schema.newValidator();
			// Stops the validator from fetching external DTDs.
			validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			
			/*
			 *  Problem: Import files may be big and the InputStream "in" is shared with the Validator 
			 *  and the SaxParser. Therefore we use this filter class and prevent close for the 
			 *  Validator and the Parser.
			 */
			PdmFilterInputStream filterIn = new PdmFilterInputStream(in);
			
			// Throws SAXException at a schema violation, so nothing is collected from an invalid
			// file. If the validator closes its input, the filter rewinds to the mark, and the
			// parser below reads the same bytes from the start.
			validator.validate(new SAXSource(new InputSource(filterIn)));
			
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			// External general and parameter entities are turned off, so the parser does not
			// resolve them.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = factory.newSAXParser();
			
			// This handler's callbacks fill the vsims and templates maps.
			parser.parse(new InputSource(filterIn), this);
			
			// Now close the underlying InputStream
			filterIn.closeHandle();
		}
		
		public HashMap<Vsim, HashMap<String, String>> getVsims() {
			return vsims;
		}	
		
		public HashMap<Template, HashMap<String, String>> getTemplates() {
			return templates;
		}	
		
		/* (non-Javadoc)
		 * @see org.xml.sax.helpers.DefaultHandler#startDocument()
		 */
		@Override
		public void startDocument() {
		}  
		
		/* (non-Javadoc)
		 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
		 */
		@Override
		public void startElement(String uri,String localName, String qName, Attributes attrs)
				throws SAXException {
			// The root element's protocol version must match the supported one exactly; any other
			// value aborts parsing.
			if( qName.equals( ExportConstants.v22.DM_EXPORT) ) {
				if(!attrs.getValue(ExportConstants.v22.PROTOCOL_VERSION).equals(ExportConstants.v22.SUPPORTED_VERSION)) {
					throw new SAXException("Unsupported protocol version.");
				}
			} else if(qName.equals(ExportConstants.v22.DEVICE) || qName.equals(ExportConstants.v22.TEMPLATE)) {
				// A fresh parameter map is started for every device or template.
				currentParameters = new HashMap<String, String>();
				currentId = attrs.getValue(ExportConstants.v22.ID);
				currentDeviceType = attrs.getValue(ExportConstants.v22.DEVICE_TYPE);
				currentParameterVersion = attrs.getValue(ExportConstants.v22.DEFINITION_FILE_VERSION);
			} else if(qName.equals(ExportConstants.v22.PARAMETER)){
				currentParameter = attrs.getValue(ExportConstants.v22.SYMBOLIC_NAME);
				strBuf = new StringBuffer();
			} else if(qName.equals(ExportConstants.v22.VALUE)){
				value = true;
			}
		}
		
		/* (non-Javadoc)
		 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
		 */
		@Override
		public void endElement(String uri,String localName, String qName) throws SAXException {
			if(qName.equals( ExportConstants.v22.DEVICE )){
				if(currentId == null || currentDeviceType == null || currentParameterVersion == null) {
					throw new SAXException("Data missing in input file or file is corrupt");
				}
				
				// The map is copied before clear, so the stored entry keeps its parameters.
				Vsim importVsim = new Vsim(0, currentId, currentDeviceType, currentParameterVersion);
				vsims.put(importVsim, new HashMap<String, String>(currentParameters));
				currentParameters.clear();
			} else if(qName.equals( ExportConstants.v22.TEMPLATE)) {
				
				if(currentId == null || currentDeviceType == null || currentParameterVersion == null) {
					throw new SAXException("Data missing in input file or file is corrupt");
				}
				
				Template template = new Template(currentId, currentDeviceType, currentParameterVersion);
				templates.put(template, new HashMap<String, String>(currentParameters));
				currentParameters.clear();
			}else if(qName.equalsIgnoreCase(ExportConstants.v22.PARAMETER)) {
				if(currentParameter == null) {
					throw new SAXException("Error while parsing parameter name.");
				}
				// The value is trimmed; a later parameter with the same symbolic name replaces the
				// earlier one.
				currentParameters.put(currentParameter, strBuf.toString().trim());
			} else if(qName.equalsIgnoreCase(ExportConstants.v22.VALUE)){
				value = false;
			}
		}
		
		/* (non-Javadoc)
		 * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
		 */
		@Override
		public void characters(char buf[], int offset, int len)  {
			// SAX may deliver one value's text in several chunks; they are appended in order.
			if( value ) {
				strBuf.append(buf, offset, len);
			}
		}
		
		/* (non-Javadoc)
		 * @see org.xml.sax.helpers.DefaultHandler#error(org.xml.sax.SAXParseException)
		 */
		@Override
		public void error(SAXParseException arg0) throws SAXException {
		}
		
		/* (non-Javadoc)
		 * @see org.xml.sax.helpers.DefaultHandler#fatalError(org.xml.sax.SAXParseException)
		 */
		@Override
		public void fatalError(SAXParseException arg0) throws SAXException {
		}
	}
	
	/**
	 * Stream that can be read twice (by the Validator and the Parser): close() only
	 * resets to the start, closeHandle() closes the underlying stream.
	 */
	private class PdmFilterInputStream extends FilterInputStream {
		/**
		 * Marks the start with a read limit of Integer.MAX_VALUE, so reset can return there
		 * however much has been read.
		 */
		protected PdmFilterInputStream(InputStream org) {
			super(org);
			super.mark(Integer.MAX_VALUE);
		}
		
		/**
		 * Rewinds to the mark instead of closing, which lets a reader that closes its input leave
		 * the stream readable again.
		 */
		public void close() throws IOException {
			super.reset();
		}
		
		/**
		 * The only method that really closes the wrapped stream.
		 */
		public void closeHandle() throws IOException {
			super.close();
		}		
	}

}
