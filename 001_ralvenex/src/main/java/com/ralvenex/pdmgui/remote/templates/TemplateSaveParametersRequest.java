package com.ralvenex.pdmgui.remote.templates;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Request to send values of changed parameters of the template,
 * 
 */
public class TemplateSaveParametersRequest extends AbstractRequest {

	private String templateId;
	private String deviceType;
	private String parameterVersion;

	/**
	 * Holds one changed parameter as its symbolic name and new value.
	 */
	private final class ParameterValue {
		public String symbolicName;
		public String newValue;
	}

	/**
	 * Starts empty, so sending with no added parameters still writes an empty parameters element.
	 */
	private ArrayList<ParameterValue> values = new ArrayList<TemplateSaveParametersRequest.ParameterValue>();

	public TemplateSaveParametersRequest() {
		super();
	}

	@Override
	protected void dataToXml(Node root) {
		Document doc = root.getOwnerDocument();

		// The elements are built first and appended at the end. The order templateid, devicetype,
		// parameterversion, parameters does not follow the order in which they are created.
		final Element data = doc.createElement("data");
		final Element id = doc.createElement("templateid");
		final Element version = doc.createElement("parameterversion");
		final Element type = doc.createElement("devicetype");
		final Element parameters = doc.createElement("parameters");

		// Id, type and version must all be set beforehand, since each becomes a text node.
		id.appendChild(doc.createTextNode(templateId));
		type.appendChild(doc.createTextNode(deviceType));
		version.appendChild(doc.createTextNode(parameterVersion));

		// Parameters are written in the order they were added, duplicates included, each as
		// symbolic_name followed by value.
		for (ParameterValue p : values) {
			final Element parameter = doc.createElement("parameter");
			final Element symbolicName = doc.createElement("symbolic_name");
			final Element value = doc.createElement("value");
			symbolicName.appendChild(doc.createTextNode(p.symbolicName));
			value.appendChild(doc.createTextNode(p.newValue));
			parameter.appendChild(symbolicName);
			parameter.appendChild(value);
			parameters.appendChild(parameter);
		}

		data.appendChild(id);
		data.appendChild(type);
		data.appendChild(version);
		data.appendChild(parameters);
		root.appendChild(data);
	}

	/**
	 * Set the deviceType of the template.
	 * 
	 * @param dev
	 *            the deviceType
	 */
	public void setDeviceType(String dev) {
		this.deviceType = dev;
	}

	/**
	 * Set the template Id.
	 * 
	 * @param temp
	 *            the templateId
	 */
	public void setTemplateId(String temp) {
		this.templateId = temp;
	}

	/**
	 * Set the parameter version.
	 * 
	 * @param version
	 *            the parameterVersion
	 */
	public void setParameterVersion(String version) {
		this.parameterVersion = version;
	}

	/**
	 * Add a modified parameter.
	 * 
	 * @param name
	 *            the symbolic name of the parameter
	 * @param value
	 *            the value of the parameter
	 */
	public void addParameter(String name, String value) {
		// Every call appends a new entry; adding the same name twice sends it twice.
		ParameterValue p = new ParameterValue();
		p.symbolicName = name;
		p.newValue = value;
		values.add(p);
	}

	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.TEMPLATE_SAVE;
	}
}
