/*
 * Represents a major.minor.revision version, with integer major and minor parts and a fractional
 * revision, parsed leniently from dotted text. Comparison goes field by field in that order.
 * equals and compareTo also accept version strings, which they parse first. equalToVersion and
 * compatible look only at major and minor.
 */
package com.ralvenex.pdmgui.model.parameters;

import java.io.Serializable;
import java.util.StringTokenizer;

public class ParameterVersion implements Comparable<ParameterVersion>, Serializable
{
    private static final long serialVersionUID = -445992113970520247L;

    public static final ParameterVersion UNKNOWN = new ParameterVersion(0, 0, (double) 0);
    public static final ParameterVersion VERSION_1 = new ParameterVersion(1, 0, 0.0);
    public static final ParameterVersion VERSION_2 = new ParameterVersion(2, 0, 0.0);

    private int major;
    private int minor;
    private double revision;

    public ParameterVersion(int major, int minor, double revision)
    {
        this.major = major;
        this.minor = minor;
        this.revision = revision;
    }

    /**
     * A null string, or a first part that is not a number, leaves 0.0.0; parsing stops at the
     * first bad part and keeps the parts before it, so "1.x.3" gives 1.0.0.
     */
    public ParameterVersion(String versionString)
    {
        major = 0;
        minor = 0;
        revision = 0;

        if (versionString == null)
        {
            return;
        }

        StringTokenizer st = new StringTokenizer(versionString, "."); // Parse versionString for major, minor version
        try
        {
            if (st.hasMoreTokens())
            {
                major = Integer.parseInt(st.nextToken());
            }
            if (st.hasMoreTokens())
            {
                minor = Integer.parseInt(st.nextToken());
            }
            if (st.hasMoreTokens())
            {
                revision = Double.parseDouble(st.nextToken("\n").substring(1));
            }
        }
        catch (NumberFormatException e)
        {
            // Just keep the version that we got so far, don't process further
        }
    }

    public String getShortVersion()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(major);
        sb.append(".");
        sb.append(minor);
        return sb.toString();
    }

    public String getFullVersion()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(major);
        sb.append(".");
        sb.append(minor);
        sb.append(".");
        sb.append(revision);
        return sb.toString();
    }

    /**
     * Truncates the revision, so a revision of 3.4 prints as 3; toString uses this form, which can
     * drop digits that compareTo still sees.
     */
    public String getLongVersion()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(major);
        sb.append(".");
        sb.append(minor);
        sb.append(".");
        sb.append((int) revision);
        return sb.toString();
    }

    public int getMajor()
    {
        return major;
    }

    public int getMinor()
    {
        return minor;
    }

    public double getRevision()
    {
        return revision;
    }

    /**
     * Parts compare as numbers, not text, so 1.10 is greater than 1.9.
     */
    public int compareTo(ParameterVersion o)
    {
        if (major < o.getMajor())
            return -1;
        else if (major > o.getMajor())
            return 1;

        if (minor < o.getMinor())
            return -1;
        else if (minor > o.getMinor())
            return 1;

        if (revision < o.getRevision())
            return -1;
        else if (revision > o.getRevision())
            return 1;

        return 0;
    }

    public boolean isGreaterThan(ParameterVersion o)
    {
        return (compareTo(o) > 0) ? true : false;
    }

    public boolean isLessThan(ParameterVersion o)
    {
        return (compareTo(o) < 0) ? true : false;
    }

    public int compareTo(String o)
    {
        ParameterVersion p = new ParameterVersion(o);
        return compareTo(p);
    }

    /**
     * Unlike equals, this ignores the revision: 1.2.3 and 1.2.7 match here.
     */
    public boolean equalToVersion(ParameterVersion other)
    {
        return major == other.getMajor() && minor == other.getMinor();
    }

    @Override
    public boolean equals(Object o)

    {
        if (o instanceof String)
        {
            return compareTo(new ParameterVersion((String) o)) == 0;
        }
        else if (o instanceof ParameterVersion)
        {
            return compareTo((ParameterVersion) o) == 0;
        }
        else
        {
            return false;
        }
    }

    public static boolean compatible(String v1, String v2)
    {
        return compatible(new ParameterVersion(v1), new ParameterVersion(v2));
    }

    /**
     * True when the majors match and v2's minor is at least v1's: compatible("2.1", "2.3") is
     * true, compatible("2.3", "2.1") is false, and revisions play no part.
     */
    public static boolean compatible(ParameterVersion v1, ParameterVersion v2)
    {
        return v1.getMajor() == v2.getMajor() && v2.getMinor() >= v1.getMinor();
    }

    public static ParameterVersion parse(String version)
    {
        return new ParameterVersion(version);
    }

    public String toString()
    {
        return getLongVersion();
    }
}
