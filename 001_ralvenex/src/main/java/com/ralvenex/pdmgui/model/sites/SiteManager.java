package com.ralvenex.pdmgui.model.sites;

import com.ralvenex.gui.PdmManager;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.ServerJob;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.Transaction.Status;
import com.ralvenex.pdmgui.model.loginhandling.LoginManager;
import com.ralvenex.pdmgui.remote.AbstractRequest;
import com.ralvenex.pdmgui.remote.AbstractResponse;
import com.ralvenex.pdmgui.remote.MessageBox;
import com.ralvenex.pdmgui.remote.MessageListener;
import com.ralvenex.pdmgui.remote.sites.SiteCreateRequest;
import com.ralvenex.pdmgui.remote.sites.SiteDeleteRequest;
import com.ralvenex.pdmgui.remote.sites.SiteEditRequest;
import com.ralvenex.pdmgui.remote.sites.SiteExportRequest;
import com.ralvenex.pdmgui.remote.sites.SiteExportResponse;
import com.ralvenex.pdmgui.remote.sites.SiteImportRequest;
import com.ralvenex.pdmgui.remote.sites.SiteListRequest;
import com.ralvenex.pdmgui.remote.sites.SiteListResponse;
import com.ralvenex.pdmgui.remote.sites.SiteOpenRequest;
import com.ralvenex.util.Tools;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps the client-side list of sites and the id of the active site. It talks to the server
 * through the MessageBox using asynchronous ServerJobs. Listeners are told of changes through
 * fireModelObjectChanged.
 */
public class SiteManager extends PdmManager<Site> {
    private static final Logger logger = Logger.getLogger(SiteManager.class.getName());

    public static enum SiteEvent {
        OPEN, CLOSE;
    }

    private LoginManager loginManager;
    private List<Site> sites;
    private String activeSite;

    private MessageBox messageBox;

    public SiteManager(MessageBox messageBox, LoginManager loginManager) {
        this.loginManager = loginManager;
        this.messageBox = messageBox;

        // Runs on every login state change. When a user is logged in, the default site becomes
        // active. No request is sent to the server here.
        loginManager.addListener(new ModelObjectListener() {
            @Override
            public void modelObjectChanged(ModelObject mo, Object oldValue, Object newValue) {
                if (loginManager.isLoggedIn()) {
                    // Make the default site the active one
                    setActiveSite(loginManager.getDefaultSiteId());
                }
            }
        });

        sites = new ArrayList<Site>();
        // The empty string, not null, stands for "no active site". hasSite() checks for both.
        activeSite = "";
    }

    /**
     * @param siteId The site ID to look for
     * @return The Site object that matches the siteID, or null if there is none
     */
    public Site getSite(String siteId) {
        // A linear search by siteId. Passing a null siteId returns null rather than throwing,
        // because equals is called on the stored id.
        for (Site site : sites) {
            if (site.getSiteId().equals(siteId)) {
                return site;
            }
        }
        return null;
    }

    @Override
    public void clear() {
        sites.clear();
        activeSite = "";

        fireModelObjectChanged();
    }

    /**
     * Sets the user ID to the ID of the currently logged in user.
     * This information needs to be added to every future communication from the client, to inform the server who made the request.
     *
     * @param request AbstractRequest
     */
    private void setRequestHeaderInformation(AbstractRequest request) {
        // Every request must carry the name of the logged-in user, so the server knows who made
        // it.
        request.setUserId(loginManager.getLoggedInUserName());
    }

