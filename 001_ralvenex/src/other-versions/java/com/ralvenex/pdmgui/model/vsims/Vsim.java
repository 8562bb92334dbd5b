package com.ralvenex.pdmgui.model.vsims;

import com.ralvenex.pdmgui.model.HasParameters;
import com.ralvenex.pdmgui.model.parameters.ParameterVersion;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

/**
 *
 * This represents a vsim, as received from the embedded PDM.
 *
 * The status code is mapped to a Status value. A synchronized vsim (code 100)
 * becomes SYNCHRONIZED_SAVED (1000) when it has a corresponding entry in the
 * PDM database and SYNCHRONIZED_NOT_SAVED (1001) otherwise.
 */
public final class Vsim implements HasParameters {

  /**
   * Codes 1000 and 1001 are never sent by the PDM; they are produced locally from code 100 and the
   * database flag.
   */
  public enum Status
  {
    /**
     * UNKNOWN and SYNCHRONIZED have empty display text; SYNCHRONIZED is always mapped away in the
     * constructor.
     */
    UNKNOWN(0, ""),
    SYNCHRONIZED(100, ""),
    SYNCHRONIZED_SAVED(1000, Translator.translate(TranslationId.VSIM_STATUS_SYNCHED_SAVED)),
    SYNCHRONIZED_NOT_SAVED(1001, Translator.translate(TranslationId.VSIM_STATUS_SYNCHED_NOT_SAVED)),
    NOT_SYNCHED(101, Translator.translate(TranslationId.VSIM_STATUS_NOT_SYNCHED)),
    SYNC_IN_PROGRESS(102, Translator.translate(TranslationId.VSIM_STATUS_SYNC_IN_PROGRESS)),
    SYNC_ERROR(103, Translator.translate(TranslationId.VSIM_STATUS_SYNC_ERROR)),
    SYNC_TIMEOUT(104, Translator.translate(TranslationId.VSIM_STATUS_SYNC_TIMEOUT)),
    NO_SUCH_KEY(105, Translator.translate(TranslationId.VSIM_STATUS_NO_SUCH_KEY)),
    ILLEGAL_VALUE(106, Translator.translate(TranslationId.VSIM_STATUS_ILLEGAL_VALUE)),
    ALL_REJECTED(107, Translator.translate(TranslationId.VSIM_STATUS_ALL_REJECTED)),
    SOME_REJECTED(108, Translator.translate(TranslationId.VSIM_STATUS_SOME_REJECTED)),
    SAVE_IN_PROGRESS(109, Translator.translate(TranslationId.VSIM_STATUS_SAVE_IN_PROGRESS)),
    SAVE_ERROR(110, Translator.translate(TranslationId.VSIM_STATUS_SAVE_ERROR)),
    SAVE_TIMEOUT(111, Translator.translate(TranslationId.VSIM_STATUS_SAVE_TIMEOUT)),
    READ_IN_PROGRESS(112, Translator.translate(TranslationId.VSIM_STATUS_READ_IN_PROGRESS)),
    COMMUNICATION_FAILURE(113, Translator.translate(TranslationId.VSIM_STATUS_COM_FAILURE)),
    LICENCE_ERROR(114, Translator.translate(TranslationId.VSIM_STATUS_LICENSE_ERROR)),
    BUSY(115, Translator.translate(TranslationId.VSIM_STATUS_BUSY)),
    PARAMETER_VERSION_CONFLICT(116, Translator.translate(TranslationId.VSIM_STATUS_VERSION_CONFLICT)),
    DEVICE_DISABLED(117, Translator.translate(TranslationId.VSIM_STATUS_DEVICE_DISABLED)),
    QUEUED_GENERIC(120, Translator.translate(TranslationId.VSIM_STATUS_QUEUED_GENERIC)),
    QUEUED_READ(121, Translator.translate(TranslationId.VSIM_STATUS_QUEUED_READ)),
    QUEUED_SYNC(122, Translator.translate(TranslationId.VSIM_STATUS_QUEUED_SYNC)),
    QUEUED_SAVE(123, Translator.translate(TranslationId.VSIM_STATUS_QUEUED_SAVE)),
    QUEUED_SET(124, Translator.translate(TranslationId.VSIM_STATUS_QUEUED_SET));

    private int statusCode;
    private String text;

    private Status(int statusCode, String text)
    {
      this.statusCode = statusCode;
      this.text = text;
    }

    public int getCode()
    {
      return statusCode;
    }

