package com.ralvenex.pdmgui.model;

/**
 * Represents a Transaction that can be used to trigger different views
 * 
 * 
 */
public class Transaction<E> extends ModelObject {

    public static enum Status {
        WORKING, DONE, ERROR, TIMEOUT, NOSPACE
    }

    private E data;
    private Status status = Status.WORKING;
    /**
     * "" means no error, and callers compare against it.
     */
    private String errorMessage = "";

    /**
     * Default constructor of a transaction
     */
    public Transaction() {

    }

    /**
     * Create a new Transaction with a ModelObjectListener
     */
    public Transaction(ModelObjectListener listener) {
        addListener(listener);
    }

    public synchronized void setData(E data) {
        this.data = data;
    }

    public void refresh() {

    }

    public void clear() {

    }

    public synchronized E getData() {
        return this.data;
    }

    /**
     * Gets the error message if an error occurred.
     * An empty error message stands for "No error"
     * @return
     */
    public synchronized String getErrorMessage()
    {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage)
    {
        synchronized(this) {
            this.errorMessage = errorMessage;
        }
    }

    public synchronized Status getStatus() {
        return status;
    }

    /**
     * Listeners are notified only on an actual change, so setting the same status twice fires
     * once. The new status is passed as both the old and new value.
     */
    public synchronized void setStatus(Status status) {
        if (this.status != status) {
            synchronized (this) {
                this.status = status;
            }
            fireModelObjectChanged(status, status);
        }
    }
}
