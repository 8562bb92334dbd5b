/*
 * Sends a shutdown request to the server on behalf of the logged-in user. The request is tagged
 * with that user's name and handed to the message box as a job with a translated description.
 * Responses are ignored and a failed request is only logged at fine level. An IOException from
 * sending is logged as severe and not rethrown. clear() and refresh() do nothing.
 */
package com.ralvenex.pdmgui.model;

import com.ralvenex.pdmgui.model.loginhandling.LoginManager;
import com.ralvenex.pdmgui.remote.AbstractRequest;
import com.ralvenex.pdmgui.remote.AbstractResponse;
import com.ralvenex.pdmgui.remote.MessageBox;
import com.ralvenex.pdmgui.remote.MessageListener;
import com.ralvenex.pdmgui.remote.utils.ShutdownRequest;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ShutdownManager extends ModelObject {
    private static final Logger logger = Logger.getLogger(ShutdownManager.class.getName());
    private MessageBox messageBox;
    private LoginManager loginManager;

    public ShutdownManager(MessageBox messageBox, LoginManager loginManager) {
        this.loginManager = loginManager;
        this.messageBox = messageBox;
    }

    public void shutdown() {
        ShutdownRequest request = new ShutdownRequest();
        // The header is filled in before sending, so the request carries the user name that is
        // logged in at this moment.
        setRequestHeaderInformation(request);

        try {
            final String s = Translator.translate(
                    TranslationId.SERV_JOB_SHUTMAN_SHUTTING_DOWN);

            // A successful response needs no handling, so newResponse is left empty; only
            // requestFailed leaves a trace.
            messageBox.sendRequest(new ServerJob(request, s, new MessageListener() {
                public void newResponse(AbstractResponse r) {
                }

                public void requestFailed(AbstractResponse r) {
                    logger.fine("Shutdown request failed");
                }
            }));
        } catch (IOException e1) {
            logger.log(Level.SEVERE, "Shutdown failed", e1);
        }
    }

    /**
     * Sets only the user id; no other header field is touched.
     */
    private void setRequestHeaderInformation(AbstractRequest r) {
        r.setUserId(loginManager.getLoggedInUserName());
    }

    public void clear() {
        // currently nothing to clear here...
    }

    public void refresh() {
        // currently nothing to refresh here...
    }
}
