package com.ralvenex.pdmgui.model.parameters;

import com.ralvenex.pdmgui.model.Transaction;

import java.util.Map;

/**
 * Manager to handle operations that deal with parameters
 */
public interface ParameterManager<T> {

    /**
     * Fetch parameters from the managed object
     */
    public Transaction<Map<String, String>> getParameters(T obj);

    /**
     * Pass new parameters to the managed object for storage
     */
    public Transaction<?> saveParameters(T obj, Map<String, String> parameters);

    /**
     * Fetch certificate parameters from the managed object
     */
    public Transaction<Map<String, String>> getCertificates(T obj);

    /**
     * Save a certificate to the managed object
     */
    public Transaction<?> saveCertificate(T obj, String certName, byte[] certData);
}
