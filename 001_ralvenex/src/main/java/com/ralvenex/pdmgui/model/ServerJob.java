/*
 * Immutable holder that pairs a request with a display description and the listener to notify,
 * handed to a message box as one job.
 */
package com.ralvenex.pdmgui.model;

import com.ralvenex.pdmgui.remote.AbstractRequest;
import com.ralvenex.pdmgui.remote.Job;
import com.ralvenex.pdmgui.remote.MessageListener;

/**
 * Simple class for creating jobs.
 *
 */
public final class ServerJob implements Job {
    private final String description;
    private final MessageListener listener;
    private final AbstractRequest request;

    /**
     * Argument order differs from field order: request first, then description, then listener.
     */
    public ServerJob(AbstractRequest request, String description, MessageListener listener) {
        this.description = description;
        this.listener = listener;
        this.request = request;
    }

    public final String getDescription() {
        return description;
    }

    public final MessageListener getListener() {
        return listener;
    }

    public AbstractRequest getRequest() {
        return request;
    }
}
