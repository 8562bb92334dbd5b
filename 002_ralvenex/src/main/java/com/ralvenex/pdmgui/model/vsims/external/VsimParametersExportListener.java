/*
 * Receives the outcome of an export: success, or failure with messages.
 */
package com.ralvenex.pdmgui.model.vsims.external;

import java.util.List;

public interface VsimParametersExportListener {
	public void exportSucceeded();

	public void exportFailed(List<String> errors);
}
