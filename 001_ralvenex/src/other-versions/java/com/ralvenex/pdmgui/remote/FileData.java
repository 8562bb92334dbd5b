/*
 * Holds one upload source: a byte array, a plain file, or a named entry inside a zip package,
 * which may be nested in further packages. getInputStream and getLength pick the source by which
 * fields are set. Only the four-argument constructor sets up the zip case, with the entry's size
 * and checksum supplied up front. Otherwise, getChecksum computes the checksum lazily from the
 * stream and caches it.
 */
package com.ralvenex.pdmgui.remote;

import com.ralvenex.pdmgui.model.software.SoftwareManager;
import com.ralvenex.pdmgui.presentation.filehandling.FileImportDialog;
import com.ralvenex.util.Tools;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * FileData class represents data used during file upload.<br>
 * Data for upload can be a File, a byte array or inside a zip package
 * <br>
 */
public class FileData
{
	private final static Logger logger = Logger.getLogger( SoftwareManager.class.getName() );

	private File file = null;
	private long fileSize = 0;
	private String filenameInZipFile = null;
	private byte[] data = null;
	private long checksum = 0;
	/**
	 * This flag marks checksum as valid, so getChecksum returns the stored value without reading
	 * the data.
	 */
	private boolean haveChecksum = false;
	
	public FileData( byte[] data )
	{
		this.file = null;
		this.data = data;
	}

	public FileData( File file )
	{
		this.file = file;
		this.data = null;
	}

	public FileData( File file, long fileSize, long checksum, String filenameInZipFile )
	{
		this.file = file;
		this.fileSize = fileSize;
		this.checksum = checksum;
		this.filenameInZipFile = filenameInZipFile;
		this.haveChecksum = true;
		
		this.data = null;
	}

	public byte[] getBytes()
	{
		return data;
	}

	/**
	 * @return the InputStream that can be used to read from file data
	 */
	public InputStream getInputStream()
	{
		// The zip case needs both file and filenameInZipFile. The entry is found by scanning, and
		// the first match wins, whether at the top level or inside a nested package.
		if( file != null && filenameInZipFile != null )
		{
            try
            {
				ZipInputStream zin = new ZipInputStream( new BufferedInputStream( new FileInputStream( file ) ) );
				ZipEntry ze = null;
				while( ( ze = zin.getNextEntry() ) != null )
				{
					// Entries ending in a package extension are searched as nested archives before
					// the scan moves on.
					if( isPackage(ze.getName()) )
					{
						InputStream nestedInp =  getInpStream(zin);
						if ( nestedInp != null )
							return nestedInp;
					}
					else
					{
						// The name must equal the full entry path exactly. The returned stream
						// sits at that entry's data and stays open for the caller to read and
						// close.
						if ( ze.getName().equals(filenameInZipFile) )
							return zin;
					}
					// closeEntry skips the rest of a non-matching entry so getNextEntry can
					// advance.
					zin.closeEntry();
				}
            }
            catch( Exception e )
            {
                logger.log( Level.SEVERE, "Failed to read file from withing package", e );
            }
            return null;
		}
		else if( file != null )
		{
			{
                try
                {
                    return new FileInputStream( file );
                }
                catch( FileNotFoundException e )
                {
                    logger.log( Level.SEVERE, "Could not find file ", e );
                }
            }
            return null;
		}
		else if( data != null )
		{
			return new ByteArrayInputStream( data );
		}
		return null;
	}


	public InputStream getInpStream( ZipInputStream in )
	{
		// Wrapping the outer stream, which sits at a package entry, reads that entry's bytes as
		// another archive. Recursion handles any depth of nesting.
		ZipInputStream zin = new ZipInputStream( in );
		try
		{
			ZipEntry ze = null;
			while( ( ze = zin.getNextEntry() ) != null )
			{
				if( isPackage(ze.getName()) )
				{
					InputStream nestedInp = getInpStream(zin);
					if ( nestedInp != null )
						return nestedInp;
				}
				else
				{
					if ( ze.getName().equals(filenameInZipFile) )
						return zin;
				}
				zin.closeEntry();
			}
		}
		catch( Exception e )
		{
			logger.log( Level.SEVERE, "Failed to read file from within package", e );
		}
		// A null result means the nested archive held no match, and the caller's loop goes on with
		// its own entries.
		return null;
	}

	/**
	 * @return the length of the data
	 */
	public long getLength()
	{
		if( file != null && filenameInZipFile != null )
		{
    		// For a zip entry, file.length() would give the archive's size, so the supplied entry
    		// size is used instead; for example, a 2048-byte entry inside a 10 MB package reports
    		// 2048.
    		return fileSize;
    	}
    	else if( data != null )
		{
			return data.length;
		}
		else if( file != null )
		{
			return file.length();
		}
		else
		{
			return 0;
		}
	}
	
	/**
	 * @return <code>true</code> if there's no data. <code>false</code> otherwise.
	 */
	public boolean isEmpty()
	{
		// filenameInZipFile plays no part here; emptiness depends only on having a file or bytes.
		return data == null && file == null;
	}
	
	/**
	 * @return the checksum for FileData
	 */
	public long getChecksum()
	{
		// The checksum is computed at most once. An empty FileData without a supplied checksum
		// returns 0.
		if( !haveChecksum && !this.isEmpty() )
		{
			checksum = Tools.getChecksum( getInputStream() );
			haveChecksum = true;
		}
		return checksum;
	}

	private boolean isPackage( String fileName )
    {
        String[] packageExtensions = FileImportDialog.PACKAGE_EXTENSIONS;
        for( String extension : packageExtensions )
        {
            // The match is a case-sensitive suffix test against each extension.
            if( fileName.endsWith( extension ) )
            {
                return true;
            }
        }
        return false;
    }
}
