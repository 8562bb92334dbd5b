package com.ralvenex.pdmgui.model.vsims;

import com.ralvenex.pdmgui.model.HasDescription;
import com.ralvenex.pdmgui.model.HasParameters;
import com.ralvenex.pdmgui.model.parameters.ParameterVersion;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Container class for data about a vSIM.
 * 
 */
public final class Vsim implements HasParameters, HasDescription {
   
   /** Key for the vSIM id. */
   public static String VSIM_ID = "id";
   /** Key for the telephone call number. */
   public static String CALL_NO = "no";
   /** Key for the device type. */
   public static String DEVICE_TYPE = "dt";
   /** Key for the device-specific device id. */
   public static String DEVICE_ID = "di";
   /** Key for the parameter version. */
   public static String PARAMETER_VERSION = "pv";
   /** Key for the online flag. */
   public static String ONLINE = "on";
   /** Key for the isSavedInDB flag. */
   public static String SAVED_IN_DB = "db";
   /** Key for the status. */
   public static String STATUS = "ps";
   /** Key for the progress. */
   public static String PROGRESS = "p";
   /** Key for the last run template. */
   public static String LAST_RUN_TEMPLATE = "lrt";
   /** Key for the locked-by-id value. */
   public static String LOCKED = "l";
   /** "True" xml constant. */
   public static String TRUE = "t";
   /** Key for the description. */
   public static String DESCRIPTION = "d";
   /** Key for the login time. */
   public static String LOGIN_TIME = "lt";
   /** Key for the master IP address. */
   public static String MASTER_IP = "mip";
   /** Key for the DH IP address. */
   public static String DH_IP = "dhip";
   /** Key for the current call number. */
   public static String CURRENT_CALL_NO = "cno";
   /** Key for the capabilities. */
   public static String CAPABILITIES = "cs";
   /** Key for a capability. */
   public static String CAPABILITY = "c";

   /**
    * Status of a vSIM.
    */
   public static enum Status {
      /** Status unknown. */
      UNKNOWN(0, ""),
      
      /** Synchronized; replaced by SYNCHRONIZED_SAVED or SYNCHRONIZED_NOT_SAVED when a vSIM is created. */
      SYNCHRONIZED(100, ""),
      /** Synchronized and the vsim object is saved in the vsim db. */
      SYNCHRONIZED_SAVED(1000, Translator.translate(TranslationId.VSIM_STATUS_SYNCHED_SAVED)),
      /** Synchronized and the vsim object is NOT saved in the vsim db. */
      SYNCHRONIZED_NOT_SAVED(1001, Translator.translate(TranslationId.VSIM_STATUS_SYNCHED_NOT_SAVED)),
      
      /** Not synchronized. */
      NOT_SYNCHED(101, Translator.translate(TranslationId.VSIM_STATUS_NOT_SYNCHED)),
      /** Synchronization in progress. */
      SYNC_IN_PROGRESS(102, Translator.translate(TranslationId.VSIM_STATUS_SYNC_IN_PROGRESS)),
      /** Synchronization error. */
      SYNC_ERROR(103, Translator.translate(TranslationId.VSIM_STATUS_SYNC_ERROR)),
      /** Synchronization timeout. */
      SYNC_TIMEOUT(104, Translator.translate(TranslationId.VSIM_STATUS_SYNC_TIMEOUT)),

      /** Key not found in device parameters. */
      NO_SUCH_KEY(105, Translator.translate(TranslationId.VSIM_STATUS_NO_SUCH_KEY)),
      /** Illegal value for device parameter. */
      ILLEGAL_VALUE(106, Translator.translate(TranslationId.VSIM_STATUS_ILLEGAL_VALUE)),
      
      /** All keys were rejected. */
      ALL_REJECTED(107, Translator.translate(TranslationId.VSIM_STATUS_ALL_REJECTED)),
      /** Some keys were rejected. */
      SOME_REJECTED(108, Translator.translate(TranslationId.VSIM_STATUS_SOME_REJECTED)),
      
      /**
       * Status code 109; like every code here, getStatus matches it against the received value as
       * a decimal string, so each code must stay unique.
       */
      SAVE_IN_PROGRESS(109, Translator.translate(TranslationId.VSIM_STATUS_SAVE_IN_PROGRESS)),
      SAVE_ERROR(110, Translator.translate(TranslationId.VSIM_STATUS_SAVE_ERROR)),
      SAVE_TIMEOUT(111, Translator.translate(TranslationId.VSIM_STATUS_SAVE_TIMEOUT)),
      
      READ_IN_PROGRESS(112, Translator.translate(TranslationId.VSIM_STATUS_READ_IN_PROGRESS)),

      // General errors:
      /** Communication failure. */
      COMMUNICATION_FAILURE(113, Translator.translate(TranslationId.VSIM_STATUS_COM_FAILURE)),
      
