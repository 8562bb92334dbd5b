package com.ralvenex.util;

import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.settings.Config;
import com.ralvenex.pdmgui.settings.SystemSetting;
import com.ralvenex.util.deepcopy.FastByteArrayOutputStream;

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

import javax.swing.JOptionPane;

public class Tools
{
  private static final Logger logger = Logger.getLogger(Tools.class.getName());

  /**
   * Sort a Collection using Collections.sort().
   * @see Collections 
   *
   * @param c the Collection to sort
   * @return a sorted List
   */
  public static <T extends Comparable<T>> List<T> sortList(Collection<T> c)
  {
    // Copies into a new list so the caller's collection is never reordered; the elements must be
    // mutually comparable or sort throws.
    List<T> list = new ArrayList<T>();
    list.addAll(c);
    Collections.sort(list);
    return list;
  }

  /**
   * Sort a list with Collections.sort() using a comparator.
   * @see Collections
   *
   * @param list the list to sort
   * @param comparator a comparator
   * @return a sorted list
   */
  public static <T> List<T> sortList(List<T> list, Comparator<T> comparator)
  {
    // Sorts a copy, so the list passed in keeps its order.
    List<T> sortList = new ArrayList<T>();
    sortList.addAll(list);
    Collections.sort(sortList, comparator);
    return sortList;
  }

  /**
   * Get full path to application data directory.
   * 
   * @return name of directory where application data is stored.
   */
  public static String getApplicationDataDirectory()
  {
    final String registryKey = "Software\\ASAB\\Portable Device Manager";
    final String registryValue = "AppDataDirectory";
    final String root = "HKEY_LOCAL_MACHINE";
    final String defaultDirectoryName = RegistryUtils.readString(registryKey, registryValue, root);

    final String appDataKey = "Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders";
    final String appDataValue = "AppData";
    final String appDataRoot = "HKEY_CURRENT_USER";
    // The separator is added here, so the folder name is appended directly after it.
    final String appDataDirectory = RegistryUtils.readString(appDataKey, appDataValue, appDataRoot) + File.separatorChar;
    File directory = null;
    String appDir = "";
    // With SYSPDM set, the data folder is "SysPDM" under AppData; otherwise the name comes from
    // the registry value.
    if (Config.isSet(SystemSetting.SYSPDM))
    {
      appDir = appDataDirectory + "SysPDM";
    }
    else
    {
      appDir = appDataDirectory + defaultDirectoryName;
    }
    directory = new File(appDir);

    // A failure to create the folder is only logged, and the path is still returned, so callers
    // may get a directory that does not exist.
    if (!directory.isDirectory())
    {
      if (!directory.mkdirs())
      {
        logger.warning("Unable to create application directory: " + directory.getPath());
      }
    }
    return directory.getPath();
  }

  /**
   * Get full path to application client data directory.
   *
   * @return name of directory where application data is stored.
   */
  public static String getClientDataDirectory()
  {
    String clientDataDirectory = getApplicationDataDirectory() + File.separator + "client";
    File directory = new File(clientDataDirectory);

    if (!directory.isDirectory())
    {
      if (!directory.mkdirs())
      {
        logger.warning("Unable to create application directory: " + directory.getPath());
      }
    }
    return directory.getPath();
  }

  /**
   * Get full path to the installation directory.
   * 
   * @return name of directory where application is installed.
   */
  public static String getApplicationInstallDirectory()
  {
    final String key = "Software\\ASAB\\Portable Device Manager";
    final String value = "InstallationDirectory";
    final String root = "HKEY_LOCAL_MACHINE";

    final String directory = RegistryUtils.readString(key, value, root);
    // An empty registry value is returned as is, so callers never get a bare "Server" path.
    if (directory.isEmpty())
    {
      return directory;
    }
    return directory + File.separator + "Server";
  }

  /**
   * Returns the string with all xml specific characters encoded.
   * 
   * @param input
   *          String that should be converted
   * @return Encoded String
   */
  public static String xmlEncode(String input)
  {
    // "&" must be replaced first; otherwise the "&" inside the entities added later would be
    // escaped again, e.g. "<" would become "&amp;lt;".
    return input.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("'", "&apos;");
  }

