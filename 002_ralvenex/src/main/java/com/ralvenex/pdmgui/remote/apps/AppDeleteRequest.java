/*
 * Builds the XML payload for an application delete request. A caller supplies a list of maps
 * through setApps, and dataToXml turns each map into an app element with filename, packagename and
 * version children. These are wrapped in an apps element, which goes inside a data element
 * appended to the parent node.
 */
package com.ralvenex.pdmgui.remote.apps;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AppDeleteRequest extends AbstractRequest
{
    /**
     * Each map is read only by the keys filename, packagename and version, and any other keys are
     * ignored. The list must be set before dataToXml runs, because it is iterated without a null
     * check.
     */
    private Vector<HashMap<String, String>> apps;

    public AppDeleteRequest()
    {
    }

    public void setApps(Vector<HashMap<String, String>> v)
    {
        this.apps = v;
    }

    @Override
    protected ActivityConstants getActivityId()
    {
        return ActivityConstants.APP_DELETE;
    }

    @Override
    protected void dataToXml(Node parent)
    {
        Document doc = parent.getOwnerDocument();
        Element appsElement = doc.createElement("apps");
        Iterator<HashMap<String, String>> iterator = apps.iterator();
        while (iterator.hasNext())
        {
            HashMap<String, String> app = iterator.next();
            Element appElement = doc.createElement("app");

            Element node = doc.createElement("filename");
            node.appendChild(doc.createTextNode((String) app.get("filename")));
            appElement.appendChild(node);

            node = doc.createElement("packagename");
            node.appendChild(doc.createTextNode((String) app.get("packagename")));
            appElement.appendChild(node);

            node = doc.createElement("version");
            node.appendChild(doc.createTextNode((String) app.get("version")));
            appElement.appendChild(node);

            appsElement.appendChild(appElement);
        }
        // The data element is appended only after every app entry is built, so an empty list still
        // sends data holding an empty apps element.
        Element d = doc.createElement("data");
        d.appendChild(appsElement);
        parent.appendChild(d);
    }
}
