/*
 * Holds one device license record, keyed by its serial number, with a status looked up from an
 * integer code, a list of option strings and a snapshot of the device the license belongs to. The
 * device snapshot is an immutable inner holder whose fields are copied from a Device. The holder
 * is replaced whenever new device data arrives or is cleared. A holder built from null marks
 * itself empty, and the license getters then return "" or false instead of reading it. Equality
 * and hashing use only the serial number, so a newer record for the same serial replaces the old
 * one in maps and sets.
 */
package com.ralvenex.pdmgui.model.licenses;

import com.ralvenex.pdmgui.model.HasParameters;
import com.ralvenex.pdmgui.model.devices.Device;

import java.util.Arrays;

public class DeviceLicense implements HasParameters {
  /**
   * Fields are copied once in the constructor, so later changes on the Device object are not
   * reflected until a new holder replaces this one.
   */
  private static class DeviceInformation {
    private final String hardwareId;
    private final String softwareVersion;
    private final String parameterVersion;
    private final String vsimId;
    private final boolean online;
    private final boolean empty;

    public DeviceInformation(Device device) {
      if (device != null) {
        hardwareId = device.getDeviceId();
        softwareVersion = device.getSoftwareVersion();
        parameterVersion = device.getParameterVersion();
        vsimId = device.getCallNo();
        online = device.isOnline();
      } else {
        hardwareId = null;
        softwareVersion = null;
        parameterVersion = null;
        vsimId = null;
        online = false;
      }
      // True exactly when built from null; in that case every string field stays null and online
      // is false.
      empty = (device == null) ? true : false;
    }

    public String getHardwareId() {
      return hardwareId;
    }

    public String getSoftwareVersion() {
      return softwareVersion;
    }

    public String getParameterVersion() {
      return parameterVersion;
    }

    public boolean isOnline() {
      return online;
    }

    public String getVsimId() {
      return vsimId;
    }

    public boolean isEmpty() {
      return empty;
    }

  }

  private final String serialNumber;
  private final String deviceType;
  private final Status status;
  private final String[] licenseOptions;

  /**
   * Not final because the snapshot is swapped as device data changes; the constructor and both
   * clear and set paths taking a Device always leave a non-null holder.
   */
  private DeviceInformation deviceInformation;

  public static enum Status {
    UNKNOWN(0),
    REFRESHING(100),
    PENDING(101),
    SENDING(102),
    REPLACING(103),
    OK(200),
    FAILURE(400),
    INVALID(401),
    ILLEGAL(402),
    OLD_LICENSE(403),
    RETRYING(451),
    COMMUNICATION_FAILURE(452),
    NEEDS_UPDATE(453),
    NOT_ONLINE(454);

    private int value;

    Status(int value) {
      this.value = value;
    }

    /**
     * Linear search comparing each constant's stored code; a code with no match, for example 999,
     * yields UNKNOWN rather than an exception. This overloads the enum's built-in valueOf(String).
     */
    public static Status valueOf(int integerValue) {
      for (Status status : Status.values()) {
        if (status.value == integerValue)
          return status;
      }
      return UNKNOWN;
    }

    public int getValue() {
      return value;
    }
  }

  public DeviceLicense(String serialNumber, String deviceType, String softwareVersion,
      String[] licenseOptions, int status, Device device) {
    this.serialNumber = serialNumber;
    this.deviceType = deviceType;
    // Stays UNKNOWN if the lookup throws.
    Status status1 = Status.UNKNOWN;
    try {
      status1 = Status.valueOf(status);
    } catch (IllegalArgumentException e) {
    }
    this.status = status1;
    this.licenseOptions = licenseOptions;
    // A null device produces an empty holder, which lets the getters below dereference
    // deviceInformation without a null check.
    this.deviceInformation = new DeviceInformation(device);
  }

  public String getSerialNumber() {
    return serialNumber;
  }

  @Override
  public String getDeviceType() {
    return this.deviceType;
  }

  public String getHardwareId() {
    // Returns "" rather than null when no device is attached; the exporter omits the hardware id
    // element for empty values.
    return hasDeviceInformation() ? deviceInformation.getHardwareId() : "";
  }

  public boolean hasDeviceInformation() {
    return deviceInformation.isEmpty() ? false : true;
  }

  public String getSoftwareVersion() {
    return hasDeviceInformation() ? deviceInformation.getSoftwareVersion() : "";
  }

  public boolean isOnline() {
    return hasDeviceInformation() ? deviceInformation.isOnline() : false;
  }

  public String getVsimId() {
    return hasDeviceInformation() ? deviceInformation.getVsimId() : "";
  }

  @Override
  public String getParameterVersion() {
    return hasDeviceInformation() ? deviceInformation.getParameterVersion() : "";
  }

  public Status getStatus() {
    return status;
  }

  /**
   * Exact, case-sensitive match against each option; expects a non-null options array with
   * non-null entries.
   */
  public boolean hasOption(String option) {
    for (String licenseOption : licenseOptions) {
      if (licenseOption.equals(option))
        return true;
    }
    return false;
  }

  /**
   * Returns the stored array itself, so callers that modify it modify this license.
   */
  public String[] getOptions() {
    return licenseOptions;
  }

  /**
   * Takes a fresh snapshot; passing null gives the same empty state as clearDeviceInformation.
   */
  public void setDeviceInformation(Device device) {
    deviceInformation = new DeviceInformation(device);
  }

  public void clearDeviceInformation() {
    deviceInformation = new DeviceInformation(null);
  }

  public DeviceInformation getDeviceInformation() {
    return deviceInformation;
  }

  /**
   * Lets a snapshot be carried over from another license, as the manager does when an update
   * replaces an existing entry with the same serial number.
   */
  public void setDeviceInformation(DeviceInformation deviceInformation) {
    this.deviceInformation = deviceInformation;
  }

  @Override
  public boolean equals(Object deviceLicense) {
    if (deviceLicense instanceof DeviceLicense) {
      DeviceLicense otherLicense = (DeviceLicense) deviceLicense;
      return this.getSerialNumber().equals(otherLicense.getSerialNumber());
    } else
      return super.equals(deviceLicense);
  }

  @Override
  public int hashCode() {
    // Matches equals by hashing the serial number only.
    return serialNumber.hashCode();
  }

  @Override
  public String toString() {
    return serialNumber + ", " + getDeviceType() + ", " + getSerialNumber() + ", "
        + getStatus().toString() + ": " + Arrays.toString(licenseOptions);
  }

}
