/*
 * Builds a login request whose data element holds a userid element and a password element, filled
 * from setLoginUser and setPassword. Both setters need to run before dataToXml, which reads the
 * fields directly.
 */
package com.ralvenex.pdmgui.remote.utils;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class LoginRequest extends AbstractRequest {
    private String username;
    private String password;
    
    @Override
    protected void dataToXml(Node node) {
    	Document doc = node.getOwnerDocument();
    	Element data = doc.createElement("data");
    	// These locals shadow the fields of the same names, so the stored values are read through
    	// this.
    	Element username = doc.createElement("userid");
    	Element password = doc.createElement("password");

    	username.appendChild(doc.createTextNode(this.username));
    	password.appendChild(doc.createTextNode(this.password));
    	data.appendChild(username);
    	data.appendChild(password);
    	node.appendChild(data);

    }
    
    @Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.LOGIN;
	}

    public void setLoginUser(String login_user) {
        this.username = login_user;
    }

    public void setPassword(String password) {
        this.password = password;
    }

}
