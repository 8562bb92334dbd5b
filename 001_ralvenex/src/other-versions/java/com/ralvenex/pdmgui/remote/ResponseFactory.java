/*
 * Turns a raw XML response string into a typed response object. create checks the string against
 * the XML header and puts the header in front when it is absent. It then parses the string with
 * one parser, built once in the static initializer and shared by all callers under a lock. The
 * single activityid element picks the response class, and each chosen class is given the
 * document's root element. Any exception on the way, from a short string, a parse error, a missing
 * or repeated activity id or a non-numeric id, is logged and reaches the caller as
 * IllegalArgumentException.
 */
package com.ralvenex.pdmgui.remote;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.constants.CommunicationConstants;
import com.ralvenex.pdmgui.remote.baselines.BaselineListResponse;
import com.ralvenex.pdmgui.remote.baselines.BaselineRunResponse;
import com.ralvenex.pdmgui.remote.baselines.BaselineSetResponse;
import com.ralvenex.pdmgui.remote.baselines.BaselineSubscriptionResponse;
import com.ralvenex.pdmgui.remote.devices.DeviceAddResponse;
import com.ralvenex.pdmgui.remote.devices.DeviceAssignVsimIdResponse;
import com.ralvenex.pdmgui.remote.devices.DeviceDeleteResponse;
import com.ralvenex.pdmgui.remote.devices.DeviceEnableResponse;
import com.ralvenex.pdmgui.remote.devices.DeviceGetCertificatesResponse;
import com.ralvenex.pdmgui.remote.devices.DeviceGetParametersResponse;
import com.ralvenex.pdmgui.remote.devices.DeviceListResponse;
import com.ralvenex.pdmgui.remote.devices.DeviceSaveParametersResponse;
import com.ralvenex.pdmgui.remote.devices.DeviceSubscriptionResponse;
import com.ralvenex.pdmgui.remote.devices.DeviceUpgradeCancelResponse;
import com.ralvenex.pdmgui.remote.devices.DeviceUpgradeResponse;
import com.ralvenex.pdmgui.remote.devices.DeviceUpgradeRetryResponse;
import com.ralvenex.pdmgui.remote.devices.FactoryResetResponse;
import com.ralvenex.pdmgui.remote.filehandling.FileDownloadListResponse;
import com.ralvenex.pdmgui.remote.filehandling.FileDownloadSubscriptionResponse;
import com.ralvenex.pdmgui.remote.filehandling.definitions.DefinitionGetResponse;
import com.ralvenex.pdmgui.remote.filehandling.definitions.DefinitionImportResponse;
import com.ralvenex.pdmgui.remote.filehandling.definitions.DefinitionListResponse;
import com.ralvenex.pdmgui.remote.filehandling.definitions.DefinitionSubscriptionResponse;
import com.ralvenex.pdmgui.remote.filehandling.languages.LanguageDeleteResponse;
import com.ralvenex.pdmgui.remote.filehandling.languages.LanguageImportResponse;
import com.ralvenex.pdmgui.remote.filehandling.languages.LanguageListResponse;
import com.ralvenex.pdmgui.remote.filehandling.languages.LanguageSubscriptionResponse;
import com.ralvenex.pdmgui.remote.filehandling.parameterconversions.ConversionDeleteResponse;
import com.ralvenex.pdmgui.remote.filehandling.parameterconversions.ConversionImportResponse;
import com.ralvenex.pdmgui.remote.filehandling.parameterconversions.ConversionListResponse;
import com.ralvenex.pdmgui.remote.filehandling.parameterconversions.ConversionSubscriptionResponse;
import com.ralvenex.pdmgui.remote.filehandling.phonebooks.PhoneBookDeleteResponse;
import com.ralvenex.pdmgui.remote.filehandling.phonebooks.PhoneBookImportResponse;
import com.ralvenex.pdmgui.remote.filehandling.phonebooks.PhoneBookListResponse;
import com.ralvenex.pdmgui.remote.filehandling.phonebooks.PhoneBookSubscriptionResponse;
import com.ralvenex.pdmgui.remote.filehandling.softwares.SoftwareDeleteResponse;
import com.ralvenex.pdmgui.remote.filehandling.softwares.SoftwareImportResponse;
import com.ralvenex.pdmgui.remote.filehandling.softwares.SoftwareListResponse;
import com.ralvenex.pdmgui.remote.filehandling.softwares.SoftwareSubscriptionResponse;
import com.ralvenex.pdmgui.remote.filehandling.userfiles.UserFileDeleteResponse;
import com.ralvenex.pdmgui.remote.filehandling.userfiles.UserFileExportResponse;
import com.ralvenex.pdmgui.remote.filehandling.userfiles.UserFileImportResponse;
import com.ralvenex.pdmgui.remote.filehandling.userfiles.UserFileListResponse;
import com.ralvenex.pdmgui.remote.filehandling.userfiles.UserFileSubscriptionResponse;
import com.ralvenex.pdmgui.remote.licenses.DeviceLicenseDeleteResponse;
import com.ralvenex.pdmgui.remote.licenses.DeviceLicenseGetReplaceTargetsResponse;
import com.ralvenex.pdmgui.remote.licenses.DeviceLicenseImportResponse;
import com.ralvenex.pdmgui.remote.licenses.DeviceLicenseListResponse;
import com.ralvenex.pdmgui.remote.licenses.DeviceLicenseRefreshResponse;
import com.ralvenex.pdmgui.remote.licenses.DeviceLicenseReplaceResponse;
import com.ralvenex.pdmgui.remote.licenses.DeviceLicenseSubscriptionResponse;
import com.ralvenex.pdmgui.remote.settings.SettingsListResponse;
import com.ralvenex.pdmgui.remote.settings.SettingsSaveResponse;
import com.ralvenex.pdmgui.remote.settings.SettingsSubscriptionResponse;
import com.ralvenex.pdmgui.remote.sites.SiteCreateResponse;
import com.ralvenex.pdmgui.remote.sites.SiteDeleteResponse;
import com.ralvenex.pdmgui.remote.sites.SiteEditResponse;
import com.ralvenex.pdmgui.remote.sites.SiteExportResponse;
import com.ralvenex.pdmgui.remote.sites.SiteImportResponse;
import com.ralvenex.pdmgui.remote.sites.SiteListResponse;
import com.ralvenex.pdmgui.remote.sites.SiteOpenResponse;
import com.ralvenex.pdmgui.remote.templates.TemplateCopyResponse;
import com.ralvenex.pdmgui.remote.templates.TemplateDeleteResponse;
import com.ralvenex.pdmgui.remote.templates.TemplateGetParametersResponse;
import com.ralvenex.pdmgui.remote.templates.TemplateListResponse;
import com.ralvenex.pdmgui.remote.templates.TemplateRenameResponse;
import com.ralvenex.pdmgui.remote.templates.TemplateRunResponse;
import com.ralvenex.pdmgui.remote.templates.TemplateSaveParametersResponse;
import com.ralvenex.pdmgui.remote.templates.TemplateSubscriptionResponse;
import com.ralvenex.pdmgui.remote.translations.TranslationDeleteResponse;
import com.ralvenex.pdmgui.remote.translations.TranslationGetResponse;
import com.ralvenex.pdmgui.remote.translations.TranslationImportResponse;
import com.ralvenex.pdmgui.remote.translations.TranslationListResponse;
import com.ralvenex.pdmgui.remote.utils.LoginResponse;
import com.ralvenex.pdmgui.remote.utils.PingResponse;
import com.ralvenex.pdmgui.remote.utils.ShutdownResponse;
import com.ralvenex.pdmgui.remote.vsims.VsimAssociateDeviceResponse;
import com.ralvenex.pdmgui.remote.vsims.VsimCopyContactsResponse;
import com.ralvenex.pdmgui.remote.vsims.VsimCopyResponse;
import com.ralvenex.pdmgui.remote.vsims.VsimCreateResponse;
import com.ralvenex.pdmgui.remote.vsims.VsimDeleteResponse;
import com.ralvenex.pdmgui.remote.vsims.VsimGetCertificatesResponse;
import com.ralvenex.pdmgui.remote.vsims.VsimGetParametersResponse;
import com.ralvenex.pdmgui.remote.vsims.VsimListResponse;
import com.ralvenex.pdmgui.remote.vsims.VsimRefreshResponse;
import com.ralvenex.pdmgui.remote.vsims.VsimRenameResponse;
import com.ralvenex.pdmgui.remote.vsims.VsimSaveCertificateResponse;
import com.ralvenex.pdmgui.remote.vsims.VsimSaveContactsResponse;
import com.ralvenex.pdmgui.remote.vsims.VsimSaveParametersResponse;
import com.ralvenex.pdmgui.remote.vsims.VsimSaveResponse;
import com.ralvenex.pdmgui.remote.vsims.VsimSubscriptionResponse;
import com.ralvenex.util.DomUtils;

