/*
 * Declares access to an object's device type string for implementing types.
 */
package com.ralvenex.pdmgui.model;

public interface HasDeviceType
{
    String getDeviceType();
}