    /**
     * An unmatched four-digit code falls back to its first three digits, e.g. "1234" tries "123",
     * its three-digit base status. A null code throws.
     */
    public static Status getStatus(String statusCode)
    {
      for (Status status : Status.values())
      {
        // An exact string match, so "0100" does not equal "100".
        if ( statusCode.equals(Integer.toString(status.getCode())))
        {
          return status;
        }
      }
      if ( statusCode.length() == 4)
      {
        return getStatus(statusCode.substring(0,3));
      }
      return UNKNOWN;
    }

    @Override
    public String toString()
    {
      return text;
    }
  }

  private final String vsimId;
  private final String deviceType;
  private final String parameterVersion;
  private final String deviceId;
  private final boolean online;
  private final boolean isInDb;
  private final Status status;
  private final int progress; // percentage complete
  private final String lastRunTemplate;

  public Vsim(String vsimId, String deviceType, String parameterVersion)
  {
    // Offline, not in the database, an empty status code that resolves to UNKNOWN, and progress
    // -1, which means no progress.
    this(vsimId, deviceType, "", parameterVersion, false, false, "", -1, "");
  }

  public Vsim(String vsimId, String deviceType,
              String deviceId, String parameterVersion, boolean online,
              boolean isInDb, String statusCode, int progress, String templateName)
  {
    this.vsimId = vsimId;
    this.deviceType = deviceType;
    this.deviceId = deviceId;
    this.parameterVersion = parameterVersion;
    this.online = online;
    this.isInDb = isInDb;
    this.lastRunTemplate = templateName;
    Status temp = Status.getStatus(statusCode);
    // Code 100 is split by isInDb, e.g. code "100" with isInDb true yields SYNCHRONIZED_SAVED.
    if (temp == Status.SYNCHRONIZED)
    {
      this.status = (isInDb) ? Status.SYNCHRONIZED_SAVED : Status.SYNCHRONIZED_NOT_SAVED;
    }
    else
    {
      this.status = temp;
    }
    this.progress = progress;
  }

  public String getVsimId()
  {
    return vsimId;
  }

  @Override
  public String getDeviceType()
  {
    return deviceType;
  }

  @Override
  public String getParameterVersion()
  {
    return parameterVersion;
  }

  public String getDeviceId()
  {
    return deviceId;
  }

  public boolean isOnline()
  {
    return online;
  }

  public String getLastRunTemplate()
  {
    return lastRunTemplate;
  }

  @Override
  public String toString()
  {
    return vsimId;
  }

  @Override
  public boolean equals(Object anotherObject)
  {
    if (anotherObject instanceof Vsim)
    {
      Vsim other = (Vsim) anotherObject;
      // Identity is the id plus the device type; the remaining fields are ignored, so a status
      // change still compares equal.
      return vsimId.equals(other.vsimId) && getDeviceType().equals(other.getDeviceType());
    }
    return super.equals(anotherObject);
  }

  @Override
  public int hashCode()
  {
    // Concatenation agrees with equals, though different pairs such as "a"+"bc" and "ab"+"c"
    // collide.
    return (vsimId+getDeviceType()).hashCode();
  }

  public boolean isInDb()
  {
    return isInDb;
  }

  public Status getStatus()
  {
    return status;
  }

  public int getProgress()
  {
    return progress;
  }

  /**
   * -1 is the no-progress marker set by the short constructor.
   */
  public boolean hasProgress()
  {
    return progress != -1;
  }

  /**
   * If the given object has the same device type as this vsim, and its parameter version
   * is compatible with that of this Vsim, this method returns true. Otherwise, it returns false.
   *
   * @param obj2 The other object to compare with
   * @return true if the given object is has parameters compatible with those of this Vsim. False otherwise.
   */
  public boolean isCompatibleWithDevice(HasParameters obj2)
  {
    if ( ! getDeviceType().equals(obj2.getDeviceType()))
    {
      return false;
    }
    String v1 = getParameterVersion();
    String v2 = obj2.getParameterVersion();
    // This vsim's version goes first here; isCompatibleWithTemplate passes the pair the other way
    // round.
    boolean compatible = ParameterVersion.compatible(v1, v2);
    return compatible;
  }

  /**
   * If the given object has the same device type as this vsim, and will produce parameters that are compatible
   * of this Vsim, this method returns true. Otherwise, it returns false.
   *
   * @param obj2 The other object to compare with
   * @return true if the given object will produce parameters compatible with those of this Vsim. False otherwise.
   */
  public boolean isCompatibleWithTemplate(HasParameters obj2)
  {
    if ( ! getDeviceType().equals(obj2.getDeviceType()))
    {
      return false;
    }
    // The template version goes first, the reverse of isCompatibleWithDevice.
    return ParameterVersion.compatible(obj2.getParameterVersion(), getParameterVersion());
  }
}
