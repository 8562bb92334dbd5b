/*
 * Declares access to an object's parameter version string for implementing types.
 */
package com.ralvenex.pdmgui.model;

public interface HasParameterVersion
{
    String getParameterVersion();
}
