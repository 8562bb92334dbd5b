/*
 * Declares access to the file name of an object that can be imported.
 */
package com.ralvenex.pdmgui.model;

public interface ImportableFile
{
    String getFilename();
}
