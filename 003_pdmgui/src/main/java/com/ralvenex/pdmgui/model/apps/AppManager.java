/*
 * Keeps a local map of the server's apps, keyed by package name and version, and imports APK and
 * APKG files to the server. refresh sends a subscription request. Its reply triggers a full list
 * request, whose reply clears and refills the map and fires one general change event. After that,
 * pushed subscription messages go to AppListener, which adds, updates or removes entries and fires
 * one event per app. Every request goes through the MessageBox as a ServerJob, and the Transaction
 * returned to callers gets its status later, from that job's callbacks. All map access locks on
 * the map itself.
 */
package com.ralvenex.pdmgui.model.apps;

import com.ralvenex.gui.PdmServerObjectManager;
import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.constants.StatusConstants;
import com.ralvenex.pdmgui.model.Change;
import com.ralvenex.pdmgui.model.PdmServerFileImporter;
import com.ralvenex.pdmgui.model.PdmSynchronousFileImporter;
import com.ralvenex.pdmgui.model.ServerJob;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.devices.Device;
import com.ralvenex.pdmgui.model.devices.DeviceManager;
import com.ralvenex.pdmgui.model.devices.DownloadType;
import com.ralvenex.pdmgui.model.loginhandling.LoginManager;
import com.ralvenex.pdmgui.remote.AbstractResponse;
import com.ralvenex.pdmgui.remote.FileData;
import com.ralvenex.pdmgui.remote.MessageBox;
import com.ralvenex.pdmgui.remote.MessageListener;
import com.ralvenex.pdmgui.remote.SubscriptionRequest;
import com.ralvenex.pdmgui.remote.apps.AppDeleteRequest;
import com.ralvenex.pdmgui.remote.apps.AppDeviceDeleteRequest;
import com.ralvenex.pdmgui.remote.apps.AppImportRequest;
import com.ralvenex.pdmgui.remote.apps.AppListRequest;
import com.ralvenex.pdmgui.remote.apps.AppListResponse;
import com.ralvenex.pdmgui.remote.apps.AppSubscriptionResponse;
import com.ralvenex.pdmgui.remote.apps.AppVersionListRequest;
import com.ralvenex.pdmgui.remote.apps.AppVersionListResponse;
import com.ralvenex.util.DomUtils;
import com.ralvenex.util.Tools;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.dongliu.apk.parser.ApkFile;
import net.dongliu.apk.parser.bean.Icon;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Manages the server objects related to "Apps"
 *
 */