    /**
     * Refreshes the list of sites by requesting the site list from the PDM Server asynchronously.
     */
    @Override
    public void refresh() {
        final SiteListRequest request = new SiteListRequest();
        setRequestHeaderInformation(request);

        try {

            String text = Translator.translate(TranslationId.SERV_JOB_SITEMAN_READ_LIST);
            ServerJob job = new ServerJob(request, text, new MessageListener() {
                @Override
                public void newResponse(AbstractResponse response) {
                    logger.fine("Received response for site list");

                    SiteListResponse siteListResponse = (SiteListResponse) response;

                    // Inside the anonymous listener, this refers to the listener object, not the
                    // SiteManager. The lock therefore does not exclude setActiveSite or hasSite.
                    synchronized (this) {

                        // Builds a new list and replaces the old one instead of clearing it, so a
                        // getItems() call already in progress still sees a complete list.
                        sites = new ArrayList<Site>();

                        for (SiteListResponse.Site site : siteListResponse.getSiteList()) {
                            // Entries with an empty site id are skipped, and the server's order is
                            // kept.
                            if (!site.siteId.equals("")) {

                                Site newSite = new Site();
                                newSite.setSiteId(site.siteId);
                                newSite.setDescription(site.description);
                                newSite.setPrefix(site.prefix);
                                sites.add(newSite);
                            }
                        }
                    }

                    fireModelObjectChanged();
                }

                @Override
                public void requestFailed(AbstractResponse response) {
                    logger.severe("Site list request failed");
                }
            });

            messageBox.sendRequest(job);
        }
        catch (IOException e) {
            logger.log(Level.SEVERE, "Could not read site list", e);
        }
    }

    /**
     * @return The site that is currently active
     */
    public String getActiveSite() {
        return activeSite;
    }

    /**
     * Opens a site by giving the ID of the site you want to open to the SiteManager.
     * <br>
     * Make sure you already have site list by invoking the refresh method so you get a valid siteID for your site before you invoke the open method
     *
     * @param siteId The site ID to open
     * @return A transaction that will be updated when the siteID has been opened
     */
    public Transaction<Object> open(final String siteId) {
        // The siteId is not checked against the cached list. An unknown id surfaces only as a
        // failed request.
        final SiteOpenRequest request = new SiteOpenRequest();
        setRequestHeaderInformation(request);

        request.setSiteId(siteId);

        final Transaction<Object> transaction = new Transaction<Object>();
        transaction.setStatus(Status.WORKING);

        try {

            String openingText = Translator.translate(TranslationId.SERV_JOB_SITEMAN_OPENING);

            ServerJob job = new ServerJob(request, openingText + " " + siteId, new MessageListener() {
                @Override
                public void newResponse(AbstractResponse response) {
                    logger.fine("Received response for site open: " + siteId);

                    synchronized (this) {

                        // The active site changes only after the server confirms. A failed open
                        // leaves the previously active site in place.
                        setActiveSite(siteId);
                        fireModelObjectChanged(SiteEvent.OPEN, SiteEvent.OPEN);
                    }

                    // Listeners hear about OPEN before the transaction is marked DONE.
                    transaction.setStatus(Status.DONE);
                }

                @Override
                public void requestFailed(AbstractResponse response) {
                    logger.fine("Open site request failed");
                    transaction.setStatus(Status.ERROR);
                }
            });

            logger.info("Opening site " + siteId);
            messageBox.sendRequest(job);
        }
        catch (IOException e) {
            logger.log(Level.SEVERE, "Could not open site " + siteId, e);
            transaction.setStatus(Status.ERROR);
        }

        return transaction;
    }

    /**
     * Creates a new site. The site list is refreshed once the site has been created.
     *
     * @param siteId      The ID of the new site
     * @param description The description of the new site
     * @param prefix      The prefix of the new site
     * @return The transaction that will be updated when the site has been created
     */
    public Transaction<Object> create(final String siteId, final String description, final String prefix) {
        final SiteCreateRequest request = new SiteCreateRequest();
        setRequestHeaderInformation(request);

        // Fill in values to the request
        request.setSiteId(siteId);
        request.setDescription(description);
        request.setPrefix(prefix);

        final Transaction<Object> transaction = new Transaction<Object>();
        transaction.setStatus(Status.WORKING);

        try {

            String creatingText = Translator.translate(TranslationId.SERV_JOB_SITEMAN_CREATING);
            ServerJob job = new ServerJob(request, creatingText + " " + siteId, new MessageListener() {
                @Override
                public void newResponse(AbstractResponse response) {
                    logger.fine("Received response for site create: " + siteId);

                    transaction.setStatus(Status.DONE);
                    // The transaction is marked DONE before the refreshed list arrives. A caller
                    // that reads getItems() right away can still see the old list.
                    refresh();
                }

                @Override
                public void requestFailed(AbstractResponse response) {
                    logger.fine("Create site request failed");
                    transaction.setStatus(Status.ERROR);
                }
            });

            messageBox.sendRequest(job);
        }
        catch (IOException e) {
            logger.log(Level.SEVERE, "Could not create site " + siteId, e);
            transaction.setStatus(Status.ERROR);
        }

        return transaction;
    }

