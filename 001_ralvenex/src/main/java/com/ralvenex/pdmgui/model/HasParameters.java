package com.ralvenex.pdmgui.model;

/**
 * An interface for objects that are associated with device parameters and the device type and the parameter version
 * is the relevant information that ties the object to a specific set of parameter values
 *
 */
public interface HasParameters extends HasDeviceType, HasParameterVersion
{
}
