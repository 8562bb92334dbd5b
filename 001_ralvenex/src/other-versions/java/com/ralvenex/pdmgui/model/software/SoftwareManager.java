package com.ralvenex.pdmgui.model.software;

import com.ralvenex.gui.PdmManager;
import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.model.PdmServerFileImporter;
import com.ralvenex.pdmgui.model.PdmSynchronousFileImporter;
import com.ralvenex.pdmgui.model.ServerJob;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.devices.Device;
import com.ralvenex.pdmgui.model.loginhandling.LoginManager;
import com.ralvenex.pdmgui.remote.AbstractRequest;
import com.ralvenex.pdmgui.remote.AbstractResponse;
import com.ralvenex.pdmgui.remote.MessageBox;
import com.ralvenex.pdmgui.remote.MessageListener;
import com.ralvenex.pdmgui.remote.SubscriptionRequest;
import com.ralvenex.pdmgui.remote.filehandling.softwares.SoftwareDeleteRequest;
import com.ralvenex.pdmgui.remote.filehandling.softwares.SoftwareImportRequest;
import com.ralvenex.pdmgui.remote.filehandling.softwares.SoftwareListRequest;
import com.ralvenex.pdmgui.remote.filehandling.softwares.SoftwareListResponse;
import com.ralvenex.pdmgui.remote.filehandling.softwares.SoftwareSubscriptionResponse;
import com.ralvenex.util.Tools;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The class that keeps track of all available softwares for the devices in question at the server. Supports all management
 * operations for softwares: delete, list and import.
 */
public class SoftwareManager extends PdmManager<Software> implements PdmServerFileImporter
{
    /**
     * Logger shared by all managers; request outcomes are logged at fine level, send failures at
     * severe.
     */
    private static final Logger logger = Logger.getLogger(SoftwareManager.class.getName());
    // The message box
    private MessageBox messageBox;
    // The login manager
    private LoginManager loginManager;
    // The software list
    private ArrayList<Software> softwares;

    /**
     * Creates a software manager object.
     */
    public SoftwareManager(MessageBox messageBox, LoginManager loginManager)
    {
        this.loginManager = loginManager;
        this.messageBox = messageBox;
        this.softwares = new ArrayList<>();

        // Subscription stuff
        messageBox.addActivitySubscriber(ActivityConstants.SOFTWARE_SUBSCRIPTION, new SoftwareSubscriptionListener());
    }

    /**
     * Clears this model and removes all data.
     */
    public void clear()
    {
        synchronized (softwares)
        {
            softwares.clear();
        }
        fireModelObjectChanged();
    }

    /**
     * Refreshes the data in the model with the data that exists on the server at this time.
     */
    public void refresh()
    {
        // Subscribing also triggers a full list read once the subscription is acknowledged, so
        // refresh replaces the whole model.
        subscribeForSoftware();
    }

    private void setRequestHeaderInformation(AbstractRequest request)
    {
        request.setUserId(loginManager.getLoggedInUserName());
    }

    /**
     * Imports new software the server. Cancelling of the returned transaction is not supported.
     * 
     * @return Returns with the result for the import operation.
     */
    public Transaction<Object> importSoftwares(File[] softwares)
    {
        // The transaction's status is set later by the importer as files are processed; cancelling
        // it has no effect.
        Transaction<Object> transaction = new Transaction<Object>();
        new PdmSynchronousFileImporter(this, softwares, transaction).begin();
        return transaction;
    }

    @Override
    public Transaction<Object> importFile(File file)
    {
        return importSoftware(file);
    }

    /**
     * Imports one single software file. For software import this is the preferred import method.
     * 
     * @param software
     *            The software file to import
     * @return Returns with the result for the import operation.
     */
    public Transaction<Object> importSoftware(File software)
    {
        try
        {
            // The file is opened twice, once for the upload stream and once for the checksum;
            // device type, parameter version and description are sent empty.
            return importSoftware(new FileInputStream(software), software.length(),
                    Tools.getChecksum(new FileInputStream(software)), software.getName(), "", "", "");
        }
        catch (FileNotFoundException e)
        {
            Transaction<Object> transaction = new Transaction<Object>();
            transaction.setStatus(Transaction.Status.ERROR);
            return transaction;
        }
    }


    /**
     * Imports the specified software byte array. Cancelling of the returned transaction is not supported. To get notified through
     * the returned transaction when the upload is done, add a status listener.
     * 
     * @param software
     *            The software to import
     * @param filename
     *            The filename to use for the software
     * @return Returns with the result for the import operation.
     */
    public Transaction<Object> importSoftware(byte[] software, String filename, String deviceType, String parameterVersion,
            String description)
    {
        return importSoftware(new ByteArrayInputStream(software), software.length,
                Tools.getChecksum(new ByteArrayInputStream(software)), filename, deviceType, parameterVersion, description);
    }