      /** License error. */
      LICENCE_ERROR(114, Translator.translate(TranslationId.VSIM_STATUS_LICENSE_ERROR)),

      /** Busy. */
      BUSY(115, Translator.translate(TranslationId.VSIM_STATUS_BUSY)),
      
      /**
       * Status code 116, matched by getStatus through its decimal string form.
       */
      PARAMETER_VERSION_CONFLICT(116, Translator.translate(TranslationId.VSIM_STATUS_VERSION_CONFLICT)),
      
      /**
       * Status code 117, matched by getStatus through its decimal string form.
       */
      DEVICE_DISABLED(117, Translator.translate(TranslationId.VSIM_STATUS_DEVICE_DISABLED)),

      // States dependent on pending config attempts:
      /** This vsim is queued up for generic configuration. */
      QUEUED_GENERIC(120, Translator.translate(TranslationId.VSIM_STATUS_QUEUED_GENERIC)),
      /** This vsim is queued up for read configuration. */
      QUEUED_READ(121, Translator.translate(TranslationId.VSIM_STATUS_QUEUED_READ)),
      /** This vsim is queued up for sync configuration. */
      QUEUED_SYNC(122, Translator.translate(TranslationId.VSIM_STATUS_QUEUED_SYNC)),
      /** This vsim is queued up for vsim save configuration. */
      QUEUED_SAVE(123, Translator.translate(TranslationId.VSIM_STATUS_QUEUED_SAVE)),
      /** This vsim is queued up for configuration setting. */
      QUEUED_SET(124, Translator.translate(TranslationId.VSIM_STATUS_QUEUED_SET));

      
      /** The status code for this Status object. */
      private int statusCode;
      
      /** The text for this status. */
      private String text;

      /**
       * Constructor.
       * 
       * @param statusCode
       *           Vsim status code.
       * @param text
       *           Text for the status.
       */
      private Status(int statusCode, String text) {
         this.statusCode = statusCode;
         this.text = text;
      }
      
      /**
       * Getter for the status code.
       * 
       * @return the code
       */
      public int getCode() {
         return statusCode;
      }
      
      /**
       * Get a status object based on the given value.
       * 
       * @param value
       *           Status text version of a code.
       * 
       * @return status object
       */
      public static Status getStatus(String value) {
         // Exact match first: "1000" returns SYNCHRONIZED_SAVED before the four-digit fallback
         // below is tried. A null value throws NullPointerException here.
         for (Status s : values()) {
            if (value.equals(Integer.toString(s.getCode()))) {
               return s;
            }
         }

         // Unmatched four-digit codes are looked up by their first three digits.
         if (value.length() == 4) {
            // Only the first three digits are kept, e.g. "1042" becomes "104", which yields the
            // base status SYNC_TIMEOUT. The shorter string cannot be four long again, so the
            // recursion stops after one step.
            return getStatus(value.substring(0, 3));
         }

         // Any text that matches no code, including an empty string, maps to UNKNOWN rather than
         // failing.
         return UNKNOWN;
      }
      
      /**
       * Returns the status as a human-readable string.
       * 
       * @return String describing status.
       */
      @Override
      public String toString() {
         // Text for UNKNOWN and SYNCHRONIZED is the empty string; every other constant carries a
         // translated text fixed when the enum class is loaded.
         return text;
      }
   }
   
   private final long id;
   private final String vsimId;
   private final String deviceType;
   private final String deviceId;
   private final String parameterVersion;
   private final boolean online;
   private final boolean isInDb;
   private final Status status;
   private final int progress;
   private final String lastRunTemplate;
   private final long locked;
   private final String description;
   private final String messagingId;
   private final Date loginTime;
   private final String masterIP;
   private final String dhIP;
	/**
	 * Filled only from tags that VsimCapability recognises; tags it does not know are dropped.
	 */
	private final Set<VsimCapability> capabilities;

   /**
    * Computed once, because every field it depends on is final, and it uses the same three values
    * that equals compares.
    */
   private final int hashCode;
   
   /**
    * Create a vSIM data container object.
    * Most metadata are set to "unknown values".
    * 
    * @param id          Id of the vSIM in the app server.
    * @param vsimId      User id. This is the primary id used to refer to a vSIM from a user perspective.
    * @param deviceType  Device type. Same as a device template file type.
    * @param paramVersion   Revision of the device type.
    */
   public Vsim(long id, String vsimId, String deviceType, String paramVersion) {
      // Defaults: progress -1 (none), locked -1 (not locked), login time 0 (none), empty messaging
      // id so getCallNo returns vsimId, status "" which maps to UNKNOWN.
      this(id, vsimId, deviceType, "", 
            paramVersion, false, false, "", -1, "", -1, "", "", 0, "", "", new String[0]);
   }
   
