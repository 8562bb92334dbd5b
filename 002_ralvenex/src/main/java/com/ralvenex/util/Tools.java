package com.ralvenex.util;

import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.MutableIntegerMonitor;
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
import java.io.OutputStream;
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

/**
 * Class offering various utilities and tools
 * 
 * 
 */
public class Tools {

    private static final Logger logger = Logger.getLogger(Tools.class.getName());

    /**
     * Take a collection of comparable objects, add all their elements and sort them with the "compareTo" method.
     * 
     * @param l Collection to add
     * @return sorted list containing collection elements
     */
    public static <T extends Comparable<T>> List<T> sortList(Collection<T> l) {
        List<T> result = new ArrayList<T>();
        // The input is copied first, so the caller's collection is never reordered.
        result.addAll(l);
        Collections.sort(result);
        return result;
    }

    /**
     * Take a list of objects and sort a copy of it with the given comparator.
     * 
     * @param l list of entries
     * @param comp Comparator to sort list with
     * @return sorted list of entries
     */
    public static <T> List<T> sortList(List<T> l, Comparator<T> comp) {
        List<T> result = new ArrayList<T>();
        result.addAll(l);
        Collections.sort(result, comp);
        return result;
    }

    /**
     * Read from a data stream and write to an outputstream (the
     * outputstream is closed at the end of the operation)
     * 
     * @param os outputstream to write data to 
     * @param is inputstream to read data from
     * @return true if operation finished without exceptions
     */
    public static boolean pipeData(OutputStream os, InputStream is) {
        byte[] buffer = new byte[16 * 1024];
        int howMuch = 0;
        try {
            // Copies the input in 16 KB chunks until end of stream. The input stream is never
            // closed here, and the output stream is not closed when an IOException occurs.
            while ((howMuch = is.read(buffer)) != -1) {
                os.write(buffer, 0, howMuch);
            }
            os.flush();
            os.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }


    /**
     * Get the application data storage directory
     * 
     * @return path to application data storage directory
     */
    public static String getApplicationDataDirectory() {
        String regKeyString;
        if (Config.is64Bit()) {
            // The Wow6432Node path is chosen when Config.is64Bit() is true.
            regKeyString = "Software\\Wow6432Node\\ASAB\\Portable Device Manager";
        } else {
            regKeyString = "Software\\ASAB\\Portable Device Manager";
        }
        String regValString = "AppDataDirectory";
        String regAppDataStoragePath = RegistryUtils.readString(regKeyString, regValString, RegistryUtils.HKLM);
        regKeyString = "Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders";
        regValString = "AppData";
        // The AppData value from the current user's Shell Folders key, with a separator appended.
        // If the lookup returns nothing, this is just the separator.
        String regAppDataPath = RegistryUtils.readString(regKeyString, regValString, RegistryUtils.HKCU) + File.separatorChar;
        String path = "";
        if (Config.isSet(SystemSetting.SYSPDM)) {
            // With SYSPDM set, the directory name is fixed and the HKLM AppDataDirectory value is
            // ignored.
            path = regAppDataPath + "SysPDM";
        } else {
            path = regAppDataPath + regAppDataStoragePath;
        }
        File appDir = new File(path);
        if (!appDir.isDirectory()) {
            // A failure to create the directory is only logged, and the path is returned anyway.
            if (!appDir.mkdirs()) {
                logger.warning("Unable to create application directory: " + appDir.getPath());
            }
        }
        return appDir.getPath();
    }

    /**
     * Get the client data storage directory
     * 
     * @return path to client data storage directory
     */
    public static String getClientDataDirectory() {
        String append = File.separator + "client";
        String path = getApplicationDataDirectory() + append;
        File clientDataDir = new File(path);
        if (!clientDataDir.isDirectory()) {
            if (!clientDataDir.mkdirs()) {
                logger.warning("Unable to create application directory: " + clientDataDir.getPath());
            }
        }
        return clientDataDir.getPath();
    }

    /**
     * Get the application installation directory
     * 
     * @return path to application installation directory, or an empty string if it is not set
     */
    public static String getApplicationInstallDirectory() {
        String regKeyString;
        if (Config.is64Bit()) {
            regKeyString = "Software\\Wow6432Node\\ASAB\\Portable Device Manager";
        } else {
            regKeyString = "Software\\ASAB\\Portable Device Manager";
        }
        String regValString = "InstallationDirectory";
        String regAppDataStoragePath = RegistryUtils.readString(regKeyString, regValString, RegistryUtils.HKLM);
        // an empty value means the registry does not contain the directory
        if (!regAppDataStoragePath.isEmpty()) { 
            regAppDataStoragePath += File.separator + "Server";
        }
        return regAppDataStoragePath;
    }

    /**
     * Encode a String to be XML compatible
     * 
     * @param in Input String to encode
     * @return Encoded String
     */
    public static String xmlEncode(String in) {
        // "&" must be replaced first, otherwise the "&" in the entities added below would be
        // encoded a second time.
        String result = in.replaceAll("&", "&amp;");
        result = result.replaceAll("<", "&lt;");
        result = result.replaceAll(">", "&gt;");
        result = result.replaceAll("\"", "&quot;");
        result = result.replaceAll("'", "&apos;");

        return result;
    }

    /**
     * Decode an XML encoded String
     * 
     * @param in Input String to decode
     * @return Decoded String
     */
    public static String xmlDecode(String in) {
        // "&amp;" is decoded last, so "&amp;lt;" decodes to "&lt;" and not to "<", making this
        // the inverse of xmlEncode.
        String result = in.replaceAll("&lt;", "<");
        result = result.replaceAll("&gt;", ">");
        result = result.replaceAll("&quot;", "\"");
        result = result.replaceAll("&apos;", "'");
        result = result.replaceAll("&amp;", "&");

        return result;
    }

    /**
     * Calculate the CRC32 checksum value of an input stream
     * 
     * @param is data to compute checksum for
     * @return 32 bit checksum, or 0 if the stream could not be read
     */
    public static long getChecksum(InputStream is) {
        try {
            CheckedInputStream cis = new CheckedInputStream(is, new CRC32());
            byte[] buf = new byte[128];
            while (cis.read(buf) >= 0) {
                // nothing to do here, we are interested only in the checksum
            }
            long checksum = cis.getChecksum().getValue();
            cis.close();
            is.close();
            return checksum;
        } catch (IOException e) {
            // A return value of 0 cannot be told apart from a stream whose real CRC is 0.
            return 0;
        }
    }

    /**
     * Read the data provided by an input stream
     * 
     * @param is data stream to read
     * @return byte array with the stream data
     */
    public static byte[] readStream(InputStream is) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[2048];
            int r = 0;
            while ((r = is.read(buf, 0, buf.length)) != -1)
                baos.write(buf, 0, r);
            baos.close();
        } catch (IOException e) {
            logger.log(Level.WARNING, "Could not read stream", e);
        }
        // If a read fails, the bytes read so far are returned. The input stream is not closed.
        return baos.toByteArray();
    }

    /**
     * Read a File object and return its content as byte array
     * 
     * @param theFile File to read
     * @return File content
     */
    public static byte[] readFile(File theFile) {
        // The array is sized from the file length when the method starts. If the read stops early
        // or fails, the rest of the array stays zero-filled.
        byte[] data = new byte[(int) theFile.length()];
        try {
            InputStream is = new FileInputStream(theFile);

            // Read in the bytes
            int offset = 0;
            // The loop relies on available(), which may report 0 before the end of the file. Files
            // larger than Integer.MAX_VALUE overflow the int cast.
            while (is.available() > 0) {
                offset += is.read(data, offset, is.available());
            }

            // Close the input stream
            is.close();
        } catch (FileNotFoundException e) {
            logger.log(Level.WARNING, "Could not read file " + theFile.getName(), e);
        } catch (IOException e) {
            logger.log(Level.WARNING, "Could not read file " + theFile.getName(), e);

        }
        return data;
    }

    /**
     * Convenience method to handle transactions. When a transaction is created
     * and sent to the server, a timeout callback is necessary and a negative
     * response from server.
     * 
     * Using this, that whole code can be condensed to a single line and it's
     * always the same one.
     * 
     * @param transaction Transaction used for this operation
     * @param panel Panel to show messages in, if needed
     * @param errorMessage Text to show if an error occurs
     */
    public static void handleTransaction(final Transaction<?> transaction, final Component panel, final String errorMessage) {
        // The listener is removed only on DONE. After TIMEOUT or ERROR it stays registered, and a
        // later status change can show the dialog again.
        transaction.addListener(new ModelObjectListener() {
            @Override
            public void modelObjectChanged(ModelObject o, Object old, Object n) {
                switch (transaction.getStatus()) {
                case DONE:
                    transaction.removeListener(this);
                    break;
                case TIMEOUT:
                case ERROR:
                    // The dialog is shown on whatever thread fires the status change.
                    JOptionPane.showMessageDialog(panel, errorMessage);
                    break;
                }
            }
        });
    }

    /**
     * Return the input if it is not null, otherwise the fallback value
     * 
     * @param input value to check
     * @param priorTo fallback value
     * @return input, or priorTo if input is null
     */
    public static String isNull(String input, String priorTo) {
        if (input != null) {
            return input;
        } else {
            return priorTo;
        }
    }

    /**
     * Create a deep copy of the given object
     * 
     * @param object object to copy
     * @return deep copy of the object
     */
    @SuppressWarnings("unchecked")
    public static <T> T deepCopy(T object) {

        T copy = null;
        try {
            FastByteArrayOutputStream fbos = new FastByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(fbos);
            oos.writeObject(object);
            oos.flush();
            oos.close();
            ObjectInputStream ois = new ObjectInputStream(fbos.getInputStream());
            // Returns null if serialization or deserialization fails. Every object reachable from
            // the argument must be Serializable.
            copy = (T) ois.readObject();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return copy;
    }

    /**
     * Wait up to 10 seconds for the transaction to finish
     * 
     * @param transaction Transaction to wait for
     * @return true if the transaction finished successfully
     */
    public static boolean waitForResult(final Transaction<?> transaction) {
        final MutableIntegerMonitor monitor = new MutableIntegerMonitor();
        // The count starts at 1, and the listener brings it back to 0 on DONE, TIMEOUT or ERROR.
        monitor.increase();
        final Transaction<Boolean> result = new Transaction<Boolean>();
        result.setData(false);

        transaction.addListener(new ModelObjectListener() {
            @Override
            public void modelObjectChanged(ModelObject o, Object old, Object n) {
                switch (transaction.getStatus()) {
                case DONE:
                    result.setData(true);
                    synchronized (monitor) {
                        monitor.decrease();
                    }
                    break;
                case TIMEOUT:
                case ERROR:
                    result.setData(false);
                    synchronized (monitor) {
                        monitor.decrease();
                    }
                    break;
                }
            }
        });

        // The check and the wait are not atomic together. If the status changes between them, no
        // notify is sent, so the method waits the full 10 s and then reads the count.
        if (monitor.get() > 0) {
            synchronized (monitor) {
                try {
                    monitor.wait(10000);
                    // The result is true only if the transaction finished and reported DONE.
                    result.setData(monitor.get() == 0 && result.getData());
                } catch (InterruptedException ignore) {

                }
            }
        }
        return result.getData();
    }

    /**
     * Create and start a new daemon thread with the provided Runnable and the provided name
     * 
     * @param runnable code to run in the thread
     * @param name name of the thread
     * @return the started thread
     */
    public static Thread createAndStartDaemonThread(final Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    public static boolean createAndRunThread(final Transaction<?> transaction) {
        // Mutex is an inner class, so an enclosing Tools instance is needed to create one.
        final Mutex mutex = new Tools().new Mutex();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                new Tools().waitForOperation(transaction, mutex);
            }
        });
        thread.start();

        synchronized (mutex) {
            // The loop guards against spurious wakeups. Interrupts are swallowed, so the calling
            // thread blocks until the transaction reports any status change, with no timeout.
            while (!mutex.isComplete()) {
                try {
                    mutex.wait();
                } catch (InterruptedException e) {}
            }
        }
        return mutex.isSuccess();
    }

    /**
     * Only registers the listener and returns, so the worker thread ends at once. Completion is
     * signalled from whichever thread fires the change.
     */
    private void waitForOperation(final Transaction<?> transaction, final Mutex mutex) {
        transaction.addListener(new ModelObjectListener() {
            @Override
            public void modelObjectChanged(ModelObject o, Object old, Object n) {
                switch (transaction.getStatus()) {
                case WORKING:
                    return;
                case DONE:
                    synchronized (mutex) {
                        mutex.setSuccess(true);
                    }
                    break;
                case TIMEOUT:
                case ERROR:
                    synchronized (mutex) {
                        mutex.setSuccess(false);
                    }
                    break;
                }
                // Every status but WORKING marks completion; only DONE gives success.
                synchronized (mutex) {
                    mutex.setComplete();
                    mutex.notifyAll();
                }
            }
        });
    }

    public class Mutex {
        private boolean complete = false;
        private boolean success = false;

        Mutex() {}

        public synchronized void setComplete() {
            complete = true;
        }

        public synchronized void setSuccess(boolean b) {
            success = b;
        }

        /**
         * The getters are not synchronized. The caller reads them inside synchronized(mutex),
         * which also locks this object.
         */
        public boolean isSuccess() {
            return success;
        }

        public boolean isComplete() {
            return complete;
        }
    }

    /**
     * Check if the given String contains digits only
     * 
     * @param myString String to check
     * @return true if the String is not empty and contains only digits
     */
    public static boolean containsOnlyDigits(String myString) {
        if (myString == null) {
            return false;
        }
        if (myString.length() == 0) {
            return false;
        }
        for (int i = 0; i < myString.length(); i++) {
            // Character.isDigit also accepts non-ASCII Unicode digits.
            if (!Character.isDigit(myString.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static enum Encoding {
        UTF8(new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF }, "utf-8"), UTF16BE(new byte[] { (byte) 0xfe, (byte) 0xff }, "utf-16"), UTF16LE(new byte[] {
                (byte) 0xff, (byte) 0xfe }, "utf-16"), UTF32BE(new byte[] { (byte) 0x00, (byte) 0x00, (byte) 0xfe, (byte) 0xff }, "utf32"), UTF32LE(
                new byte[] { (byte) 0xff, (byte) 0xfe, (byte) 0x00, (byte) 0x00 }, "utf32"), ;

        private byte[] bom;
        private String encoding;

        private Encoding(byte[] bom, String encoding) {
            this.bom = bom;
            this.encoding = encoding;
        }

        public String getName() {
            return encoding;
        }

        public boolean matches(byte[] data) {
            // Data shorter than the BOM never matches.
            if (bom.length > data.length) {
                return false;
            }
            for (int i = 0; i < bom.length; i++) {
                if (data[i] != bom[i]) {
                    return false;
                }
            }
            return true;
        }

        public static Encoding getEncoding(byte[] data) {
            // Checked in declaration order, so UTF16LE (FF FE) matches before UTF32LE (FF FE 00
            // 00). A UTF-32LE BOM is therefore read as UTF-16LE.
            for (Encoding enc : Encoding.values()) {
                if (enc.matches(data)) {
                    return enc;
                }
            }
            // Data with no recognised BOM, including empty data, is treated as UTF-8.
            return UTF8;
        }
    }

    /**
     * Convert data starting with a UTF-16 or UTF-32 byte order mark to UTF-8. Data without such a mark
     * is assumed to be UTF-8 already and is returned unchanged.
     * 
     * @param data input data in some encoding
     * @return utf-8 encoded data
     * @throws IOException
     */
    public static byte[] convertDataToUtf8(byte[] data) throws IOException {
        Encoding encoding = Encoding.getEncoding(data);
        if (encoding == Encoding.UTF8) {
            return data;
        }
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        InputStreamReader isr = new InputStreamReader(bis, encoding.getName());
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        OutputStreamWriter osw = new OutputStreamWriter(bos, "utf-8");
        int i;
        // Reading stops at a NUL character as well as at end of stream, because the test is "> 0".
        // The BOM character itself is decoded and written out as UTF-8.
        while ((i = isr.read()) > 0) {
            osw.write(i);
        }
        osw.close();
        bos.close();
        return bos.toByteArray();
    }
}