  /**
   * Returns the string with all xml specific characters decoded.
   * 
   * @param input
   *          String that should be converted
   * @return Decoded String
   */
  public static String xmlDecode(String input)
  {
    // "&amp;" is decoded last so that escaped entities are not decoded twice
    return input.replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&quot;", "\"").replaceAll("&apos;", "'").replaceAll("&amp;", "&");
  }

  /**
   * Returns the crc32 checksum of data in stream.
   * 
   * Input stream is closed when calculation is finished.
   * 
   * @param stream
   *          InputStream with data
   * @return crc32 checksum
   */
  public static long getChecksum(InputStream stream)
  {
    try
    {
      CheckedInputStream checksum = new CheckedInputStream(stream, new CRC32());
      byte[] buf = new byte[128];
      // Reading drives the CRC update, so the stream must be drained to its end before the value
      // is taken.
      while (checksum.read(buf) >= 0)
      {
      }
      long result = checksum.getChecksum().getValue();
      checksum.close();
      stream.close();
      return result;
    }
    catch (IOException e)
    {
      // A read error gives 0, which cannot be told apart from data whose CRC really is 0.
      return 0;
    }
  }

  /**
   * Returns all data in stream as byte array.
   * 
   * Input stream is not closed when reading is finished.
   * 
   * @param inputStream
   *          InputStream with data
   * @return data
   */
  public static byte[] readStream(InputStream inputStream)
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try
    {
      byte[] buffer = new byte[2048];
      int r;
      while ((r = inputStream.read(buffer, 0, buffer.length)) != -1)
      {
        out.write(buffer, 0, r);
      }
      out.close();
    }
    catch (IOException e)
    {
      // On a read error the bytes read so far are still returned, not an empty array.
      logger.log(Level.WARNING, "Could not read stream", e);
    }
    return out.toByteArray();
  }

  /**
   * Returns all data in file as byte array.
   * 
   * @param file
   *          file containing data
   * @return data
   */
  public static byte[] readFile(File file)
  {
    // The array is sized from the file length up front, so a failed read returns an array of that
    // length filled with zeros.
    byte[] data = new byte[(int) file.length()];
    try
    {
      InputStream inputStream = new FileInputStream(file);
      int bytesRead = 0;
      while (inputStream.available() > 0)
      {
        bytesRead += inputStream.read(data, bytesRead, inputStream.available());
      }
      inputStream.close();
    }
    catch (FileNotFoundException e)
    {
      logger.log(Level.WARNING, "Could not read file " + file.getName(), e);
    }
    catch (IOException e)
    {
      logger.log(Level.WARNING, "Could not read file " + file.getName(), e);
    }
    return data;
  }

  /**
   * Handles the events when a transaction is receieved
   * 
   * @param transaction
   *          Transaction that should be handled
   */
  public static void handleTransaction(final Transaction<?> transaction, final Component panel, final String errorMessage)
  {
    // The listener removes itself only on DONE. After TIMEOUT or ERROR it stays registered, so
    // every later change shows the dialog again.
    transaction.addListener(new ModelObjectListener()
    {
      @Override
      public void modelObjectChanged(ModelObject modelObject, Object property, Object value)
      {
        switch (transaction.getStatus())
        {
          case DONE:
            transaction.removeListener(this);
            break;
          case TIMEOUT:
          case ERROR:
            JOptionPane.showMessageDialog(panel, errorMessage);
            break;
          default:
            break;
        }
      }
    });
  }

  /**
   * Helper method to insert default values into text fields that can be null.
   * 
   * @param text
   *          Text that can be null.
   * @param defaultValue
   *          Default value.
   * @return If text is not null it is returned, otherwise the default value is returned.
   */
  public static String isNull(String text, String defaultValue)
  {
    if (text != null)
    {
      return text;
    }
    return defaultValue;
  }

  /**
   * Returns a deep copy of a given object.
   * 
   * @param object
   *          Object to copy
   * @return Deep copy
   */
  @SuppressWarnings("unchecked")
  public static <T> T deepCopy(T object)
  {
    // Every object in the graph must be serializable; any failure returns null instead of
    // throwing.
    T copy = null;
    try
    {
      FastByteArrayOutputStream baos = new FastByteArrayOutputStream();
      ObjectOutputStream oos = new ObjectOutputStream(baos);
      oos.writeObject(object);
      oos.flush();
      oos.close();
      copy = (T) new ObjectInputStream(baos.getInputStream()).readObject();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    catch (ClassNotFoundException e)
    {
      e.printStackTrace();
    }
    return copy;
  }

  /**
   * Help method for creating and starting a daemon thread
   * 
   * @param runnable
   *          Runnable that will be invoked in the thread
   * @param name
   *          Name of the thread
   * @return Thread that was created
   */
  public static Thread createAndStartDaemonThread(Runnable runnable, String name)
  {
    Thread thread = new Thread(runnable, name);
    thread.setDaemon(true);
    thread.start();
    return thread;
  }

  /**
   * Executes the given transaction in a separate thread. Waits for it to complete and returns success.
   * 
   * @param transaction
   *          Transaction to be run
   * @return True if transaction where run successfull. False otherwise.
   */
  public static boolean createAndRunThread(final Transaction<?> transaction)
  {
    // Mutex is an inner class, so creating one needs an enclosing Tools instance.
    final Mutex mutex = (new Tools()).new Mutex();
    (new Thread(new Runnable()
    {
      public void run()
      {
        (new Tools()).waitForOperation(transaction, mutex);
      }
    })).start();

    synchronized (mutex)
    {
      // The loop guards against spurious wakeups. Interrupts are swallowed, so the caller blocks
      // until the listener reports a change.
      while (!mutex.isComplete())
      {
        try
        {
          mutex.wait();
        }
        catch (InterruptedException e)
        {
        }
      }
    }
    return mutex.isSuccess();
  }

  /**
   * Every status but WORKING completes the wait; WORKING is ignored and the wait goes on. Only
   * DONE gives success.
   */
  private void waitForOperation(final Transaction<?> operation, final Mutex mutex)
  {
    operation.addListener(new ModelObjectListener()
    {
      @Override
      public void modelObjectChanged(ModelObject modelObject, Object property, Object value)
      {
        switch (operation.getStatus())
        {
          case DONE: synchronized (mutex)
            {
              mutex.setSuccess(true);
            }
            break;
          case ERROR:
          case TIMEOUT: synchronized (mutex)
            {
              mutex.setSuccess(false);
            }
            break;
          case WORKING:
            return;
        }
        synchronized (mutex)
        {
          mutex.setComplete();
          mutex.notifyAll();
        }
      }
    });
  }

  public class Mutex
  {
    private boolean complete = false;
    private boolean success = false;

    Mutex()
    {
      // Nothing to do in the constructor.
    }

    public synchronized void setComplete()
    {
      complete = true;
    }

    public synchronized void setSuccess(boolean success)
    {
      this.success = success;
    }

    public boolean isSuccess()
    {
      return success;
    }

    public boolean isComplete()
    {
      return complete;
    }
  }

  /**
   * Check if a String only contains digits.
   * @param s the object to be checked
   * @return true if s consist of only digits, false otherwise
   */
  public static boolean containsOnlyDigits(String s)
  {
    if (s != null && s.length() != 0)
    {
      for (int i = 0; i < s.length(); i++)
      {
        if (!Character.isDigit(s.charAt(i)))
        {
          return false;
        }
      }
      return true;
    }
    return false;
  }

  public static enum Encoding
  {
    /**
     * The first match in declaration order wins. Data starting FF FE 00 00 matches UTF16LE before
     * UTF32LE is checked.
     */
    UTF8(new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF }, "utf-8"), UTF16BE(new byte[] { (byte) 0xFE, (byte) 0xFF }, "utf-16"), UTF16LE(new byte[] { (byte) 0xFF,
      (byte) 0xFE }, "utf-16"), UTF32BE(new byte[] { 0, 0, (byte) 0xFE, (byte) 0xFF }, "utf32"), UTF32LE(new byte[] { (byte) 0xFF, (byte) 0xFE, 0, 0 }, "utf32");

    private byte[] bom;
    private String encoding;

    Encoding(byte[] bom, String encoding)
    {
      this.bom = bom;
      this.encoding = encoding;
    }

    public String getName()
    {
      return encoding;
    }

    public boolean matches(byte[] data)
    {
      if (bom.length > data.length) return false;
      for (int i = 0; i < bom.length; i++)
      {
        if (data[i] != bom[i]) return false;
      }
      return true;
    }

    public static Encoding getEncoding(byte[] data)
    {
      for (Encoding e : values())
      {
        if (e.matches(data)) return e;
      }
      // Data without a recognised byte order mark is treated as UTF-8 and returned unchanged by
      // convertDataToUtf8.
      return UTF8;
    }
  }

  public static byte[] convertDataToUtf8(byte[] data) throws IOException
  {
    Encoding encoding = Encoding.getEncoding(data);
    if (encoding == Encoding.UTF8) return data;

    ByteArrayInputStream bais = new ByteArrayInputStream(data);
    InputStreamReader isr = new InputStreamReader(bais, encoding.getName());

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    OutputStreamWriter writer = new OutputStreamWriter(baos, "utf-8");
    int read;
    // The loop stops at the end of input and also at a character with value 0.
    while ((read = isr.read()) > 0)
    {
      writer.write(read);
    }
    writer.close();
    baos.close();
    return baos.toByteArray();
  }
}
