/*
 * Turns raw XML response messages into typed response objects. create() makes sure the text starts
 * with the protocol XML header and parses it with one static DocumentBuilder that every instance
 * shares. It then reads the single activityid element, maps the number through ActivityConstants,
 * and passes the document's root element to the response class for that activity. The builder is
 * built once in the static initializer, with DOCTYPE declarations disallowed. Parsing is
 * serialized on that builder, because a DocumentBuilder is not safe for concurrent use. Any
 * exception along the way is logged and reaches the caller as one IllegalArgumentException that
 * quotes the original message.
 */
package com.ralvenex.pdmgui.remote;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.constants.CommunicationConstants;
import com.ralvenex.pdmgui.remote.apps.AppDeleteResponse;
import com.ralvenex.pdmgui.remote.apps.AppDeviceDeleteResponse;
import com.ralvenex.pdmgui.remote.apps.AppImportResponse;
import com.ralvenex.pdmgui.remote.apps.AppListResponse;
import com.ralvenex.pdmgui.remote.apps.AppSubscriptionResponse;
import com.ralvenex.pdmgui.remote.apps.AppVersionListResponse;
import com.ralvenex.pdmgui.remote.baselines.BaselineCancelResponse;
import com.ralvenex.pdmgui.remote.baselines.BaselineGetCertificatesResponse;
import com.ralvenex.pdmgui.remote.baselines.BaselineListResponse;
import com.ralvenex.pdmgui.remote.baselines.BaselineRunResponse;
import com.ralvenex.pdmgui.remote.baselines.BaselineSaveCertificateResponse;
import com.ralvenex.pdmgui.remote.baselines.BaselineSetResponse;
import com.ralvenex.pdmgui.remote.baselines.BaselineSubscriptionResponse;
import com.ralvenex.pdmgui.remote.devices.DeviceAddResponse;
import com.ralvenex.pdmgui.remote.devices.DeviceAssignVsimIdResponse;
import com.ralvenex.pdmgui.remote.devices.DeviceDeleteCertificateResponse;
import com.ralvenex.pdmgui.remote.devices.DeviceDeleteResponse;
import com.ralvenex.pdmgui.remote.devices.DeviceEnableResponse;
import com.ralvenex.pdmgui.remote.devices.DeviceGetCertificatesResponse;
import com.ralvenex.pdmgui.remote.devices.DeviceGetCertificatesResponseV2;
import com.ralvenex.pdmgui.remote.devices.DeviceGetParametersResponse;
import com.ralvenex.pdmgui.remote.devices.DeviceListResponse;
import com.ralvenex.pdmgui.remote.devices.DeviceLockCancelResponse;
import com.ralvenex.pdmgui.remote.devices.DeviceLockResponse;
import com.ralvenex.pdmgui.remote.devices.DeviceRebootCancelResponse;
import com.ralvenex.pdmgui.remote.devices.DeviceRebootResponse;
import com.ralvenex.pdmgui.remote.devices.DeviceSaveCertificateResponse;
import com.ralvenex.pdmgui.remote.devices.DeviceSaveParametersResponse;
import com.ralvenex.pdmgui.remote.devices.DeviceScheduleListResponse;
import com.ralvenex.pdmgui.remote.devices.DeviceScheduleSubscriptionResponse;
import com.ralvenex.pdmgui.remote.devices.DeviceSetDescriptionResponse;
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
import com.ralvenex.pdmgui.remote.filehandling.definitions.DefinitionMinimumGetResponse;
import com.ralvenex.pdmgui.remote.filehandling.definitions.DefinitionSubscriptionResponse;
import com.ralvenex.pdmgui.remote.filehandling.generic.GenericFileDeleteResponse;
import com.ralvenex.pdmgui.remote.filehandling.generic.GenericFileImportResponse;
import com.ralvenex.pdmgui.remote.filehandling.generic.GenericFileListResponse;
import com.ralvenex.pdmgui.remote.filehandling.generic.GenericFileSubscriptionResponse;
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
import com.ralvenex.pdmgui.remote.logs.LogClearAllResponse;
import com.ralvenex.pdmgui.remote.logs.LogClearResponse;
import com.ralvenex.pdmgui.remote.logs.LogGetAllResponse;
import com.ralvenex.pdmgui.remote.logs.LogListErrorsResponse;
import com.ralvenex.pdmgui.remote.logs.LogSubscriptionResponse;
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
import com.ralvenex.pdmgui.remote.vsims.VsimGetContactsResponse;
import com.ralvenex.pdmgui.remote.vsims.VsimGetParametersResponse;
import com.ralvenex.pdmgui.remote.vsims.VsimListResponse;
import com.ralvenex.pdmgui.remote.vsims.VsimLockResponse;
import com.ralvenex.pdmgui.remote.vsims.VsimParameterSubscriptionResponse;
import com.ralvenex.pdmgui.remote.vsims.VsimRefreshResponse;
import com.ralvenex.pdmgui.remote.vsims.VsimRenameResponse;
import com.ralvenex.pdmgui.remote.vsims.VsimSaveCertificateResponse;
import com.ralvenex.pdmgui.remote.vsims.VsimSaveContactsResponse;
import com.ralvenex.pdmgui.remote.vsims.VsimSaveParametersResponse;
import com.ralvenex.pdmgui.remote.vsims.VsimSaveResponse;
import com.ralvenex.pdmgui.remote.vsims.VsimSetDescriptionResponse;
import com.ralvenex.pdmgui.remote.vsims.VsimSubscriptionResponse;
import com.ralvenex.pdmgui.remote.vsims.VsimUnlockResponse;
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
 * Activities that reach the default branch, and the three TEST activities, still produce an
 * UnknownResponse rather than an exception. Only a parse failure, a missing or repeated activity
 * id, or an exception thrown along the way leads to an exception.
 */