    /**
     * Imports the software from the specified stream. Cancelling of the returned transaction is not supported. To get notified
     * through the returned transaction when the upload is done, add a status listener.
     * 
     * @param software
     *            The software to import
     * @param length
     *            The data length
     * @param filename
     *            The filename to use for the software
     * @return Returns with the result for the import operation.
     */
    public Transaction<Object> importSoftware(InputStream software, long length, long checksum, String filename, String deviceType,
            String parameterVersion, String description)
    {
        final Transaction<Object> transaction = new Transaction<Object>();

        // A null stream fails at once without contacting the server.
        if (software == null)
        {
            transaction.setStatus(Transaction.Status.ERROR);
            return transaction;
        }

        SoftwareImportRequest request = new SoftwareImportRequest(software, length, checksum, filename, parameterVersion,
                description);
        request.setDeviceType(deviceType);

        setRequestHeaderInformation(request);
        try
        {
            String statusText = Translator.translate(TranslationId.SERV_JOB_SOFTMAN_IMPORTING);

            // The status text shown for the job is the translated label followed by the filename.
            ServerJob job = new ServerJob(request, statusText + " " + filename, new MessageListener()
            {
                // Callbacks run when the server answers, so the transaction status changes after
                // this method has returned.
                public void newResponse(AbstractResponse response)
                {
                    logger.fine("Software import response");
                    transaction.setStatus(Transaction.Status.DONE);
                }

                public void requestFailed(AbstractResponse excResp)
                {
                    logger.fine("Software import request failed");
                    transaction.setStatus(Transaction.Status.ERROR);
                }
            });
            messageBox.sendRequest(job);
        }
        catch (IOException e)
        {
            logger.log(Level.SEVERE, "Could not import software", e);
            transaction.setStatus(Transaction.Status.ERROR);
        }

        return transaction;
    }

    /**
     * Returns with the existing software objects. They are sorted on their filename.
     */
    public Software[] getItems()
    {
        // The list is never null after construction, so this path only guards against an unset
        // field.
        if (softwares == null)
        {
            return new Software[0];
        }
        // A copy is sorted so the shared list keeps its server order; the copy is taken without
        // holding the list lock.
        ArrayList<Software> m = new ArrayList<Software>();
        m.addAll(softwares);
        Collections.sort(m, new Comparator<Software>()
        {
            public int compare(Software arg0, Software arg1)
            {
                // Ordering is by filename only, using String natural order, so it is case
                // sensitive.
                return arg0.filename.compareTo(arg1.filename);
            }
        });
        return m.toArray(new Software[m.size()]);
    }

    /**
     * Returns the specified software from the available list. If it is not found null is returned.
     */
    public Software getSoftware(String deviceType, String version)
    {
        synchronized (softwares)
        {
            for (Software mib : softwares)
            {
                // The first match in list order is returned when several entries share device type
                // and version.
                if (mib.getDeviceType().equals(deviceType) && mib.getFirmwareVersion().equals(version))
                {
                    return mib;
                }
            }
            return null;
        }
    }


    /**
     * Returns the specified software from the available list. If it is not found null is returned.
     */
    public Software getSoftwareFilename(String filename)
    {
        synchronized (softwares)
        {
            for (Software mib : softwares)
            {
                if (mib.getFilename().equals(filename))
                {
                    return mib;
                }
            }
            return null;
        }
    }

    /**
     * Returns the softwares item that are available for the specified devices.
     */
    public Software[] getSoftwaresForDevices(Device[] devices)
    {
        Set<String> devTypes = new HashSet<String>();
        // A set collapses duplicate device types; an empty device array yields only the entries
        // with an empty device type.
        for (Device device : devices)
        {
            devTypes.add(device.getDeviceType());
        }
        ArrayList<Software> list = new ArrayList<Software>();
        for (Software software : getItems())
        {
            // Add the softwares items matched on the device type and all the item that lacks device types as well
            if (devTypes.contains(software.getDeviceType()) || software.getDeviceType().equals(""))
            {
                list.add(software);
            }
        }
        return list.toArray(new Software[0]);
    }

    /**
     * Returns the softwares item that are available for the specified device type.
     */
    public Software[] getSoftwaresForDeviceType(String deviceType)
    {
        ArrayList<Software> list = new ArrayList<Software>();
        for (Software software : getItems())
        {
            // Unlike getSoftwaresForDevices, entries with an empty device type are not included
            // here.
            if (software.getDeviceType().equals(deviceType))
            {
                list.add(software);
            }
        }
        return list.toArray(new Software[list.size()]);
    }

    /**
     * Deletes the specified software from the server.
     */
    public Transaction<Object> deleteSoftware(String filename)
    {
        SoftwareDeleteRequest request = new SoftwareDeleteRequest();
        request.setFileName(filename);

        setRequestHeaderInformation(request);

        final Transaction<Object> transaction = new Transaction<Object>();

        try
        {
            String statusText = Translator.translate(TranslationId.SERV_JOB_SOFTMAN_DELETING);
            ServerJob job = new ServerJob(request, statusText + " " + filename, new MessageListener()
            {
                public void newResponse(AbstractResponse response)
                {
                    logger.fine("Software delete response");
                    transaction.setStatus(Transaction.Status.DONE);
                }

                public void requestFailed(AbstractResponse excResp)
                {
                    logger.fine("Software delete request failed");
                    transaction.setStatus(Transaction.Status.ERROR);
                }
            });
            messageBox.sendRequest(job);
        }
        catch (IOException e)
        {
            logger.log(Level.SEVERE, "Could not delete software", e);
            transaction.setStatus(Transaction.Status.ERROR);
        }

        return transaction;
    }