public final class AppManager extends PdmServerObjectManager<App> implements
		PdmServerFileImporter
{
	private static final Logger logger = Logger.getLogger(AppManager.class
			.getName());

	/**
	 * Matched as a plain, case-sensitive suffix with no dot: "app.apk" matches, "bundle.apkg" does
	 * not because it ends in "g", and "APP.APK" reaches the unsupported-type branch of importApp.
	 */
	public static final String APP_EXTENSION = "apk";
	public static final String APP_PACKAGE_EXTENSION = "apkg";
	/**
	 * Name of the zip entry that importApp must find inside an APKG file; without it the import
	 * fails with an ERROR status.
	 */
	public static final String APKG_MANIFEST = "apkpackageinfo.inf";
	public static final String APP_TYPE = "application";

	/**
	 * Keyed by the App's toString form, the same form used by getItem, updateApps and removeApps;
	 * each read and write in this class synchronizes on this map.
	 */
	private final Map<String, App> apps;
	/**
	 * In this class only installApp uses it, to push app files to devices.
	 */
	private DeviceManager deviceManager;
	private final MessageBox messageBox;

	public AppManager(final MessageBox messageBox,
			final LoginManager loginManager, DeviceManager deviceManager)
	{
		super(messageBox, loginManager);

		this.messageBox = messageBox;
		this.deviceManager = deviceManager;
		apps = new HashMap<String, App>();

		// Registered once at construction, so pushed app changes reach AppListener whenever the
		// server sends them, independent of refresh.
		messageBox.addActivitySubscriber(ActivityConstants.APP_SUBSCRIPTION,
				new AppListener());
	}

	@Override
	public App[] getItems()
	{
		synchronized (apps)
		{
			// Returns a new array built under the lock, so later map changes don't alter it,
			// though the App objects in it are shared.
			return apps.values().toArray(new App[apps.size()]);
		}
	}

	public App getItem(final String packageName, final String version)
	{
		synchronized (apps)
		{
			// Lookups only hit entries stored under the same string that the stored App's toString
			// gives.
			final String key = App.toString(packageName, version);
			return apps.get(key);
		}
	}

	@Override
	public void refresh()
	{
		// Returns at once; the list itself arrives later through the subscription reply and the
		// list request it triggers.
		subscribeForApps();
	}

	@Override
	public void clear()
	{
		synchronized (apps)
		{
			apps.clear();
		}

		// The event fires after the lock is released, so listeners that call getItems don't run
		// while the lock is held.
		fireModelObjectChanged();
	}

	/**
	 * Update or add the entry into apps list with the given value
	 * 
	 * @param newApps
	 *            The app list
	 */
	private void updateApps(final List<App> newApps)
	{
		synchronized (apps)
		{
			// An existing entry with the same key is replaced by the new object, not merged.
			for (App newApp : newApps)
			{
				String key = newApp.toString();
				apps.put(key, newApp);
			}
		}
	}

	/**
	 * Updates the apps icon with the icon data received in the additional
	 * processing
	 * 
	 * @param packageName
	 *            the package name of the app
	 * @param version
	 *            the version of the app
	 * @param iconData
	 *            the icon data to add to the app
	 */
	private void updateAppIcon(String packageName, String version, byte[] iconData)
	{
		synchronized (apps)
		{
			// getItem locks the same map again; Java monitors are reentrant, so this nested lock
			// does not block.
			App app = getItem(packageName, version);
			// An unknown package/version pair or a null icon leaves the map untouched.
			if (app != null && iconData != null)
			{
				app.setImageIcon(iconData);
			}
		}
	}

	/**
	 * Removes all entries with matching keys from the apps list
	 * 
	 * @param apps
	 *            The app list
	 */
	private void removeApps(final List<App> apps)
	{
		// The parameter shadows the field, so the field is reached through this.apps; entries are
		// matched by key only, not by object identity.
		synchronized (this.apps)
		{
			for (App app : apps)
			{
				this.apps.remove(app.toString());
			}
		}
	}

	/**
	 * Missing XML fields become empty strings, and a missing "count" becomes 0. A non-numeric
	 * count throws NumberFormatException, and because it happens before any map update, the
	 * caller's map is left as it was.
	 */
	private static List<App> toAppList(final Vector<AppListResponse.App> inApps)
	{
		final List<App> outApps = new ArrayList<App>();

		final Iterator<AppListResponse.App> it = inApps.iterator();

		while (it.hasNext())
		{
			AppListResponse.App app = it.next();

			final String filename = Tools.isNull(app.xmlData.get("filename"), "");
			final String packagename = Tools.isNull(app.xmlData.get("packagename"), "");
			final String presname = Tools.isNull(app.xmlData.get("presname"), "");
			final String version = Tools.isNull(app.xmlData.get("version"), "");
			final String type = Tools.isNull(app.xmlData.get("type"), "");
			// True whenever the key is present, whatever its value: xmlData {"imported": "false"}
			// still gives imported = true.
			final boolean imported = app.xmlData.get("imported") != null;
			final String iconData = Tools.isNull(app.xmlData.get("icondata"), "");

			final App outApp = new App(filename, packagename, presname, version,
					type, imported, iconData);

			outApp.setInstallCount(Integer.parseInt(Tools
					.isNull(app.xmlData.get("count"), "0")));

			outApps.add(outApp);
		}

		return outApps;
	}

	/**
	 * Transform an array of apps to a list of boundary app entries
	 * 
	 * @param apps
	 *            the apps to transform
	 * @return List with boundary app entries
	 */
	public static List<Map<String, String>> toBoundaryAppList(final App[] apps)
	{
		// Output order follows the input array, one map per app.
		final List<Map<String, String>> outAppList = new ArrayList<Map<String, String>>();

		for (App item : apps)
		{
			outAppList.add(toBoundaryApp(item));
		}

		return outAppList;
	}

	/**
	 * Transform an App to a boundary app entry
	 *
	 * @param app
	 *            the app to transform
	 * @return map with package name, version and file name of the app
	 */
	public static HashMap<String, String> toBoundaryApp(App app)
	{
		// Only these three keys are sent to the server to identify an app; presentation name, type
		// and icon are left out.
		HashMap<String, String> boundaryApp = new HashMap<String, String>();

		boundaryApp.put("packagename", app.getPackageName());
		boundaryApp.put("version", app.getVersion());
		boundaryApp.put("filename", app.getFilename());
		return boundaryApp;
	}

	/**
	 * Request app list update from server
	 */
	private void updateAppsFromServer()
	{
		final AppListRequest request = new AppListRequest();

		setRequestHeaderInformation(request);

		try
		{
			logger.fine("Sending app list request");

			final String description = Translator
					.translate(TranslationId.SERV_JOB_APPMAN_GET_APP_LIST);
			final ServerJob job = new ServerJob(request, description,
					new MessageListener()
					{
						@Override
						public void requestFailed(final AbstractResponse response)
						{
							logger.severe("App list request failed");
						}

						@Override
						public void newResponse(final AbstractResponse response)
						{
							logger.fine("App list response received");

							final AppListResponse appListResponse = (AppListResponse) response;

							/*
							 * Clear the list first
							 */
							synchronized (apps)
							{
								// The clear and the refill in processAppListResponse take the lock
								// separately, so a reader in between can see an empty map. If the
								// reply's status is not OK, the map stays empty and no event
								// fires.
								apps.clear();
							}

							processAppListResponse(appListResponse);
						}
					});

			messageBox.sendRequest(job);
		}
		catch (final IOException e)
		{
			// A send failure is only logged; there is no retry, and the map keeps its previous
			// contents.
			logger.log(Level.SEVERE, "Could not get app list", e);
		}
	}

	/**
	 * Sends an app subscription request to the server and requests the app
	 * list after the server responded to the request
	 */
	private void subscribeForApps()
	{
		final SubscriptionRequest request = new SubscriptionRequest(
				ActivityConstants.APP_SUBSCRIPTION);

		setRequestHeaderInformation(request);

		// Marks the request as a subscribe call; the activity named in the constructor selects app
		// updates.
		request.setRequestType("subscribe");

		try
		{
			logger.fine("Sending app subscription request");

			final String description = Translator
					.translate(TranslationId.SERV_JOB_APPMAN_SUBSCRIBING);
			final ServerJob job = new ServerJob(request, description,
					new MessageListener()
					{
						@Override
						public void requestFailed(final AbstractResponse response)
						{
							logger.severe("App subscription request failed");
						}

						@Override
						public void newResponse(final AbstractResponse response)
						{
							logger.fine("App subscription response received");
							// The full list is fetched only after the subscription is
							// acknowledged; if the subscription fails, no list request is sent.
							updateAppsFromServer();
						}
					});

			messageBox.sendRequest(job);
		}
		catch (final IOException e)
		{
			logger.log(Level.SEVERE, "Failed to send app subscription request",
					e);
		}
	}

	private void processAppListResponse(final AppListResponse appListResponse)
	{
		if (appListResponse.getStatus() == StatusConstants.RESPONSE_OK)
		{
			final Vector<AppListResponse.App> appVector = appListResponse.getAppList();

			// Put all items into a map
			synchronized (apps)
			{
				// The conversion finishes before any put, so an exception there leaves the map
				// untouched by this response.
				final List<App> appList = toAppList(appVector);

				for (App item : appList)
				{
					String key = item.toString();
					apps.put(key, item);
				}
			}

			// A single general event follows the bulk load, unlike the per-app events fired for
			// pushed changes.
			fireModelObjectChanged();
		}
	}

	/**
	 * Internal class to notify the model change to server file change listeners
	 */
	private class AppListener implements MessageListener
	{
		/**
		 * Push failures are ignored without logging.
		 */
		@Override
		public void requestFailed(final AbstractResponse response)
		{
		}

		@Override
		public void newResponse(final AbstractResponse response)
		{
			// The cast requires app subscription pushes to carry an AppSubscriptionResponse; any
			// other type throws ClassCastException here.
			final AppSubscriptionResponse appResponse = (AppSubscriptionResponse) response;
			final String operation = appResponse.getOperation();
			final List<App> appList = toAppList(appResponse.getAppList());

			// A null or blank operation is dropped entirely: no map change and no event.
			if (operation != null && operation.trim().length() > 0)
			{
				// An unrecognised operation such as "rename" changes nothing in the map, yet each
				// listed app is still announced as MODIFIED.
				Change changeType = Change.MODIFIED;

				if (operation.equals("new"))
				{
					updateApps(appList);
					changeType = Change.NEW;
				}
				else if (operation.equals("add"))
				{
					updateApps(appList);
					changeType = Change.ADD;
				}
				else if (operation.equals("login"))
				{
					updateApps(appList);
					changeType = Change.LOGIN;
				}
				else if (operation.equals("logoff"))
				{
					updateApps(appList);
					changeType = Change.LOGOFF;
				}
				else if (operation.equals("delete"))
				{
					// The DELETED events still carry the removed App objects, so listeners can
					// tell which entries went away.
					removeApps(appList);
					changeType = Change.DELETED;
				}
				else if (operation.equals("status"))
				{
					updateApps(appList);
					changeType = Change.MODIFIED;
				}
				else if (operation.equals("edit"))
				{
					updateApps(appList);
					changeType = Change.MODIFIED;
				}

				notifyChange(appList, changeType);
			}
		}

		/**
		 * Fires one event per app in the pushed list; an empty list fires none.
		 */
		private void notifyChange(final List<App> appList, final Change type)
		{
			for (App app : appList)
			{
				AppManager.this.fireModelObjectChanged(app, type);
			}
		}
	}

	/**
	 * Check if the given file name indicates a single APK file
	 *
	 * @param filename
	 *            the name of the file to be checked
	 * @return True if the file extension indicates a APK file
	 */
	private boolean isAppFile(final String filename)
	{
		if (filename.endsWith(APP_EXTENSION))
		{
			return true;
		}

		return false;
	}

	/**
	 * Check if the given file name indicates an APKG package file
	 *
	 * @param filename
	 *            the name of the file to be checked
	 * @return True if the file extension indicates an APKG file
	 */
	private boolean isAppBundleFile(final String filename)
	{
		if (filename.endsWith(APP_PACKAGE_EXTENSION))
		{
			return true;
		}

		return false;
	}

	public Transaction<Object> installApp(App app, Device[] devices)
	{
		final String directory = "";

		// A null time and the WHEN_IDLE activation are passed straight to
		// DeviceManager.uploadFile, which sends the app's server file name as an APP_DOWNLOAD with
		// an empty target directory.
		final Date transferDateUtc = null;

		final DeviceManager.DeviceUpgradeActivation upgradeActivation = DeviceManager.DeviceUpgradeActivation.WHEN_IDLE;

		return deviceManager.uploadFile(devices, app.getFilename(), false,
				DownloadType.APP_DOWNLOAD, transferDateUtc, upgradeActivation,
				directory, false);
	}

	public Transaction<Object> deleteAppFromDevices(final App app,
			final Device[] devices)
	{
		final AppDeviceDeleteRequest request = new AppDeviceDeleteRequest();
		request.setApp(app);
		request.setDevices(devices);

		setRequestHeaderInformation(request);

		// Returned before the server answers; its status is set to DONE or ERROR later, by the
		// callback below or by the send failure.
		final Transaction<Object> transaction = new Transaction<Object>();

		try
		{
			final String description = Translator
					.translate(TranslationId.SERV_JOB_APPMAN_DEV_APP_DEL);
			final ServerJob job = new ServerJob(request, description,
					new MessageListener()
					{
						@Override
						public void requestFailed(final AbstractResponse response)
						{
							logger.fine("App device delete request failed");
							transaction.setStatus(Transaction.Status.ERROR);
						}

						@Override
						public void newResponse(final AbstractResponse response)
						{
							logger.fine("App device delete response");
							transaction.setStatus(Transaction.Status.DONE);
						}
					});

			messageBox.sendRequest(job);
		}
		catch (final IOException e)
		{
			logger.log(Level.SEVERE, "Could not delete app from devices", e);
			transaction.setStatus(Transaction.Status.ERROR);
		}

		return transaction;
	}

	public Transaction<Object> deleteApps(App[] apps)
	{
		final AppDeleteRequest request = new AppDeleteRequest();

		// Each app is reduced to its package/version/filename map, and the inherited sendRequest
		// builds the job and the transaction.
		final Vector<HashMap<String, String>> apps_to_delete = new Vector<HashMap<String, String>>();
		for (App item : apps)
		{
			apps_to_delete.add(toBoundaryApp(item));
		}
		request.setApps(apps_to_delete);

		return sendRequest(request, Translator
				.translate(TranslationId.SERV_JOB_APPMAN_DEL_APP));
	}

	public Transaction<Object> importApps(final File[] files)
	{
		final Transaction<Object> transaction = new Transaction<Object>();

		// import all selected files one by one in a synchronous manner
		new PdmSynchronousFileImporter(this, files, transaction).begin();

		return transaction;
	}

	@Override
	public Transaction<Object> importFile(File file)
	{
		return importApp(file);
	}

	public Transaction<Object> importApp(File file)
	{
		final Transaction<Object> transaction = new Transaction<Object>();
		Map<String, String> infoMap = null;
		byte[] iconData = null;

		// The file type is chosen by extension alone; the APK path reads the binary manifest and
		// the launcher icon through the APK parser library.
		if (isAppFile(file.getName()))
		{
			try
			{
				ApkFile apk = new ApkFile(file);
				
				// Any exception from parsing, including a DOCTYPE rejected by parseApkManifest,
				// ends in the catch blocks below with an ERROR status, and no request is sent.
				infoMap = parseApkManifest(apk.getManifestXml());
				
				// An APK without an icon still imports, with iconData left null.
				Icon icon = apk.getIconFile();
				if (icon != null)
					iconData = icon.getData();
				
				apk.close();
				
			}
			catch (IOException e)
			{
				logger.log(Level.SEVERE, "Could not import apk file", e);
				transaction.setStatus(Transaction.Status.ERROR);
				return transaction;
			}
			catch (Exception e)
			{
				logger.log(Level.SEVERE, "Could not import apk file", e);
				transaction.setStatus(Transaction.Status.ERROR);

				return transaction;
			}
		}
		else if (isAppBundleFile(file.getName()))
		{
			try
			{
				// An APKG is read as a zip: its JSON manifest gives the metadata, and an optional
				// image entry named by the manifest gives the icon.
				ZipFile zip = new ZipFile(file);
				ZipEntry manifestEntry = zip.getEntry(APKG_MANIFEST);

				if (manifestEntry != null)
				{
					InputStream is = zip.getInputStream(manifestEntry);
					byte[] manifestData = Tools.readStream(is);

					String jsonStringManifest = new String(manifestData, "UTF-8");
					
					infoMap = parseApkgManifest(jsonStringManifest);
					
					if (infoMap.containsKey("icon"))
					{
						// The manifest's "icon" value is used as a zip entry path; a path that
						// isn't in the archive leaves iconData null, so the default image below is
						// used.
						ZipEntry imageEntry = zip.getEntry(infoMap.get("icon"));
						if (imageEntry != null)
						{
							is = zip.getInputStream(imageEntry);
							iconData = Tools.readStream(is);
						}
					}
					
					// This fallback only runs when a manifest was found, so every APKG import
					// sends some icon, either its own or the bundled default PNG.
					if (iconData == null)
					{
						InputStream inputStream = AppManager.class.getResourceAsStream("/com/ralvenex/pdmgui/presentation/images/default_apkg_icon.png");
						iconData = Tools.readStream(inputStream);
					}
				}
				else
				{
					// The zip is closed before throwing; the catch below turns the exception into
					// an ERROR status.
					zip.close();
					throw new IllegalArgumentException(
							"File is not a valid APKG file");
				}

				zip.close();
			}
			catch (Exception e)
			{
				logger.log(Level.SEVERE, "Could not import apkg file", e);
				transaction.setStatus(Transaction.Status.ERROR);

				return transaction;
			}
		}
		else
		{
			logger.severe("Unsupported app file type: " + file.getName());
			transaction.setStatus(Transaction.Status.ERROR);

			return transaction;
		}

		// Keys the manifest lacked come back as null and are passed on to the import request
		// unchanged.
		String packageName = infoMap.get("package");
		String appName = infoMap.get("name");
		final String version = infoMap.get("version");
		String type = infoMap.get("type");
		// A final copy, so the anonymous listener can capture the icon bytes; packageName is
		// captured as is, since it is never reassigned.
		final byte[] theIconData = iconData;

		final AppImportRequest request = new AppImportRequest(new FileData(
				file), file.getName(), packageName, appName, version, type,
				iconData);

		setRequestHeaderInformation(request);

		try
		{
			String importText = Translator.translate(TranslationId.SERV_JOB_APPMAN_IMPORT_APP);
			// The job description combines the translated text with the file name, so queued
			// imports can be told apart.
			final ServerJob job = new ServerJob(request, importText + " " + file.getName(),
					new MessageListener()
					{
						@Override
						public void requestFailed(final AbstractResponse response)
						{
							// A full server disk is reported as NOSPACE rather than ERROR, so
							// callers can tell the two cases apart.
							if (response.getStatus() == StatusConstants.NO_SPACE_LEFT_ON_DEVICE)
							{
								logger.fine("App import request failed: no free space on disk to save a file");
								transaction
										.setStatus(Transaction.Status.NOSPACE);
								return;
							}

							logger.fine("App import request failed");
							transaction.setStatus(Transaction.Status.ERROR);
						}

						@Override
						public void newResponse(final AbstractResponse response)
						{
							logger.fine("App import response");
							// Update the icon data of the imported app
							if (getItem(packageName, version) != null && theIconData != null && theIconData.length > 0)
							{
								updateAppIcon(packageName, version, theIconData);
							}

							transaction.setStatus(Transaction.Status.DONE);
						}
					});

			messageBox.sendRequest(job);
		}
		catch (final IOException e)
		{
			logger.log(Level.SEVERE, "Could not import app", e);
			transaction.setStatus(Transaction.Status.ERROR);
		}

		return transaction;
	}

	/**
	 * Removes every repeated copy of trimString at both ends: trimString("\"\"com.x\"", "\"")
	 * gives "com.x"; inner copies stay.
	 */
	private String trimString(String p, String trimString)
	{
		while (p.startsWith(trimString))
		{
			p = p.substring(trimString.length(), p.length());
		}

		while (p.endsWith(trimString))
		{
			p = p.substring(0, p.length() - trimString.length());
		}

		return p;
	}

	/**
	 * Parse APKG manifest contained in .apkg file
	 * @param jsonManifest the manifest content to be parsed
	 * @return a map with the parsed elements
	 */
	private Map<String, String> parseApkgManifest(String jsonManifest)
	{
		// A line-oriented pass over the JSON text, not a full JSON parser; it expects one key per
		// line and keeps only four keys.
		Map<String, String> map = new HashMap<String, String>();

		map.put("type", "apkg");

		String jsonStringManifest = jsonManifest;

		// Removes the "apks" array first, so its nested entries aren't split into fields. The
		// match is greedy and spans lines, so it runs to the last ']' in the text.
		jsonStringManifest = jsonStringManifest.replaceAll("(?s)\"apks\".*:.*\\[.+\\]", "");
		// Braces become spaces, which also flattens any nested objects outside the removed array.
		jsonStringManifest = jsonStringManifest.replace('{', ' ');
		jsonStringManifest = jsonStringManifest.replace('}', ' ');
		jsonStringManifest = jsonStringManifest.trim();


		// Split per entry, elements with ',' inside a value are not handled
		String[] entries = jsonStringManifest.split("(?s),.*?\n");

		// Each entry is a comma followed by the rest of its line: "\"name\":
		// \"Foo\",\n\"package\": \"com.x\"" gives "\"name\": \"Foo\"" and "\"package\":
		// \"com.x\"".
		for (String s : entries)
		{
			s = s.replace('\n', ' ');
			s = s.replace('\r', ' ');
			s = s.trim();

			if (s.isEmpty())
				continue;

			// A value that itself holds ':' splits into more than two parts and is skipped:
			// "\"icon\": \"img:1.png\"" gives three parts, so no icon key is stored.
			String[] elements = s.split(":");

			if (elements.length == 2)
			{
				String name = elements[0].trim();
				String value = elements[1].trim();

				name = trimString(name, "\"");
				value = trimString(value, "\"");

				// "build_version" is stored as "version", so both manifest parsers fill the same
				// keys for importApp.
				if (name.equals("name"))
					map.put("name", value);
				else if (name.equals("package"))
					map.put("package", value);
				else if (name.equals("build_version"))
					map.put("version", value);
				else if (name.equals("icon"))
					map.put("icon", value);
			}
		}

		return map;
	}

	/**
	 * Parse APK manifest
	 * 
	 * @param apkManifest
	 *            the APK manifest XML
	 * @return map with the manifest elements found
	 */
	private Map<String, String> parseApkManifest(String apkManifest) throws Exception
	{
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder dBuilder = null;
		try
		{
			// Documents with a DOCTYPE declaration fail to parse; the exception is rethrown below.
			dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			dBuilder = dbFactory.newDocumentBuilder();
		}
		catch (ParserConfigurationException e)
		{
			logger.severe("Unable to create document builder");
			// Returns null instead of a map when no builder can be made.
			return null;
		}
		Document doc;
		Map<String, String> map = new HashMap<String, String>();

		map.put("type", "apk");

		// Keeps only tags that start with "<manifest" and removes "\n]]>" sequences. Closing tags
		// start with "</", so they are removed too, along with the XML declaration and all other
		// elements.
		String manifestPart = apkManifest.replaceAll(
				"(<(?!manifest)[^>]+>)|\n]]>", "");
		// Same filter, but it keeps only tags that start with "<application".
		String applicationPart = apkManifest.replaceAll(
				"(<(?!application)[^>]+>)|\n]]>", "");

		// Example: "<manifest package=\"a\"><uses-sdk/><application
		// android:label=\"L\"></application></manifest>" becomes "<manifest
		// package=\"a\"><application android:label=\"L\"></application></manifest>", a small
		// document that is well formed for this input.
		String strManifest = manifestPart
				+ applicationPart + "</application></manifest>";

		try
		{
			InputStream stream = new ByteArrayInputStream(strManifest.getBytes("UTF-8"));
			doc = dBuilder.parse(stream);
			Element root = doc.getDocumentElement();

			// Version and package are read only when the root is manifest; otherwise the map holds
			// just the type, plus the name if an application element is found.
			if ("manifest".equals(root.getNodeName()))
			{
				map.put("version", DomUtils.getAttribute(root,
						"android:versionName"));
				map.put("package", DomUtils.getAttribute(root, "package"));
			}

			Node application = DomUtils.getFirstChildElementByName(root,
					"application");

			if (application != null)
			{
				map.put("name", DomUtils.getAttribute(application,
						"android:label"));
			}
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Could not parse APK information");
			// The exception is logged and rethrown, and importApp's catch turns it into an ERROR
			// status.
			throw e;
		}

		return map;
	}

	/**
	 * Asks the server which devices have this app version; the map from the reply becomes the
	 * transaction's data.
	 */
	public Transaction<HashMap<String, String>> getAppDevices(String packageName, String version, String filename)
	{
		final AppVersionListRequest request = new AppVersionListRequest(packageName, version, filename);

		final Transaction<HashMap<String, String>> transaction = new Transaction<HashMap<String, String>>();

		setRequestHeaderInformation(request);

		final String description = Translator.translate(TranslationId.SERV_JOB_APPMAN_READ_DEV_LIST);

		try
		{
			final ServerJob job = new ServerJob(request, description, new MessageListener()
			{
				@Override
				public void requestFailed(final AbstractResponse response)
				{
					// A timeout is reported as TIMEOUT, separate from other failures, which become
					// ERROR.
					if (response.getStatus() == StatusConstants.REQUEST_TIMED_OUT)
					{
						logger.severe("App version list request timed out");
						transaction.setStatus(Transaction.Status.TIMEOUT);
						return;
					}

					logger.severe("App version list request failed");
					transaction.setStatus(Transaction.Status.ERROR);
				}

				@Override
				public void newResponse(final AbstractResponse response)
				{
					logger.finest("Received response for app version list");
					final AppVersionListResponse appVerListResponse = (AppVersionListResponse) response;
					// The data is set before the status, so the map is already in place when DONE
					// is set.
					transaction.setData(appVerListResponse.getAppDevices());
					transaction.setStatus(Transaction.Status.DONE);
				}
			});
			messageBox.sendRequest(job);
		}
		catch (final IOException e)
		{
			logger.log(Level.SEVERE, "Could not refresh app file list", e);
			transaction.setStatus(Transaction.Status.ERROR);
		}

		return transaction;
	}
}
