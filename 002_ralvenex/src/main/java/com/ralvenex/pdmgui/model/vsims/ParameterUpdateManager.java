package com.ralvenex.pdmgui.model.vsims;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.model.Change;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ServerJob;
import com.ralvenex.pdmgui.model.loginhandling.LoginManager;
import com.ralvenex.pdmgui.remote.AbstractResponse;
import com.ralvenex.pdmgui.remote.MessageBox;
import com.ralvenex.pdmgui.remote.MessageListener;
import com.ralvenex.pdmgui.remote.SubscriptionRequest;
import com.ralvenex.pdmgui.remote.vsims.VsimParameterSubscriptionResponse;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Subscribe to parameter updates from the server. 
 *
 */
public class ParameterUpdateManager extends ModelObject {

	private static final Logger logger = Logger.getLogger(ParameterUpdateManager.class.getName());
    private final MessageBox messageBox;
	private final LoginManager loginManager;
	private final ParameterSubscriptionListener parameterSubscriptionListener;
	private final VsimManager vsimManager;
	/**
	 * Set to true once a subscribe request has been sent, and back to false once an unsubscribe
	 * request has been sent or the user is logged out.
	 */
	private boolean subscribed;
    
	/**
	 * Constructor for ParameterUpdateManager
	 * @param msgBox the message box to use for sending and receiving messages
	 * @param loginManager contains login information
	 * @param vsimManager manager for vsim data
	 */
    public ParameterUpdateManager(MessageBox msgBox, LoginManager loginManager, VsimManager vsimManager) {
    	// The listener is registered before the other fields are assigned; it reads vsimManager
    	// only when a message arrives.
    	this.parameterSubscriptionListener  = new ParameterSubscriptionListener();
    	
    	//Parameter update subscription listener
    	msgBox.addActivitySubscriber(ActivityConstants.PARAMETERS_SUBSCRIPTION, parameterSubscriptionListener);

        messageBox = msgBox;
        this.loginManager = loginManager;
    	this.vsimManager = vsimManager;
    	subscribed = false;
    }

    /**
     * Subscribe to updates if the user is logged in and not already subscribed
     */
    @Override
    public void refresh() {
    	if(!subscribed) {
    	    subscribeForUpdates();
    	}
    }

    /**
     *  Unsubscribe to updates if the user is logged in and already subscribed
     */
    @Override
    public void clear() {
    	if(subscribed) {
    	    unSubscribeForUpdates();
    	}
    }
    
    //Subscribes for parameter updates
    private void subscribeForUpdates() {
    	if(subscribed) return;
    	// Without a logged-in user no request is sent and refresh silently does nothing.
    	if(!loginManager.isLoggedIn()) return;
    	
    	SubscriptionRequest subscrRequest = new SubscriptionRequest(ActivityConstants.PARAMETERS_SUBSCRIPTION);
    	subscrRequest.setUserId(loginManager.getLoggedInUserName());

    	subscrRequest.setRequestType("subscribe");
		try {
			logger.fine("Parameter update subscription request");

            MessageListener dummyResponseListener = new MessageListener() {
                @Override
                public void newResponse(AbstractResponse response) {
                    logger.fine("Parameter update subscription response received");
                }

				@Override
				public void requestFailed(AbstractResponse response) {
                    logger.severe("Parameter update subscription failed");
				}										                
            };

            ServerJob job = new ServerJob(subscrRequest, "Subscribing to parameter updates", dummyResponseListener);
            messageBox.sendRequest(job);
            subscribed = true;
		} catch (IOException ex) {
			logger.log(Level.SEVERE, "Failed to send parameter update subscription request",  ex);
		} 
    }
    
    //Unsubscribes from parameter updates
    private void unSubscribeForUpdates() {
    	// Without an active subscription this method returns at once.
    	if(!subscribed) return;
    	// Logged out, the connection and its subscription are gone; the next refresh subscribes again.
    	if(!loginManager.isLoggedIn()) {
    		subscribed = false;
    		return;
    	}
    	
    	SubscriptionRequest subscrRequest = new SubscriptionRequest(ActivityConstants.PARAMETERS_SUBSCRIPTION);
    	subscrRequest.setUserId(loginManager.getLoggedInUserName());
    	
    	subscrRequest.setRequestType("unsubscribe");
		try {
			logger.fine("Parameter update unsubscription request");

            MessageListener dummyResponseListener = new MessageListener() {
                @Override
                public void newResponse(AbstractResponse response) {
                    logger.fine("Parameter update unsubscription response received");
                }

				@Override
				public void requestFailed(AbstractResponse response) {
                    logger.severe("Parameter update unsubscription failed");
				}										                
            };

            ServerJob job = new ServerJob(subscrRequest, "Unsubscribing to parameter updates", dummyResponseListener);
            messageBox.sendRequest(job);
            subscribed = false;
		} catch (IOException ex) {
			logger.log(Level.SEVERE, "Failed to send parameter update unsubscription request",  ex);
		}
    }

    //Listens for parameter update subscription
    private class ParameterSubscriptionListener implements MessageListener {
        
        @Override
        public void newResponse(AbstractResponse response) {
        	VsimParameterSubscriptionResponse resp = (VsimParameterSubscriptionResponse)response;
        	Set<Vsim> vsims = new HashSet<Vsim>();
        	// Ids unknown to the vsim manager are dropped, so the update may hold fewer vsims than
        	// the server listed, possibly none.
        	for(Long vsimId : resp.getVsims()) {
        		Vsim v = vsimManager.getVsim(vsimId);
        		if(v != null) {
        			vsims.add(v);
        		}
        	}
        	ParameterUpdate parameterUpdate = new ParameterUpdate(vsims, resp.getParameters());
            // Listeners receive the update as a MODIFIED change even when its vsim set is empty.
            fireModelObjectChanged(parameterUpdate, Change.MODIFIED);                       
        }

        @Override
        public void requestFailed(AbstractResponse response) {
        }
    }

}