    // Subscription listener that handles software subscription responses
    private class SoftwareSubscriptionListener implements MessageListener
    {

        public void newResponse(AbstractResponse response)
        {
            SoftwareSubscriptionResponse softwareResponse = (SoftwareSubscriptionResponse) response;
            String operation = softwareResponse.getOperation();
            // A push without an operation is ignored entirely, and unknown operations build the
            // list but change nothing.
            if (operation == null || operation.trim().length() == 0)
            {
                return;
            }

            ArrayList<Software> list = new ArrayList<Software>();
            for (SoftwareListResponse.Software item : softwareResponse.getSoftwareList())
            {
                list.add(new Software(item.deviceType, item.version, item.parameterVersion, item.filename));
            }

            // "new" is matched case sensitively while "delete" and "edit" ignore case; "edit" is
            // handled as an upsert.
            if (operation.equals("new"))
            {
                addSoftwares(list);
            }
            else if (operation.equalsIgnoreCase("delete"))
            {
                removeSoftwares(list);
            }
            else if (operation.equalsIgnoreCase("edit"))
            {
                addSoftwares(list);
            }
        }

        public void requestFailed(AbstractResponse excResp)
        {
        }

        private void removeSoftwares(ArrayList<Software> list)
        {
            synchronized (softwares)
            {
                for (Software mib : list)
                {
                    // indexOf relies on Software.equals, so removal matches by filename only.
                    int index = softwares.indexOf(mib);
                    if (index >= 0)
                    {
                        softwares.remove(index);
                    }
                }
            }
            // Listeners are notified outside the lock so their handlers can read the list without
            // blocking pushes.
            fireModelObjectChanged();
        }

        private void addSoftwares(ArrayList<Software> list)
        {
            synchronized (softwares)
            {
                for (Software mib : list)
                {
                    int index = softwares.indexOf(mib);
                    if (index >= 0)
                    {
                        // An existing entry with the same filename is replaced in place, keeping
                        // its position.
                        softwares.set(index, mib);
                    }
                    else
                    {
                        softwares.add(mib);
                    }
                }
            }
            fireModelObjectChanged();
        }
    }

    // Sends a subscription request for the software
    private void subscribeForSoftware()
    {
        SubscriptionRequest subReq = new SubscriptionRequest(ActivityConstants.SOFTWARE_SUBSCRIPTION);
        setRequestHeaderInformation(subReq);
        // After the subscription is accepted, changes arrive through SoftwareSubscriptionListener
        // registered in the constructor.
        subReq.setRequestType("subscribe");

        try
        {
            logger.fine("Sending software subscription request");
            String statusText = Translator.translate(TranslationId.SERV_JOB_SOFTMAN_SUBSCRIBING);
            ServerJob job = new ServerJob(subReq, statusText, new MessageListener()
            {
                public void newResponse(AbstractResponse response)
                {
                    logger.fine("Software subscription response received");
                    // The full list is read only after the subscription succeeds, so no pushed
                    // change is missed between the two steps.
                    readSoftwareList();
                }

                public void requestFailed(AbstractResponse excResp)
                {
                    logger.severe("Software subscription failed");
                }
            });
            messageBox.sendRequest(job);
        }
        catch (IOException e)
        {
            logger.log(Level.SEVERE, "Failed to send software subscription request", e);
        }
    }

    /**
     * Will start a new software list refresh operation.
     */
    public void readSoftwareList()
    {
        SoftwareListRequest request = new SoftwareListRequest();
        setRequestHeaderInformation(request);

        try
        {
            String statusText = Translator.translate(TranslationId.SERV_JOB_SOFTMAN_READ_LIST);
            ServerJob job = new ServerJob(request, statusText, new MessageListener()
            {
                public void newResponse(AbstractResponse response)
                {
                    logger.finest("Received response for software list");

                    SoftwareListResponse softwareListResp = (SoftwareListResponse) response;
                    // The list is refilled in place while its lock is held, so other callers
                    // lock on the same list object throughout.
                    synchronized (softwares)
                    {
                        // Replace all the data by the latest set
                        softwares.clear();
                        for (SoftwareListResponse.Software element : softwareListResp.getSoftwareList())
                        {
                            softwares.add(new Software(element.deviceType, element.version, element.parameterVersion,
                                    element.filename));
                        }
                    }

                    fireModelObjectChanged();
                }

                public void requestFailed(AbstractResponse excResp)
                {
                    logger.severe("Software list request failed");
                }
            });
            messageBox.sendRequest(job);
        }
        catch (IOException e)
        {
            logger.log(Level.SEVERE, "Could not refresh software list", e);
        }
    }
}
