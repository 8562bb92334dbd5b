/*
 * Sends a template rename with the copy request's source and target id payload, changing only the
 * activity to TEMPLATE_RENAME.
 */
package com.ralvenex.pdmgui.remote.templates;

import com.ralvenex.pdmgui.constants.ActivityConstants;

public class TemplateRenameRequest extends TemplateCopyRequest {

	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.TEMPLATE_RENAME;
	}
}
