/*
 * Sends typed requests to the server and reports each outcome through a Transaction object. Each
 * method stamps the logged-in user onto the request where it is called for, wraps the request in a
 * ServerJob with an anonymous MessageListener, and hands it to the shared message box. The
 * transaction is returned right after the hand-off. The listener later fills in its data and sets
 * DONE, TIMEOUT or ERROR. If building or sending the job throws an IOException, the transaction
 * comes back already marked ERROR. Callers must therefore check the transaction status before they
 * read its data.
 */
package com.ralvenex.gui;

import com.ralvenex.pdmgui.constants.StatusConstants;
import com.ralvenex.pdmgui.model.ServerJob;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.loginhandling.LoginManager;
import com.ralvenex.pdmgui.remote.AbstractRequest;
import com.ralvenex.pdmgui.remote.AbstractResponse;
import com.ralvenex.pdmgui.remote.MessageBox;
import com.ralvenex.pdmgui.remote.MessageListener;
import com.ralvenex.pdmgui.remote.devices.DeviceGetCertificatesRequestV2;
import com.ralvenex.pdmgui.remote.devices.DeviceGetCertificatesResponseV2;
import com.ralvenex.pdmgui.remote.devices.DeviceSaveCertificateRequest;
import com.ralvenex.pdmgui.remote.devices.DeviceSaveCertificateResponse;
import com.ralvenex.pdmgui.remote.keyvalue.CertificateGetRequest;
import com.ralvenex.pdmgui.remote.keyvalue.CertificateGetResponse;
import com.ralvenex.pdmgui.remote.keyvalue.ParameterGetRequest;
import com.ralvenex.pdmgui.remote.keyvalue.ParameterGetResponse;

import java.io.IOException;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * Generic class for getting objects from the server.
 * 
 * 
 */
abstract public class PdmServerObjectManager<T> extends PdmManager<T> {
    /**
     * Named after the runtime subclass, so log lines are attributed to the concrete manager.
     */
    private Logger logger = Logger.getLogger(getClass().getName());

    private MessageBox messageBox;

    private LoginManager loginManager;

    public PdmServerObjectManager(MessageBox messageBox, LoginManager loginManager) {
        super();
        this.messageBox = messageBox;
        this.loginManager = loginManager;
    }

    /**
     * Set the header information that is the same for all requests.
     * 
     */
    protected void setRequestHeaderInformation(AbstractRequest request) {
        // Uses the user name current at send time; the send methods below call this before the job
        // is built.
        request.setUserId(loginManager.getLoggedInUserName());
    }

    protected Transaction<Map<String, String>> sendCertificateGetRequest(CertificateGetRequest request, String description) {
        // Final so the anonymous listener can capture it and set the result when the response
        // arrives.
        final Transaction<Map<String, String>> transaction = new Transaction<Map<String, String>>();

        ServerJob job;
        try {
            job = new ServerJob(request, description, new MessageListener() {
                public void newResponse(AbstractResponse response) {
                    // Expects a CertificateGetResponse; a response of any other type makes this
                    // cast throw inside the callback.
                    CertificateGetResponse certificateResponse = (CertificateGetResponse) response;
                    transaction.setData(certificateResponse.getCertificates());
                    transaction.setStatus(Transaction.Status.DONE);
                }

                // Every failure, timeouts included, is reported as ERROR here.
                public void requestFailed(AbstractResponse response) {
                    transaction.setStatus(Transaction.Status.ERROR);
                }
            });
            messageBox.sendRequest(job);
        } catch (IOException e) {
            transaction.setStatus(Transaction.Status.ERROR);
        }
        return transaction;
    }

    protected Transaction<Vector<DeviceGetCertificatesResponseV2.CertInfo>> sendCertificateGetRequestV2(DeviceGetCertificatesRequestV2 request,
            String description) {
        final Transaction<Vector<DeviceGetCertificatesResponseV2.CertInfo>> transaction = new Transaction<Vector<DeviceGetCertificatesResponseV2.CertInfo>>();
        setRequestHeaderInformation(request);
        try {
            messageBox.sendRequest(new ServerJob(request, description, new MessageListener() {
                public void newResponse(AbstractResponse response) {
                    transaction.setData(((DeviceGetCertificatesResponseV2) response).getCertificates());
                    transaction.setStatus(Transaction.Status.DONE);
                }

                public void requestFailed(AbstractResponse response) {
                    // A REQUEST_TIMED_OUT status maps to TIMEOUT, so callers can tell timeouts
                    // apart from other failures, which map to ERROR.
                    transaction.setStatus(response.getStatus() == StatusConstants.REQUEST_TIMED_OUT ? Transaction.Status.TIMEOUT : Transaction.Status.ERROR);
                }
            }));
        } catch (IOException e) {
            transaction.setStatus(Transaction.Status.ERROR);
        }
        return transaction;
    }

