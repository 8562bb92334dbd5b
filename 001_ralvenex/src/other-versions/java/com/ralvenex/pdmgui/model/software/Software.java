package com.ralvenex.pdmgui.model.software;

import com.ralvenex.pdmgui.model.ImportableFile;
import com.ralvenex.pdmgui.model.parameters.ParameterVersion;

/**
 * Model class that represents a software for a device.
 */
public class Software implements ImportableFile
{
    // The supported/compatible device type
    String deviceType;
    // The firmware version of the software
    String firmwareVersion;
    // The parameter version object
    ParameterVersion parameterVersion;
    // The filename on the server
    String filename;

    /**
     * Creates a software representation.
     */
    public Software(String deviceType, String firmwareVersion, String parameterVersion, String filename)
    {
        this.deviceType = deviceType;
        this.firmwareVersion = firmwareVersion;
        // The raw string is wrapped here, so only the short form from ParameterVersion is exposed
        // through getShortParameterVersion.
        this.parameterVersion = new ParameterVersion(parameterVersion);
        this.filename = filename;
    }

    /**
     * Returns the supported device type.
     */
    public String getDeviceType()
    {
        return deviceType;
    }

    /**
     * Returns the file name.
     */
    public String getFilename()
    {
        return filename;
    }

    /**
     * Returns the software firmware version.
     */
    public String getFirmwareVersion()
    {
        return firmwareVersion;
    }

    /**
     * Returns the short version of the parameter version.
     */
    public String getShortParameterVersion()
    {
        return parameterVersion.getShortVersion();
    }

    @Override
    public String toString()
    {
        return filename;
    }

    /**
     * Identity is the filename alone: device type and versions are ignored, so two entries with
     * the same filename are equal and replace each other in the manager list.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof Software)
        {
            return filename.equals(((Software) obj).filename);
        }
        else if (obj instanceof String)
        {
            return filename.equals((String) obj);
        }
        else
        {
            return super.equals(obj);
        }
    }
}
