/*
 * Callback contract that reports whether an export succeeded or failed, with error messages.
 */
package com.ralvenex.pdmgui.model.vsims;

import java.util.List;

public interface ExportListener
{
  void exportSucceeded();

  void exportFailed(List<String> errors);
}