public class ResponseFactory {

	/**
	 * Logger
	 */
	private static Logger logger = Logger.getLogger(ResponseFactory.class
			.getName());

	/**
	 * Created once when the class loads. The feature set on it in the static block applies to
	 * every builder it creates after that, which here is just the one below.
	 */
	private static DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

	/**
	 * The only parser create() uses. It stays null if builder creation fails in the static block.
	 * In that case every create() call fails at its synchronized statement with a
	 * NullPointerException, which the catch there turns into the usual IllegalArgumentException.
	 */
	private static DocumentBuilder docBuilder;
	
	static {
		// The feature is set before newDocumentBuilder() is called, because a builder takes its
		// configuration from the factory when it is created. A parser implementation that does not
		// know this feature name throws ParserConfigurationException, and loading then continues
		// with DOCTYPEs allowed and only a warning in the log.
		try {
			// reject DTDs so incoming messages cannot resolve external entities
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			logger.warning("Unable to disable doctype declarations");
		}
		// This is a separate try from the feature call, so a parser that rejects the feature still
		// yields a usable builder.
		try {
			docBuilder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			logger.severe("Unable to create document builder");
		}
	}

	/**
	 * Instances hold no state of their own. The parser and the logger are static, so creating
	 * several factories still parses through one builder and one lock.
	 */
	public ResponseFactory() {
	}

