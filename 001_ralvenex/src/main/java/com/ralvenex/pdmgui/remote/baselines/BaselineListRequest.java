/*
 * Builds the body of a baseline-list request: a single empty data element with no fields, sent
 * under the BASELINE_LIST activity id.
 */
package com.ralvenex.pdmgui.remote.baselines;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import org.w3c.dom.Node;

public class BaselineListRequest extends AbstractRequest{

	protected void dataToXml(Node body) {
		body.appendChild(
				body.getOwnerDocument().createElement("data"));
	}

	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.BASELINE_LIST;
	}

}