   /**
    * Create a vSIM data container object.
    * 
    * @param id          Id of the vSIM in the app server.
    * @param vsimId      vSIM id in the app server.
    * @param deviceType  Device type. Same as a device template file type.
    * @param deviceId    Device-type-specific id for the vSIM.
    * @param parameterVersion   Revision of the device type/vsim object.
    * @param online      Flag indicating if the vSIM is online.
    * @param isInDB
    *                    Flag indicating if the resource is stored in the vSIM DB
    * @param status      vSIM status code.
    * @param progress    An integer reflecting how far setting of data to a vSim has reached.
    * @param lastRunTemplate   The name of the last run template.
    * @param locked      Id of the user that has locked the vsim, or -1 if it is not locked.
    * @param description    Description of the vSIM.
	 * @param messagingId    Messaging id; used as call number when not empty.
    * @param loginTimeInSeconds    Login time as seconds since epoch.
    * @param masterIP    IP address of the master.
    * @param dhIP        IP address of the device handler.
	 * @param capabilityTags    Tags of the capabilities of the vSIM.
    */
   public Vsim(long id, 
         String vsimId, 
         String deviceType,
         String deviceId,
         String parameterVersion,
         boolean online,
         boolean isInDB,
         String status,
         int progress,
         String lastRunTemplate,
         long locked,
         String description,
         String messagingId,
         long loginTimeInSeconds,
         String masterIP,
         String dhIP,
			String[] capabilityTags) {
      this.id = id;
      this.vsimId = vsimId;
      this.deviceType = deviceType;
      this.deviceId = deviceId;
      this.parameterVersion = parameterVersion;
      this.online = online;
      this.isInDb = isInDB;
      this.lastRunTemplate = lastRunTemplate;
      this.locked = locked;
      this.messagingId = messagingId;
      this.description = description;
      this.masterIP = masterIP;
      this.dhIP = dhIP;
      // Built from vsimId, device type and id, the same fields equals compares, so equal objects
      // always get equal hash codes. A null vsimId becomes the text "null" here and does not
      // throw.
      hashCode = (vsimId + getDeviceType() + String.valueOf(id)).hashCode();

      // A plain SYNCHRONIZED is never stored; it is split by the isInDb flag, so getStatus never
      // returns SYNCHRONIZED.
      Status st = Status.getStatus(status);
      if (st == Status.SYNCHRONIZED) {
         if (this.isInDb) {
            this.status = Status.SYNCHRONIZED_SAVED;
         } else {
            this.status = Status.SYNCHRONIZED_NOT_SAVED;
         }
      } else {
         this.status = st;
      }

      // Zero or a negative value means no login time, and getLoginTime then returns null. Seconds
      // are scaled to milliseconds, e.g. 1500 s gives a Date of 1 500 000 ms.
      if (loginTimeInSeconds > 0) {
         loginTime = new Date(loginTimeInSeconds * 1000);
      } else {
         loginTime = null;
      }
      
      // Must be created before setCapabilites runs, because that method clears and fills this set.
      // A null tag array throws NullPointerException in the loop.
      capabilities = new HashSet<VsimCapability>();
		setCapabilites(capabilityTags);

      this.progress = progress;
   }
   
   /**
    * Fetches the id of the vSim
    * 
    * @return vSim id
    */
   public long getId() {
      return id;
   }
   
   /**
    * @return the vsimId
    */
   public String getVsimId() {
      return vsimId;
   }

   /**
    * Returns the device type.
    * 
    * @return device type.
    */
   @Override
   public String getDeviceType() {
      return deviceType;
   }

   /**
    * Returns the parameter version.
    * 
    * @return parameter version.
    * @see HasParameters#getParameterVersion()
    */
   @Override
   public String getParameterVersion() {
      return parameterVersion;
   }

   /**
    * @return the deviceId
    */
   public String getDeviceId() {
      return deviceId;
   }
   
   /**
    * Returns the online status of the object.
    * 
    * @return {@code true} if object is online, otherwise {@code false}.
    */
   public boolean isOnline() {
      return online;
   }
   
   /**
    * Returns the name of the last run template.
    * 
    * @return the lastRunTemplate
    */
   public String getLastRunTemplate() {
      return lastRunTemplate;
   }
   
   /**
    * @return the description
    */
  @Override
  public String getDescription() {
      return description;
   }
   
   /**
    * {@inheritDoc}
    */
   @Override
   public String toString() {
      return (vsimId);
   }
   
   /**
    * {@inheritDoc}
    */
   @Override
   public boolean equals(Object other) {
      if (other instanceof Vsim) {
         Vsim otherVsim = (Vsim) other;
         // Identity is id, vsimId and device type together; description, status and the other
         // metadata do not take part.
         return (id == otherVsim.id &&
                 vsimId.equals(otherVsim.vsimId) &&
                 getDeviceType().equals(otherVsim.getDeviceType()));
      }
      
      // Falls back to reference equality, so a Vsim is never equal to an object of another type.
      return super.equals(other);
   }
   
