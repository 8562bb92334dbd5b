/*
 * Orders objects by the parameter version they report: two HasParameters instances are compared by
 * parsing each version string into a ParameterVersion, and any other pairing counts as equal.
 */
package com.ralvenex.pdmgui.model.parameters;

import com.ralvenex.pdmgui.model.HasParameters;

import java.util.Comparator;

public class ParameterVersionComparator implements Comparator<Object>
{
    public int compare(Object a, Object b)
    {
        if (a instanceof HasParameters && b instanceof HasParameters)
        {
            String aVersionString = ((HasParameters) a).getParameterVersion();
            String bVersionString = ((HasParameters) b).getParameterVersion();
            
            // A null version string parses to 0.0.0, so it sorts before any version with a
            // positive major.
            ParameterVersion aVersion = ParameterVersion.parse(aVersionString);
            ParameterVersion bVersion = ParameterVersion.parse(bVersionString);
    
            return aVersion.compareTo(bVersion);
        }
        else
        {
            return 0;
        }
    }
}
