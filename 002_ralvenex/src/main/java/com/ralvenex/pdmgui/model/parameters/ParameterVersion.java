package com.ralvenex.pdmgui.model.parameters;

import java.io.Serializable;
import java.util.StringTokenizer;

/**
 * A version is either dotted numbers (major.minor.revision) or a hash string. The two are mutually
 * exclusive: hash is empty for numeric versions.
 */
public class ParameterVersion implements Comparable<ParameterVersion>, Serializable 
{
	private static final long serialVersionUID = -445992113970520247L;

	public static final ParameterVersion UNKNOWN = new ParameterVersion(0, 0, 0.0);
	public static final ParameterVersion VERSION_1 = new ParameterVersion(1, 0, 0.0);
	public static final ParameterVersion VERSION_2 = new ParameterVersion(2, 0, 0.0);
	public static final ParameterVersion VERSION_3 = new ParameterVersion(3, 0, 0.0);
	
	/**
	 * Any string at least this long that contains no dot is treated as a hash.
	 */
	public static final int HASH_LENGTH = 20;
	
	private int major;
	private int minor;
	private double revision;
	private String hash;
	
	public ParameterVersion(String version) 
	{
		major = 0;
		minor = 0;
		revision = 0.0;
		hash = new String();
		
		// A null input leaves the version at 0.0.0 with no hash, which equals UNKNOWN.
		if(version == null)
		{
			return;
		}

		if(isHash(version))
		{
			hash = version;
		}
		else
		{			
			StringTokenizer tokens = new StringTokenizer(version, ".");

			try
			{
				if(tokens.hasMoreTokens())
				{
					major = Integer.parseInt(tokens.nextToken());
				}

				if(tokens.hasMoreTokens())
				{
					minor = Integer.parseInt(tokens.nextToken());
				}

				if(tokens.hasMoreTokens())
				{
					revision = Double.parseDouble(tokens.nextToken("\n").substring(1));
				}
			}
			catch(NumberFormatException ex)
			{
				//Keep the components parsed so far.
			}
		}
	}
	
	public ParameterVersion(int major, int minor, double revision) 
	{
		this.major = major;
		this.minor = minor;
		this.revision = revision;
		hash = new String();
	}
	
	public String getShortVersion()
	{
		if(isHash())
		{
			return getHash();
		}
		else 
		{
			StringBuilder version = new StringBuilder();
			version.append(major);
			version.append(".");
			version.append(minor);

			return version.toString();
		}
	}
	
	public String getLongVersion()
	{
		StringBuilder version = new StringBuilder();
		version.append(major);
		version.append(".");
		version.append(minor);
		version.append(".");
		version.append((int)revision);
		
		return version.toString();
	}
	
	public String getFullVersion()
	{
		StringBuilder version = new StringBuilder();
		version.append(major);
		version.append(".");
		version.append(minor);
		version.append(".");
		version.append(revision);
		
		return version.toString();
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
	
	public String getHash() {
		return hash;
	}

	@Override
	public int compareTo(ParameterVersion compare) 
	{
		// A hash always sorts above a numeric version, whichever side it is on.
		if(isHash())
		{
			if(compare.isHash())
			{
				return hash.compareTo(compare.hash);
			}
			else
			{
				return 1;
			}
		}

		if(compare.isHash())
		{
			return -1;
		}

		if(major < compare.getMajor())
		{
			return -1;
		}
		else if(major > compare.getMajor())
		{
			return 1;
		}

		if(minor < compare.getMinor())
		{
			return -1;
		}
		else if(minor > compare.getMinor())
		{
			return 1;
		}

		if(revision < compare.getRevision())
		{
			return -1;
		}
		else if(revision > compare.getRevision())
		{
			return 1;
		}

		return 0;
	}

	public boolean isGreaterThan(ParameterVersion compare)
	{
		return compareTo(compare) > 0;
	}
	
	public boolean isLessThan(ParameterVersion compare)
	{
		return compareTo(compare) < 0;
	}
	
	public int compareTo(String compare)
	{
		return compareTo(new ParameterVersion(compare));
	}
	
    /**
     * Compares only Major and Minor version numbers.
     * 
     * @return Returns true if the two versions match.
     */
	public boolean equalToVersion(ParameterVersion version)
	{
		if(isHash())
		{
			return hash.equals(version.hash);
		}
		return major == version.getMajor() && minor == version.getMinor();
	}
	
	/**
	 * String arguments are parsed and compared by value. hashCode is not overridden to match this
	 * equality.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if(obj instanceof String)
		{
			return compareTo(new ParameterVersion((String) obj)) == 0;
		}
		if(obj instanceof ParameterVersion)
		{
			return compareTo((ParameterVersion)obj) == 0;
		}

		return false;
	}
	
	public boolean isHash()
	{
		return hash != null && !hash.isEmpty();
	}
	
	public static boolean isHash(String version)
	{
		return version.length() >= HASH_LENGTH && !version.contains(".");
	}

	/**
	 * Compares only Major and Minor version numbers. Currently assumes backwards compatibility - later versions must not us module parameters that are no longer supported in older versions.
	 * 
	 * @return Returns true if template version and XML in memory are compatible.
	 */
	public static boolean compatible(String currentVersion, String templateVersion)
	{
		return compatible(new ParameterVersion(currentVersion), new ParameterVersion(templateVersion));
	}
	
	/**
	 * Compares only Major and Minor version numbers. Currently assumes backwards compatibility - later versions must not us module parameters that are no longer supported in older versions.
	 * 
	 * @return Returns true if template version and XML in memory are compatible.
	 */
	public static boolean compatible(ParameterVersion currentVersion, ParameterVersion templateVersion)
	{
		//Two hashes are always compatible.
		if(currentVersion.isHash() && templateVersion.isHash())
		{
			return true;
		}
		else //Otherwise both must be integer versions.
		{
			//Same major version and template minor version greater than or equal to this one.
			if(currentVersion.getMajor() == templateVersion.getMajor())
			{
				if(templateVersion.getMinor() >= currentVersion.getMinor())
				{
					return true;
				}
			}
			
			return false;
		}
	}
	
	public static ParameterVersion parse(String version)
	{
		return new ParameterVersion(version);
	}
	
	@Override
	public String toString()
	{
		if(isHash())
		{
			return getHash();
		}
		return getLongVersion();
	}
}