	/**
	 * Parses given message and creates corresponding AbstractResponse.
	 * 
	 * @param messageParm
	 *            Message to be handled.
	 * 
	 * @return An object of one of the AbstractResponse types.
	 */
	public AbstractResponse create(String messageParm) throws IllegalArgumentException {
		// Everything runs inside this try, including the method's own IllegalArgumentException
		// throws below. The catch at the end catches those like any other exception, so their
		// specific texts reach only the log. Callers always see the final "Could not find matching
		// response class" message.
		try {
			// Only this working copy may get the header prepended. messageParm stays unchanged, so
			// the log and the error text show exactly what arrived.
			String message = messageParm;
			String xmlHeader = CommunicationConstants.XML_HEADER;
			// The length test comes first so that the substring(0, length) call below cannot throw
			// StringIndexOutOfBoundsException. A null message fails here with a
			// NullPointerException, which ends in the same final IllegalArgumentException. A
			// message shorter than the header is rejected outright, even though a longer message
			// that merely lacks the header is accepted after prefixing.
			if (message.length() < xmlHeader.length()) {
				throw new IllegalArgumentException("Message is missing header: " + message + "");

			} else if (!(message.substring(0, xmlHeader
					.length()).equals(xmlHeader))) {
				// A message at least as long as the header whose start is not exactly the header
				// text (compared case-sensitively) gets the header prepended, so the parser always
				// sees the declaration first. A message that already starts with it is passed
				// through unchanged, so the header is not doubled.
				message = xmlHeader.concat(message);
			}

			Document doc;
			// A DocumentBuilder is not thread-safe, so parse calls from concurrent create() calls
			// are serialized on the one shared builder. Only the encoding and the parse happen
			// inside the lock. The resulting Document belongs to this call alone, so the lookup
			// and the switch below run unlocked.
			synchronized(docBuilder) {
				// The string is encoded with the protocol's character encoding, and the parser
				// decodes those bytes again. Malformed XML, or a DOCTYPE when the feature above
				// was accepted, makes parse throw, and that failure ends in the catch.
				ByteArrayInputStream in = new ByteArrayInputStream(
						message.getBytes(CommunicationConstants.CHARACTER_ENCODING));
				doc = docBuilder.parse(in);
			}

			// getElementsByTagName searches the whole tree at any depth, not only the root's
			// direct children. An activityid element nested anywhere in the message therefore
			// counts toward the total.
			NodeList aidElements = doc
					.getElementsByTagName("activityid");
			// Exactly one match is required. Zero means the message names no activity, and two or
			// more leave the choice ambiguous. Either case throws here, and the catch then
			// replaces that exception with the generic one.
			if (aidElements.getLength() != 1) {
				throw new IllegalArgumentException(
						"Could not find activity id for response message: "
								+ messageParm);
			}

			// Text that is not a decimal integer, for example "abc" or a number beyond the int
			// range such as 3000000000, makes parseInt throw NumberFormatException. That also ends
			// in the catch.
			int aid = Integer
					.parseInt(DomUtils.getNodeValue(aidElements.item(0)));
			// If this lookup yields null for an id, the switch below throws a
			// NullPointerException, as switching on a null enum reference does. That case lands in
			// the catch, not in the default branch.
			ActivityConstants activity = ActivityConstants.get(aid);
			AbstractResponse ret;
			// Each case passes the document's root element, not the activityid node, so each
			// response class reads its data from the complete message. A constructor that throws
			// is handled by the same catch as a parse error.
			switch (activity) {
			// A switch on an enum picks its case by constant, so the order of the cases has no
			// effect. A new activity can be added anywhere before default, but a constant without
			// a case falls into default silently.
			case VSIM_SUBSCRIPTION:
				ret = new VsimSubscriptionResponse(doc.getDocumentElement());
				break;
			case DEVICELIST_SUBSCRIPTION:
				ret = new DeviceSubscriptionResponse(doc.getDocumentElement());
				break;
			case TEMPLATE_SUBSCRIPTION:
				ret = new TemplateSubscriptionResponse(doc.getDocumentElement());
				break;
			case DEFINITION_SUBSCRIPTION:
				ret = new DefinitionSubscriptionResponse(doc.getDocumentElement());
				break;
			case SOFTWARE_SUBSCRIPTION:
				ret = new SoftwareSubscriptionResponse(doc.getDocumentElement());
				break;
			case PARAMETERS_SUBSCRIPTION:
				ret = new VsimParameterSubscriptionResponse(doc.getDocumentElement());
				break;
			case VSIM_LIST:
				ret = new VsimListResponse(doc.getDocumentElement());
				break;
			case VSIM_CREATE:
				ret = new VsimCreateResponse(doc.getDocumentElement());
				break;
			case VSIM_DELETE:
				ret = new VsimDeleteResponse(doc.getDocumentElement());
				break;
			case VSIM_COPY:
				ret = new VsimCopyResponse(doc.getDocumentElement());
				break;
			case VSIM_RENAME:
				ret = new VsimRenameResponse(doc.getDocumentElement());
				break;
			case VSIM_ASSOCIATE:
				ret = new VsimAssociateDeviceResponse(doc.getDocumentElement());
				break;
			case VSIM_GET_PARAMETERS:
				ret = new VsimGetParametersResponse(doc.getDocumentElement());
				break;
			case VSIM_SAVE_PARAMETERS:
				ret = new VsimSaveParametersResponse(doc.getDocumentElement());
				break;
			case VSIM_SAVE_CONTACTS:
				ret = new VsimSaveContactsResponse(doc.getDocumentElement());
				break;
			case VSIM_SAVE:
				ret = new VsimSaveResponse(doc.getDocumentElement());
				break;
			case VSIM_REFRESH:
				ret = new VsimRefreshResponse(doc.getDocumentElement());
				break;
			case VSIM_GET_CERTIFICATES:
				ret = new VsimGetCertificatesResponse(doc.getDocumentElement());
				break;
			case VSIM_SAVE_CERTIFICATE:
				ret = new VsimSaveCertificateResponse(doc.getDocumentElement());
				break;
			case VSIM_COPY_CONTACTS:
				ret = new VsimCopyContactsResponse(doc.getDocumentElement());
				break;
			case VSIM_GET_CONTACTS:
				ret = new VsimGetContactsResponse(doc.getDocumentElement());
				break;
			case VSIM_LOCK:
				ret = new VsimLockResponse(doc.getDocumentElement());
				break;
			case VSIM_UNLOCK:
				ret = new VsimUnlockResponse(doc.getDocumentElement());
				break;
			case VSIM_DESCRIPTION:
				ret = new VsimSetDescriptionResponse(doc.getDocumentElement());
				break;
			case DEVICE_ADD:
				ret = new DeviceAddResponse(doc.getDocumentElement());
				break;
			case DEVICE_LIST:
				ret = new DeviceListResponse(doc.getDocumentElement());
				break;
			case DEVICE_UPGRADE:
				ret = new DeviceUpgradeResponse(doc.getDocumentElement());
				break;
			case DEVICE_DELETE:
				ret = new DeviceDeleteResponse(doc.getDocumentElement());
				break;
			case DEVICE_CANCEL_UPGRADE:
				ret = new DeviceUpgradeCancelResponse(doc.getDocumentElement());
				break;
			case DEVICE_RETRY_UPGRADE:
				ret = new DeviceUpgradeRetryResponse(doc.getDocumentElement());
				break;
			case DEVICE_RESET:
				ret = new FactoryResetResponse(doc.getDocumentElement());
				break;
			// CompatibleTypesResponse needs no import because it resolves from this class's own
			// package, as UnknownResponse does.
			case DEVICE_COMPATIBLE_TYPE:
				ret = new CompatibleTypesResponse(doc.getDocumentElement());
				break;
			case DEVICE_ASSIGN:
				ret = new DeviceAssignVsimIdResponse(doc.getDocumentElement());
				break;
			case DEVICE_DESCRIPTION:
				ret = new DeviceSetDescriptionResponse(doc.getDocumentElement());
				break;
			case DEVICE_ENABLE:
				ret = new DeviceEnableResponse(doc.getDocumentElement());
				break;
			case DEVICE_SAVE_PARAMETERS:
				ret = new DeviceSaveParametersResponse(doc.getDocumentElement());
				break;
			case DEVICE_GET_PARAMETERS:
				ret = new DeviceGetParametersResponse(doc.getDocumentElement());
				break;
			case DEVICE_GET_CERTIFICATES:
				ret = new DeviceGetCertificatesResponse(doc.getDocumentElement());
				break;
			// The plain and the V2 certificate activities are separate ids with separate classes.
			// The activity id alone decides which class parses the message, not anything in the
			// body.
			case DEVICE_GET_CERTIFICATES_V2:
				ret = new DeviceGetCertificatesResponseV2(doc.getDocumentElement());
				break;
			case DEVICE_SAVE_CERTIFICATE:
				ret = new DeviceSaveCertificateResponse(doc.getDocumentElement());
				break;
			case DEVICE_DELETE_CERTIFICATE:
				ret = new DeviceDeleteCertificateResponse(doc.getDocumentElement());
				break;
			case FILEDOWNLOAD_LIST:
				ret = new FileDownloadListResponse(doc.getDocumentElement());
				break;
			case FILEDOWNLOAD_SUBSCRIPTION:
				ret = new FileDownloadSubscriptionResponse(doc.getDocumentElement());
				break;
			case PING:
				ret = new PingResponse(doc.getDocumentElement());
				break;
			case LOGIN:
				ret = new LoginResponse(doc.getDocumentElement());
				break;
			case SETTINGS_GET:
				ret = new SettingsListResponse(doc.getDocumentElement());
				break;
			case SETTINGS_SAVE:
				ret = new SettingsSaveResponse(doc.getDocumentElement());
				break;
			case SETTINGS_SUBSCRIPTION:
				ret = new SettingsSubscriptionResponse(doc.getDocumentElement());
				break;
			case SHUTDOWN:
				ret = new ShutdownResponse(doc.getDocumentElement());
				break;
			case TEMPLATE_DELETE:
				ret = new TemplateDeleteResponse(doc.getDocumentElement());
				break;
			case TEMPLATE_GET:
				ret = new TemplateGetParametersResponse(doc.getDocumentElement());
				break;
			case TEMPLATE_LIST:
				ret = new TemplateListResponse(doc.getDocumentElement());
				break;
			case TEMPLATE_RUN:
				ret = new TemplateRunResponse(doc.getDocumentElement());
				break;
			case TEMPLATE_SAVE:
				ret = new TemplateSaveParametersResponse(doc.getDocumentElement());
				break;
			case TEMPLATE_COPY:
				ret = new TemplateCopyResponse(doc.getDocumentElement());
				break;
			case TEMPLATE_RENAME:
				ret = new TemplateRenameResponse(doc.getDocumentElement());
				break;
			case SOFTWARE_LIST:
				ret = new SoftwareListResponse(doc.getDocumentElement());
				break;
			case SOFTWARE_IMPORT:
				ret = new SoftwareImportResponse(doc.getDocumentElement());
				break;
			case SOFTWARE_DELETE:
				ret = new SoftwareDeleteResponse(doc.getDocumentElement());
				break;
			case DEFINITION_LIST:
				ret = new DefinitionListResponse(doc.getDocumentElement());
				break;
			case DEFINITION_GET:
				ret = new DefinitionGetResponse(doc.getDocumentElement());
				break;
			case DEFINITION_IMPORT:
				ret = new DefinitionImportResponse(doc.getDocumentElement());
				break;
			case DEFINITION_DELETE:
				ret = new SoftwareDeleteResponse(doc.getDocumentElement());
				break;
			case DEFINITION_MINIMUM_GET:
				ret = new DefinitionMinimumGetResponse(doc.getDocumentElement());
				break;
			case CONVERSION_IMPORT:
				ret = new ConversionImportResponse(doc.getDocumentElement());
				break;
			case CONVERSION_DELETE:
				ret = new ConversionDeleteResponse(doc.getDocumentElement());
				break;
			case CONVERSION_LIST:
				ret = new ConversionListResponse(doc.getDocumentElement());
				break;
			case CONVERSION_SUBSCRIPTION:
				ret = new ConversionSubscriptionResponse(doc.getDocumentElement());
				break;
			case SITE_LIST:
				ret = new SiteListResponse(doc.getDocumentElement());
				break;
			case SITE_OPEN:
				ret = new SiteOpenResponse(doc.getDocumentElement());
				break;
			case SITE_CREATE:
				ret = new SiteCreateResponse(doc.getDocumentElement());
				break;
			case SITE_EDIT:
				ret = new SiteEditResponse(doc.getDocumentElement());
				break;
			case SITE_DELETE:
				ret = new SiteDeleteResponse(doc.getDocumentElement());
				break;
			case SITE_IMPORT:
				ret = new SiteImportResponse(doc.getDocumentElement());
				break;
			case SITE_EXPORT:
				ret = new SiteExportResponse(doc.getDocumentElement());
				break;
			case LANGUAGE_LIST:
				ret = new LanguageListResponse(doc.getDocumentElement());
				break;
			case LANGUAGE_SUBSCRIPTION:
				ret = new LanguageSubscriptionResponse(doc.getDocumentElement());
				break;
			case LANGUAGE_IMPORT:
				ret = new LanguageImportResponse(doc.getDocumentElement());
				break;
			case LANGUAGE_DELETE:
				ret = new LanguageDeleteResponse(doc.getDocumentElement());
				break;
			case PHONEBOOK_LIST:
				ret = new PhoneBookListResponse(doc.getDocumentElement());
				break;
			case PHONEBOOK_SUBSCRIPTION:
				ret = new PhoneBookSubscriptionResponse(doc.getDocumentElement());
				break;
			case PHONEBOOK_IMPORT:
				ret = new PhoneBookImportResponse(doc.getDocumentElement());
				break;
			case PHONEBOOK_DELETE:
				ret = new PhoneBookDeleteResponse(doc.getDocumentElement());
				break;
			case USERFILE_LIST:
				ret = new UserFileListResponse(doc.getDocumentElement());
				break;
			case USERFILE_SUBSCRIPTION:
				ret = new UserFileSubscriptionResponse(doc.getDocumentElement());
				break;
			case USERFILE_IMPORT:
				ret = new UserFileImportResponse(doc.getDocumentElement());
				break;
			case USERFILE_EXPORT:
				ret = new UserFileExportResponse(doc.getDocumentElement());
				break;
			case USERFILE_DELETE:
				ret = new UserFileDeleteResponse(doc.getDocumentElement());
				break;
			case BASELINE_LIST:
				ret = new BaselineListResponse(doc.getDocumentElement());
				break;
			case BASELINE_SUBSCRIPTION:
				ret = new BaselineSubscriptionResponse(doc.getDocumentElement());
				break;
			case BASELINE_SAVE_CERTIFICATE:
				ret = new BaselineSaveCertificateResponse(doc.getDocumentElement());
				break;
			case BASELINE_SET:
				ret = new BaselineSetResponse(doc.getDocumentElement());
				break;
			case BASELINE_RUN:
				ret = new BaselineRunResponse(doc.getDocumentElement());
				break;
			case BASELINE_GET_CERTIFICATES:
				ret = new BaselineGetCertificatesResponse(doc.getDocumentElement());
				break;
			case BASELINE_CANCEL:
				ret = new BaselineCancelResponse(doc.getDocumentElement());
				break;
			case DEVICE_LICENSE_LIST:
				ret = new DeviceLicenseListResponse(doc.getDocumentElement());
				break;
			case DEVICE_LICENSE_SUBSCRIPTION:
				ret = new DeviceLicenseSubscriptionResponse(doc.getDocumentElement());
				break;
			case DEVICE_LICENSE_IMPORT:
				ret = new DeviceLicenseImportResponse(doc.getDocumentElement());
				break;
			case DEVICE_LICENSE_DELETE:
				ret = new DeviceLicenseDeleteResponse(doc.getDocumentElement());
				break;
			case DEVICE_LICENSE_REFRESH:
				ret = new DeviceLicenseRefreshResponse(doc.getDocumentElement());
				break;
			case DEVICE_LICENSE_REPLACE:
				ret = new DeviceLicenseReplaceResponse(doc.getDocumentElement());
				break;
			case DEVICE_LICENSE_GET_REPLACE_TARGETS:
				ret = new DeviceLicenseGetReplaceTargetsResponse(doc.getDocumentElement());
				break;
			case TRANSLATION_GET:
				ret = new TranslationGetResponse(doc.getDocumentElement());
				break;
			case TRANSLATION_LIST:
				ret = new TranslationListResponse(doc.getDocumentElement());
				break;
			case TRANSLATION_IMPORT:
				ret = new TranslationImportResponse(doc.getDocumentElement());
				break;
			case TRANSLATION_DELETE:
				ret = new TranslationDeleteResponse(doc.getDocumentElement());
				break;
			case GENERIC_FILE_IMPORT:
				ret = new GenericFileImportResponse(doc.getDocumentElement());
				break;
			case GENERIC_FILE_SUBSCRIPTION:
				ret = new GenericFileSubscriptionResponse(doc.getDocumentElement());
				break;
			case GENERIC_FILE_LIST:
				ret = new GenericFileListResponse(doc.getDocumentElement());
				break;
			case GENERIC_FILE_DELETE:
				ret = new GenericFileDeleteResponse(doc.getDocumentElement());
				break;
			case DEVICE_REBOOT:
				ret = new DeviceRebootResponse(doc.getDocumentElement());
				break;
			case DEVICE_REBOOT_CANCEL:
				ret = new DeviceRebootCancelResponse(doc.getDocumentElement());
				break;
			case DEVICE_SCHEDULE_LIST:
				ret = new DeviceScheduleListResponse(doc.getDocumentElement());
				break;
			case DEVICE_SCHEDULE_SUBSCRIPTION:
				ret = new DeviceScheduleSubscriptionResponse(doc.getDocumentElement());
				break;
			case DEVICE_LOCK:
				ret = new DeviceLockResponse(doc.getDocumentElement());
				break;
			case DEVICE_LOCK_CANCEL:
				ret = new DeviceLockCancelResponse(doc.getDocumentElement());
				break;
			case APP_LIST:
				ret = new AppListResponse(doc.getDocumentElement());
				break;
			case APP_SUBSCRIPTION:
				ret = new AppSubscriptionResponse(doc.getDocumentElement());
				break;
			case APP_IMPORT:
				ret = new AppImportResponse(doc.getDocumentElement());
				break;
			case APP_DELETE:
				ret = new AppDeleteResponse(doc.getDocumentElement());
				break;
			case APP_VERSION_LIST:
				ret = new AppVersionListResponse(doc.getDocumentElement());
				break;
			case APP_DEVICE_DELETE:
				ret = new AppDeviceDeleteResponse(doc.getDocumentElement());
				break;
			case LOG_LIST_ERRORS:
				ret = new LogListErrorsResponse(doc.getDocumentElement());
				break;
			// This and LOG_SUBSCRIPTION_STATUS_INFO below both produce LogSubscriptionResponse.
			// Code that must tell the two apart cannot rely on the returned type.
			case LOG_SUBSCRIPTION_ERRORS:
				ret = new LogSubscriptionResponse(doc.getDocumentElement());
				break;
			case LOG_GET_ALL:
				ret = new LogGetAllResponse(doc.getDocumentElement());
				break;
			case LOG_CLEAR:
				ret = new LogClearResponse(doc.getDocumentElement());
				break;
			case LOG_CLEAR_ALL:
				ret = new LogClearAllResponse(doc.getDocumentElement());
				break;
			case LOG_SUBSCRIPTION_STATUS_INFO:
				ret = new LogSubscriptionResponse(doc.getDocumentElement());
				break;
			// The three TEST activities get the generic UnknownResponse without the SEVERE log
			// entry that the default branch writes.
			case TEST_CLEAR:
				// use default handler
				ret = new UnknownResponse(doc.getDocumentElement());
				break;
			case TEST_DB: 
				// use default handler
				ret = new UnknownResponse(doc.getDocumentElement());
				break;
			case TEST_FILE:
				// use default handler
				ret = new UnknownResponse(doc.getDocumentElement());
				break;
			// Reached by any ActivityConstants value not listed above. Such a message is still
			// returned as an UnknownResponse rather than rejected, so callers must handle that
			// type. The log line names the enum constant, not the numeric id read from the
			// message.
			default:
				logger.log(Level.SEVERE, "Could not find matching message for activity: \"" + activity + "\"");
				ret = new UnknownResponse(doc.getDocumentElement());
				break;
			}

			// This is the only normal exit. ret is always assigned here, because every case, and
			// the default, sets it before its break.
			return ret;
			
		} catch (Exception e) {
			// Logs the original, unprefixed message together with the exception and its stack
			// trace. The thrown exception below carries no cause, so the log is the only place the
			// real reason is recorded.
			logger.log(Level.SEVERE, "Could not parse message: " + messageParm, e);
		}
		
		// Reached only from the catch, since the try either returns or throws. The same text is
		// used whatever went wrong, from a null message to a failing response constructor.
		throw new IllegalArgumentException(
				"Could not find matching response class for message: " + messageParm + "");
	}	
}