import java.io.ByteArrayInputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Factory class building response messages.
 *
 */
public class ResponseFactory
{
	/**
	 * Shared by the static initializer and every create call; it records both setup failures and
	 * messages that cannot be mapped or parsed.
	 */
	private static Logger logger = Logger.getLogger( ResponseFactory.class.getName() );

	/**
	 * Kept only so the initializer can configure features before the builder is made; create uses
	 * just the builder.
	 */
	private static DocumentBuilderFactory factory;
	/**
	 * One builder serves every ResponseFactory instance and every thread, so each parse goes
	 * through the synchronized block in create. If the initializer fails, this stays null. Each
	 * later create call then throws when it tries to lock on it, and the catch turns that into
	 * IllegalArgumentException.
	 */
	private static DocumentBuilder docBuilder;
	/**
	 * Runs once when the class is loaded, so the parser's features are fixed before the first
	 * create call and are not set again afterwards.
	 */
	static
	{
		// init XML document factory
		factory = DocumentBuilderFactory.newInstance();
		// The feature must be set before newDocumentBuilder, because a builder takes the factory's
		// settings at the moment it is created. If a parser does not know the feature, setFeature
		// throws ParserConfigurationException and no builder is made.
		try
		{
			// reject DOCTYPE declarations to prevent external entity resolution
			factory.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
			// Together with the DOCTYPE ban this keeps entity references from being expanded into
			// the parsed tree. Parsing messages with a DOCTYPE fails, and create reports that
			// failure as IllegalArgumentException.
			factory.setExpandEntityReferences( false );
			docBuilder = factory.newDocumentBuilder();
		}
		catch ( ParserConfigurationException e )
		{
			// Only logged, not rethrown, so class loading still succeeds; the problem then shows
			// up as a failed create call instead of an initializer error.
			logger.severe( "Unable to create document builder" );
		}
	}

