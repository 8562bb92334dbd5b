/*
 * Defines operations on a device of type T, each returning a Transaction: reading and saving
 * parameters with changed values and removed names, reading and saving certificates, and
 * describing several devices.
 */
package com.ralvenex.pdmgui.model.parameters;

import com.ralvenex.pdmgui.model.Transaction;

import java.util.Map;
import java.util.Set;

public interface ParameterManager<T> {
    Transaction<Map<String, String>> getParameters(T device);

    Transaction<?> saveParameters(T device, Map<String, String> parameters, Set<String> removed);

    Transaction<Map<String, String>> getCertificates(T device);

    Transaction<?> saveCertificate(T device, String certificateName, byte[] certificateData);

    Transaction<?> setDescription(T[] ids, String description);
}