   /**
    * {@inheritDoc}
    */
   @Override
   public int hashCode() {
      return hashCode;
   }  

   /**
    * Returns whether the resource object is stored in the vSIM DB or not.
    * 
    * @return
    *              {@code true} if object is stored in the vSIM DB, otherwise {@code false}
    */
   public boolean isInDb() {
      return isInDb;
   }
   
   /**
    * Returns the status of the vSim.
    * 
    * @return vSim status
    */
   public Status getStatus() {
      return status;
   }
   
   /**
    * Returns an integer representing how far the communication with the get/set actions has gone.
    * 
    * @return Returns the progress.
    */
   public int getProgress() {
      return progress;
   }
   
   /**
    * Returns whether the owning object has a progress value to show or not.
    * 
    * @return {@code true} if a progress value is set, otherwise {@code false}.
    */
   public boolean hasProgress() {
      // -1 is the marker for no progress value; any other number, including 0, counts as progress.
      return progress != -1;
   }
   
   /**
    * Returns whether the vsim is locked or not.
    * 
    * @return
    *              {@code true} if the vsim is locked, otherwise {@code false}.
    */
   public boolean isLocked() {
      // -1 is the marker for not locked; any other id counts as a locking user.
      return locked != -1;
   }
   
   /**
    * Returns the user id of the user that has locked the vsim
    * resource.
    * 
    * @return
    *              DB id of the user
    */
   public long getLockedById() {
      return locked;
   }
   
   /**
    * Returns the login time of the vsim resource.
    * 
    * @return
    *              Login time as a Date object. It will be null if there is no available login time.
    */
   public Date getLoginTime() {
      return loginTime;
   }
   
   /**
    * Returns whether there is a login time value available for the vsim resource or not.
    * 
    * @return
    *              Returns {@code true} if a login time exists for the vsim resource, otherwise {@code false}
    */
   public boolean hasLoginTime() {
      return loginTime != null;
   }
   
   /**
    * Returns the masters ip.
    * 
    * @return
    *              IP address as a string.
    */
   public String getMasterIP() {
      return masterIP;
   }
   
   /**
    * Returns the ip of the device handler.
    * 
    * @return
    *              IP address as a string
    */
   public String getDHIP() {
      return dhIP;
   }
   
   /**
    * Checks if the device type is the same and the parameter version is compatible
    * for this vsim and another object.
    * 
    * @param other
    *              Other object
    * 
    * @return
    *              {@code true} if both objects have the same device type and compatible parameter versions, otherwise {@code false}
    */
   public boolean isCompatibleWithDevice(HasParameters other) {
      if (!this.getDeviceType().equals(other.getDeviceType())) {
         // The device types are different and thus cannot be compatible.
         return false;
      }
      
      // Argument order matters: this vSIM's version is passed first and the device's second, the
      // reverse of isCompatibleWithTemplate.
      return ParameterVersion.compatible(parameterVersion, other.getParameterVersion());      
   }

   /**
    * Checks if a parameter version and a device type is compatible with this
    * vsim.
    * 
    * @param other
    *              Device/Template object to check for compatibility
    * 
    * @return
    *              {@code true} when parameters are compatible, otherwise {@code false}
    */  
   public boolean isCompatibleWithTemplate(HasParameters other) {
      if (!this.getDeviceType().equals(other.getDeviceType())) {
         // The device types are different and thus cannot be compatible.
         return false;
      }
      
      // Argument order is reversed compared with isCompatibleWithDevice: the template's version
      // comes first and this vSIM's second.
      return ParameterVersion.compatible(other.getParameterVersion(), parameterVersion);
   }
   
	private void setCapabilites(String[] capabilityTags) {
		capabilities.clear();
		for (String tag : capabilityTags) {
			setCapability(tag);
		}
	}

	/**
	 * Unknown tags return null from getCapability and are skipped. The set also ignores duplicate
	 * tags.
	 */
	private void setCapability(String tag) {
		VsimCapability capability = VsimCapability.getCapability(tag);
		if (capability != null) {
			capabilities.add(capability);
		}
	}

	public boolean hasCapability(VsimCapability capability) {
		return capabilities.contains(capability);
	}

   /**
    * The messaging id takes precedence as the call number; the vsimId is used only when the
    * messaging id is empty.
    */
   public String getCallNo() {
		if (hasMessagingId()) {
			return messagingId;
		} else {
			return vsimId;
		}
   }

	public boolean hasMessagingId() {
		// A null messaging id throws NullPointerException here; only the empty string counts as
		// absent.
		return !messagingId.isEmpty();
	}
}
