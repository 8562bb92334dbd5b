package com.ralvenex.pdmgui.model.parameters;

/**
 * Notified when the user has asked for help on a parameter.
 */
public interface ParameterHelpRequestListener {

	/**
	 * Called with the parameter the user asked help for.
	 */
	public void showHelpRequest(Parameter parameter);
}