	/**
	 * Create a response message object based on a XML message.
	 * @param message XML message.
	 * @return Response message object.
	 * @throws IllegalArgumentException If no matching response message class was found or the XML data could not be retrieved.
	 */
	public AbstractResponse create( String message ) throws IllegalArgumentException
	{
		// Assigned inside the synchronized block and read after it, so the lock covers only the
		// parse and not the switch that builds the response.
		Document document;
		// The try covers every step, so a null message (length throws NullPointerException), a bad
		// id or a parser failure all end in the same catch.
		try
		{
			// make sure XML header is included
			String msg = message;
			// Tested before substring, which would throw on a string shorter than the header. A
			// short string is rejected even if it is the start of the header. The exception thrown
			// here is caught below and reported with the catch's generic message, and the specific
			// text appears only in the log.
			if ( msg.length() < CommunicationConstants.XML_HEADER.length() )
			{
				throw new IllegalArgumentException( "Message is missing header: " + msg );
			}
			// Compares only the first header-length characters. For example, a body such as
			// "<response>…" fails the test and gets the header added, while a string that already
			// starts with the header passes through unchanged.
			if ( !msg.substring( 0, CommunicationConstants.XML_HEADER.length() ).equals( CommunicationConstants.XML_HEADER ) )
			{
				// Only the local copy is changed; the error texts further down still quote the
				// original message as received.
				msg = CommunicationConstants.XML_HEADER + msg;
			}

			// parse data from message string
			synchronized ( docBuilder )
			{
				// The parser reads bytes, so the string is encoded here with the shared constant
				// encoding. An unsupported encoding name throws, and the catch handles it like any
				// other failure.
				ByteArrayInputStream stream = new ByteArrayInputStream( msg.getBytes( CommunicationConstants.CHARACTER_ENCODING ) );
				// Parsing is serialized because the builder is one static object used by all
				// threads. Without the lock, two concurrent create calls could corrupt each
				// other's parse.
				document = docBuilder.parse( stream );
			}

			// getElementsByTagName searches the whole tree at any depth, not just the root's
			// children. An activityid element nested inside the payload therefore counts toward
			// the total.
			NodeList nodes = document.getElementsByTagName( "activityid" );
			// Exactly one match is required. With no activityid, or with two of them, for example
			// one in the header and one inside the data, the message is rejected rather than
			// guessing which to use.
			if ( nodes.getLength() != 1 )
			{
				throw new IllegalArgumentException( "Could not find activity id for response message: " + message );
			}

			// find matching response class
			ActivityConstants activity = ActivityConstants.get( Integer.parseInt( DomUtils.getNodeValue( nodes.item( 0 ) ) ) );
			// The integer comes from the single activityid node; text that is not a number makes
			// parseInt throw NumberFormatException before this point. Should the lookup yield
			// null, switching on it throws NullPointerException; the catch handles both.
			switch ( activity )
			{
				// ABSTRACT SUBSCRIPTION CLASSES ///////////////////////////////////////////////////////////////////////////////////
				case VSIM_SUBSCRIPTION :
					// Subscription responses are the pushed messages the server sends after a
					// subscription request; they are grouped first but are matched by value like
					// every other case.
					return new VsimSubscriptionResponse( document.getDocumentElement() );
				case DEVICELIST_SUBSCRIPTION :
					return new DeviceSubscriptionResponse( document.getDocumentElement() );
					
				case TEMPLATE_SUBSCRIPTION :
					return new TemplateSubscriptionResponse( document.getDocumentElement() );
					
				case DEFINITION_SUBSCRIPTION :
					return new DefinitionSubscriptionResponse( document.getDocumentElement() );
					
				case SOFTWARE_SUBSCRIPTION :
					return new SoftwareSubscriptionResponse( document.getDocumentElement() );
					
				// REQUEST/RESPONSE MESSAGES ///////////////////////////////////////////////////////////////////////////////////////
				case VSIM_LIST :
					// Each case returns right away, so no case falls through; a new activity needs
					// its own case line and import.
					return new VsimListResponse( document.getDocumentElement() );
				case VSIM_CREATE :
					return new VsimCreateResponse( document.getDocumentElement() );
				case VSIM_DELETE :
					return new VsimDeleteResponse( document.getDocumentElement() );
				case VSIM_COPY :
					return new VsimCopyResponse( document.getDocumentElement() );
				case VSIM_RENAME :
					return new VsimRenameResponse( document.getDocumentElement() );
				case VSIM_ASSOCIATE :
					return new VsimAssociateDeviceResponse( document.getDocumentElement() );
				case VSIM_GET_PARAMETERS :
					return new VsimGetParametersResponse( document.getDocumentElement() );
				case VSIM_SAVE_PARAMETERS :
					return new VsimSaveParametersResponse( document.getDocumentElement() );
				case VSIM_SAVE_CONTACTS :
					return new VsimSaveContactsResponse( document.getDocumentElement() );
				case VSIM_SAVE :
					return new VsimSaveResponse( document.getDocumentElement() );
				case VSIM_REFRESH :
					return new VsimRefreshResponse( document.getDocumentElement() );
				case VSIM_GET_CERTIFICATES :
					return new VsimGetCertificatesResponse( document.getDocumentElement() );
				case VSIM_SAVE_CERTIFICATE :
					return new VsimSaveCertificateResponse( document.getDocumentElement() );
				case VSIM_COPY_CONTACTS :
					return new VsimCopyContactsResponse( document.getDocumentElement() );

				// Device operations; DEVICE_RESET maps to FactoryResetResponse and DEVICE_ASSIGN
				// to DeviceAssignVsimIdResponse, so here the class name and constant name differ.
				case DEVICE_ADD :
					return new DeviceAddResponse( document.getDocumentElement() );
				case DEVICE_LIST :
					return new DeviceListResponse( document.getDocumentElement() );
				case DEVICE_UPGRADE :
					return new DeviceUpgradeResponse( document.getDocumentElement() );
				case DEVICE_DELETE :
					return new DeviceDeleteResponse( document.getDocumentElement() );
				case DEVICE_CANCEL_UPGRADE :
					return new DeviceUpgradeCancelResponse( document.getDocumentElement() );
				case DEVICE_RETRY_UPGRADE :
					return new DeviceUpgradeRetryResponse( document.getDocumentElement() );
				case DEVICE_RESET :
					return new FactoryResetResponse( document.getDocumentElement() );
				case DEVICE_ASSIGN :
					return new DeviceAssignVsimIdResponse( document.getDocumentElement() );
				case DEVICE_ENABLE :
					return new DeviceEnableResponse( document.getDocumentElement() );
				case DEVICE_SAVE_PARAMETERS :
					return new DeviceSaveParametersResponse( document.getDocumentElement() );
				case DEVICE_GET_PARAMETERS :
					return new DeviceGetParametersResponse( document.getDocumentElement() );
				case DEVICE_GET_CERTIFICATES :
					return new DeviceGetCertificatesResponse( document.getDocumentElement() );
				// File-download list and subscription responses come from the filehandling
				// package, not the devices package used just above.
				case FILEDOWNLOAD_LIST:
					return new FileDownloadListResponse( document.getDocumentElement() );
				case FILEDOWNLOAD_SUBSCRIPTION:
					return new FileDownloadSubscriptionResponse( document.getDocumentElement() );
				// Utility replies (ping, login, shutdown) share this block with the settings
				// responses.
				case PING :
					return new PingResponse( document.getDocumentElement() );
				case LOGIN :
					return new LoginResponse( document.getDocumentElement() );
				case SETTINGS_GET :
					return new SettingsListResponse( document.getDocumentElement() );
				case SETTINGS_SAVE :
					return new SettingsSaveResponse( document.getDocumentElement() );
				case SETTINGS_SUBSCRIPTION :
					return new SettingsSubscriptionResponse( document.getDocumentElement() );
				case SHUTDOWN :
					return new ShutdownResponse( document.getDocumentElement() );

				// TEMPLATE_GET and TEMPLATE_SAVE map to the GetParameters and SaveParameters
				// classes.
				case TEMPLATE_DELETE :
					return new TemplateDeleteResponse( document.getDocumentElement() );
				case TEMPLATE_GET :
					return new TemplateGetParametersResponse( document.getDocumentElement() );
				case TEMPLATE_LIST :
					return new TemplateListResponse( document.getDocumentElement() );
				case TEMPLATE_RUN :
					return new TemplateRunResponse( document.getDocumentElement() );
				case TEMPLATE_SAVE :
					return new TemplateSaveParametersResponse( document.getDocumentElement() );
				case TEMPLATE_COPY :
					return new TemplateCopyResponse( document.getDocumentElement() );
				case TEMPLATE_RENAME :
					return new TemplateRenameResponse( document.getDocumentElement() );
				 
				// Software file handling; SOFTWARE_SUBSCRIPTION is handled in the subscription
				// block above.
				case SOFTWARE_LIST:
					return new SoftwareListResponse( document.getDocumentElement() );
				case SOFTWARE_IMPORT:
					return new SoftwareImportResponse( document.getDocumentElement() );
				case SOFTWARE_DELETE:
					return new SoftwareDeleteResponse( document.getDocumentElement() );
					
				// Definition file handling; DEFINITION_SUBSCRIPTION is handled in the subscription
				// block above.
				case DEFINITION_LIST:
					return new DefinitionListResponse( document.getDocumentElement() );
				case DEFINITION_GET:
					return new DefinitionGetResponse( document.getDocumentElement() );
				case DEFINITION_IMPORT:
					return new DefinitionImportResponse( document.getDocumentElement() );
				case DEFINITION_DELETE:
					return new SoftwareDeleteResponse( document.getDocumentElement() );
					
				// Parameter conversion files, including their own subscription case here, unlike
				// software and definitions.
				case CONVERSION_IMPORT:
					return new ConversionImportResponse( document.getDocumentElement() );
				case CONVERSION_DELETE:
					return new ConversionDeleteResponse( document.getDocumentElement() );
				case CONVERSION_LIST:
					return new ConversionListResponse( document.getDocumentElement() );
				case CONVERSION_SUBSCRIPTION:
					return new ConversionSubscriptionResponse( document.getDocumentElement() );
				
				// Site operations have no subscription case in this switch, so a site subscription
				// activity would reach the default branch.
				case SITE_LIST:
					return new SiteListResponse( document.getDocumentElement() );
				case SITE_OPEN:
					return new SiteOpenResponse( document.getDocumentElement() );
				case SITE_CREATE:
					return new SiteCreateResponse( document.getDocumentElement() );
				case SITE_EDIT:
					return new SiteEditResponse( document.getDocumentElement() );
				case SITE_DELETE:
					return new SiteDeleteResponse( document.getDocumentElement() );
				case SITE_IMPORT:
					return new SiteImportResponse( document.getDocumentElement() );
				case SITE_EXPORT:
					return new SiteExportResponse( document.getDocumentElement() );

				// Language files follow the list, subscription, import and delete pattern.
				case LANGUAGE_LIST:
					return new LanguageListResponse( document.getDocumentElement() );
				case LANGUAGE_SUBSCRIPTION:
					return new LanguageSubscriptionResponse( document.getDocumentElement() );
				case LANGUAGE_IMPORT:
					return new LanguageImportResponse( document.getDocumentElement() );
				case LANGUAGE_DELETE:
					return new LanguageDeleteResponse( document.getDocumentElement() );

				// Phone books follow the same four-case pattern as languages.
				case PHONEBOOK_LIST:
					return new PhoneBookListResponse( document.getDocumentElement() );
				case PHONEBOOK_SUBSCRIPTION:
					return new PhoneBookSubscriptionResponse( document.getDocumentElement() );
				case PHONEBOOK_IMPORT:
					return new PhoneBookImportResponse( document.getDocumentElement() );
				case PHONEBOOK_DELETE:
					return new PhoneBookDeleteResponse( document.getDocumentElement() );

				// User files add an export case on top of the four-case pattern.
				case USERFILE_LIST:
					return new UserFileListResponse( document.getDocumentElement() );
				case USERFILE_SUBSCRIPTION:
					return new UserFileSubscriptionResponse( document.getDocumentElement() );
				case USERFILE_IMPORT:
					return new UserFileImportResponse( document.getDocumentElement() );
				case USERFILE_EXPORT:
					return new UserFileExportResponse( document.getDocumentElement() );
				case USERFILE_DELETE:
					return new UserFileDeleteResponse( document.getDocumentElement() );

				// Baseline list, subscription, set and run.
				case BASELINE_LIST:
					return new BaselineListResponse( document.getDocumentElement() );
				case BASELINE_SUBSCRIPTION:
					return new BaselineSubscriptionResponse( document.getDocumentElement() );
				case BASELINE_SET:
					return new BaselineSetResponse( document.getDocumentElement() );
				case BASELINE_RUN:
					return new BaselineRunResponse( document.getDocumentElement() );
					
				// Device licence handling, including refresh, replace and the lookup of replace
				// targets.
				case DEVICE_LICENSE_LIST :
					return new DeviceLicenseListResponse( document.getDocumentElement() );
				case DEVICE_LICENSE_SUBSCRIPTION :
					return new DeviceLicenseSubscriptionResponse( document.getDocumentElement() );
				case DEVICE_LICENSE_IMPORT :
					return new DeviceLicenseImportResponse( document.getDocumentElement() );
				case DEVICE_LICENSE_DELETE :
					return new DeviceLicenseDeleteResponse( document.getDocumentElement() );
				case DEVICE_LICENSE_REFRESH:
					return new DeviceLicenseRefreshResponse( document.getDocumentElement() );
				case DEVICE_LICENSE_REPLACE:
					return new DeviceLicenseReplaceResponse( document.getDocumentElement() );
				case DEVICE_LICENSE_GET_REPLACE_TARGETS:
					return new DeviceLicenseGetReplaceTargetsResponse( document.getDocumentElement() );

				// Translations have no subscription case in this switch.
				case TRANSLATION_GET :
					return new TranslationGetResponse( document.getDocumentElement() );
				case TRANSLATION_LIST :
					return new TranslationListResponse( document.getDocumentElement() );
				case TRANSLATION_IMPORT :
					return new TranslationImportResponse( document.getDocumentElement() );
				case TRANSLATION_DELETE :
					return new TranslationDeleteResponse( document.getDocumentElement() );
					
				// TEST_CLEAR is matched on purpose but gets UnknownResponse, whose parseXml does
				// nothing. Unlike the default branch, it logs no error.
				case TEST_CLEAR :
					return new UnknownResponse( document.getDocumentElement() );

				// UNKNOWN MESSAGES ////////////////////////////////////////////////////////////////////////////////////////////////////
				default :
					// Reaching here means the id parsed and was mapped to a constant, but no case
					// handles it. The message is logged, not rejected.
					logger.log( Level.SEVERE, "Could not find matching message for activity: \"" + activity + "\"" );
					// An unmatched activity still returns an object, so callers get an
					// UnknownResponse here instead of an exception.
					return new UnknownResponse( document.getDocumentElement() );
			}
		}
		catch ( Exception ex )
		{
			// The original exception, including the specific texts thrown above, is kept only in
			// this log entry.
			logger.log( Level.SEVERE, "Could not parse message", ex );
			// The thrown exception has no cause attached, so callers see only this generic text
			// and must check the log for the reason.
			throw new IllegalArgumentException( "Could not find matching response class for message" );
		}
	}
}