    /**
     * Edits the properties of a site. The site list is refreshed once the site has been edited.
     *
     * @param currentSiteId The current ID of the site
     * @param siteId        The new ID of the site
     * @param description   The new description of the site
     * @param prefix        The new prefix of the site
     * @return The transaction that will be updated when the site has been updated
     */
    public Transaction<Object> edit(final String currentSiteId, final String siteId, final String description, final String prefix) {
        final SiteEditRequest request = new SiteEditRequest();
        setRequestHeaderInformation(request);

        // Fill in values to the request
        request.setSiteId(siteId);
        // The server finds the site by currentSiteId and may rename it to siteId. The activeSite
        // value here is not updated when the site is renamed.
        request.setCurrentSiteId(currentSiteId);
        request.setDescription(description);
        request.setPrefix(prefix);

        final Transaction<Object> transaction = new Transaction<Object>();
        transaction.setStatus(Status.WORKING);

        try {

            String editingText = Translator.translate(TranslationId.SERV_JOB_SITEMAN_EDITING);
            ServerJob job = new ServerJob(request, editingText + " " + siteId, new MessageListener() {
                @Override
                public void newResponse(AbstractResponse response) {
                    logger.fine("Received response for site edit: " + siteId);

                    transaction.setStatus(Status.DONE);
                    refresh();
                }

                @Override
                public void requestFailed(AbstractResponse response) {
                    logger.fine("Create site request failed");
                    transaction.setStatus(Status.ERROR);
                }
            });

            messageBox.sendRequest(job);
        }
        catch (IOException e) {
            logger.log(Level.SEVERE, "Could not create site " + siteId, e);
            transaction.setStatus(Status.ERROR);
        }

        return transaction;
    }

    /**
     * Deletes a site by giving the ID of the site you want to delete to the SiteManager.
     * <br>
     * Make sure you already have site list by invoking the refresh method so you get a valid siteID for your site before you invoke the delete method.
     *
     * @param siteId The ID of the site to delete
     * @return The transaction that will be updated when the site has been deleted
     */
    public Transaction<Object> delete(final String siteId) {
        SiteDeleteRequest request = new SiteDeleteRequest();
        setRequestHeaderInformation(request);

        request.setSiteId(siteId);

        final Transaction<Object> transaction = new Transaction<Object>();
        transaction.setStatus(Status.WORKING);

        try {

            String deletingText = Translator.translate(TranslationId.SERV_JOB_SITEMAN_DELETING);
            ServerJob job = new ServerJob(request, deletingText + " " + siteId, new MessageListener() {
                @Override
                public void newResponse(AbstractResponse response) {
                    logger.fine("Received response for site delete: " + siteId);
                    transaction.setStatus(Status.DONE);
                    // Even if the deleted site is the active one, activeSite keeps its id.
                    refresh();
                }

                @Override
                public void requestFailed(AbstractResponse response) {
                    logger.fine("Delete site request failed");
                    transaction.setStatus(Status.ERROR);
                }
            });

            messageBox.sendRequest(job);
        }
        catch (IOException e) {
            logger.log(Level.SEVERE, "Could not delete site " + siteId, e);
            transaction.setStatus(Status.ERROR);
        }

        return transaction;
    }