    /**
     * The transaction data is the id the server gave the saved certificate.
     */
    protected Transaction<Integer> sendCertificateSaveRequest(DeviceSaveCertificateRequest request, String description) {
        final Transaction<Integer> transaction = new Transaction<Integer>();
        setRequestHeaderInformation(request);
        try {
            messageBox.sendRequest(new ServerJob(request, description, new MessageListener() {
                public void newResponse(AbstractResponse response) {
                    // The id field of the response becomes the transaction data.
                    transaction.setData(((DeviceSaveCertificateResponse) response).id);
                    transaction.setStatus(Transaction.Status.DONE);
                }

                public void requestFailed(AbstractResponse response) {
                    transaction.setStatus(response.getStatus() == StatusConstants.REQUEST_TIMED_OUT ? Transaction.Status.TIMEOUT : Transaction.Status.ERROR);
                }
            }));
        } catch (IOException e) {
            transaction.setStatus(Transaction.Status.ERROR);
        }
        return transaction;
    }

    protected Transaction<Map<String, String>> sendParameterGetRequest(ParameterGetRequest request, String description) {
        final Transaction<Map<String, String>> transaction = new Transaction<Map<String, String>>();
        setRequestHeaderInformation(request);
        String className = request.getClass().getName();
        // For example, "com.ralvenex.pdmgui.remote.keyvalue.ParameterGetRequest" gives
        // "ParameterGetRequest". If the name had no dot, lastIndexOf would return -1 and the whole
        // name would be kept. The result is used only in log messages.
        final String simpleClassName = className.substring(className.lastIndexOf(".") + 1);
        ServerJob job;
        try {
            logger.fine("Sending " + simpleClassName);
            job = new ServerJob(request, description, new MessageListener() {
                public void newResponse(AbstractResponse response) {
                    // Data is set before the status, so by the time a caller sees DONE the
                    // parameters are already stored.
                    logger.fine(simpleClassName + " response received");
                    ParameterGetResponse realResponse = (ParameterGetResponse) response;
                    transaction.setData(realResponse.getParameters());
                    transaction.setStatus(Transaction.Status.DONE);
                }

                public void requestFailed(AbstractResponse response) {
                    // Timeouts and other failures are logged at warning level with the request
                    // name; for other failures the status code is included.
                    if (response.getStatus() == StatusConstants.REQUEST_TIMED_OUT) {
                        logger.warning(simpleClassName + " timed out");
                        transaction.setStatus(Transaction.Status.TIMEOUT);
                    } else {
                        logger.warning(simpleClassName + " failed with status: "
                                + response.getStatus());
                        transaction.setStatus(Transaction.Status.ERROR);
                    }
                }
            });
            messageBox.sendRequest(job);
        } catch (IOException e) {
            // Send failures are logged only at fine level, unlike the warning level used for
            // failed responses.
            logger.fine("Unable to send " + simpleClassName);
            transaction.setStatus(Transaction.Status.ERROR);
        }
        return transaction;
    }

    /**
     * Sends a request and allows for responses with no data.
     */
    protected Transaction<Object> sendRequest(AbstractRequest request, String description) {
        // Used for requests whose response carries nothing this class reads, so on success only
        // the status is set.
        final Transaction<Object> transaction = new Transaction<Object>();
        setRequestHeaderInformation(request);
        String className = request.getClass().getName();
        final String simpleClassName = className.substring(className.lastIndexOf(".") + 1);
        ServerJob job;
        try {
            logger.fine("Sending " + simpleClassName);
            job = new ServerJob(request, description, new MessageListener() {
                public void newResponse(AbstractResponse response) {
                    logger.fine(simpleClassName + " response received");
                    // The response content is ignored and the transaction data stays unset.
                    transaction.setStatus(Transaction.Status.DONE);
                }

                public void requestFailed(AbstractResponse response) {
                    if (response.getStatus() == StatusConstants.REQUEST_TIMED_OUT) {
                        logger.warning(simpleClassName + " timed out");
                        transaction.setStatus(Transaction.Status.TIMEOUT);
                    } else {
                        logger.warning(simpleClassName + " failed with status: "
                                + response.getStatus());
                        transaction.setStatus(Transaction.Status.ERROR);
                    }
                }
            });
            messageBox.sendRequest(job);
        } catch (IOException e) {
            logger.fine("Unable to send " + simpleClassName);
            transaction.setStatus(Transaction.Status.ERROR);
        }
        // Its status may still be unset when this returns if no callback has run yet.
        return transaction;
    }

}