    /**
     * Imports a site from a file
     *
     * @param siteId The name of the site to be imported into
     * @param file   the file to import
     * @return the transaction
     */
    public Transaction<Object> importSite(final String siteId, final File file) {
        // Build the request.
        SiteImportRequest request = new SiteImportRequest();
        setRequestHeaderInformation(request);
        request.setSiteId(siteId);
        // The file is read right away on the calling thread, before any request is sent.
        request.setData(Tools.readFile(file));

        // Transaction to be returned to the caller.
        final Transaction<Object> transaction = new Transaction<Object>();

        try {

            String importingText = Translator.translate(TranslationId.SERV_JOB_SITEMAN_IMPORTING);

            // Create the job.
            ServerJob job = new ServerJob(request, importingText + " " + siteId, new MessageListener() {
                @Override
                public void newResponse(AbstractResponse response) {
                    logger.fine("Received response for site import: " + siteId);
                    // Here refresh is called before the status is set to DONE, which is the
                    // reverse of create, edit and delete. The list still arrives asynchronously
                    // either way.
                    refresh();
                    transaction.setStatus(Status.DONE);
                }

                @Override
                public void requestFailed(AbstractResponse response) {
                    logger.fine("Import site request failed");
                    transaction.setStatus(Status.ERROR);
                }
            });

            // Send the job to the server.
            messageBox.sendRequest(job);
        }
        catch (IOException e) {
            logger.log(Level.SEVERE, "Could not import site " + siteId, e);
            transaction.setStatus(Status.ERROR);
        }

        return transaction;
    }

    /**
     * Exports a site to a file
     *
     * @param siteId The name of the site to be exported
     * @param siteFile the file to be exported to
     * @return the transaction
     */
    public Transaction<Object> exportSite(final String siteId, final File siteFile) {
        // Build the request.
        SiteExportRequest request = new SiteExportRequest();
        setRequestHeaderInformation(request);
        request.setSiteId(siteId);

        // Transaction to be returned to the caller.
        final Transaction<Object> transaction = new Transaction<Object>();

        try {

            String exportingText = Translator.translate(TranslationId.SERV_JOB_SITEMAN_EXPORTING);

            // Create the job.
            ServerJob job = new ServerJob(request, exportingText + " " + siteId, new MessageListener() {
                @Override
                public void newResponse(AbstractResponse response) {
                    logger.fine("Received response for site export: " + siteId);
                    SiteExportResponse exportResponse = (SiteExportResponse)response;
                    // Write the file.
                    try (FileOutputStream fileoutputstream = new FileOutputStream(siteFile)) {
                        // The file is written on whichever thread delivers the response. A write
                        // error marks the transaction ERROR but does not remove a partly written
                        // file.
                        fileoutputstream.write(exportResponse.getFileData());
                        transaction.setStatus(Status.DONE);
                    }
                    catch (FileNotFoundException nonfatalException) {
                        logger.warning("Export site request failed. File not found.");
                        transaction.setStatus(Status.ERROR);
                    }
                    catch (IOException nonfatalException) {
                        logger.warning("Export site request failed. Unknown I/O exception.");
                        transaction.setStatus(Status.ERROR);
                    }
                }

                @Override
                public void requestFailed(AbstractResponse response) {
                    logger.fine("Export site request failed");

                    transaction.setStatus(Status.ERROR);
                }
            });

            // Send the job to the server.
            messageBox.sendRequest(job);
        }
        catch (IOException e) {
            logger.log(Level.SEVERE, "Could not export site " + siteId, e);
            transaction.setStatus(Status.ERROR);
        }

        return transaction;
    }

    /**
     * Sets the active site.
     *
     * @param activeSite String
     */
    public void setActiveSite(String activeSite) {
        // This locks the SiteManager itself, the same monitor as the synchronized hasSite().
        synchronized (this) {
            this.activeSite = activeSite;
        }
    }

    /**
     *
     * @return If this model has any site associated
     */
    public synchronized boolean hasSite() {
        return activeSite != null && !activeSite.equals("");
    }

    @Override
    public Site[] getItems() {
        // Returns a snapshot array, so callers cannot change the internal list through it.
        return sites.toArray(new Site[sites.size()]);
    }
}
