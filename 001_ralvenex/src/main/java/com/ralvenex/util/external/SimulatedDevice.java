/*
 * Holds one simulated device's id, hardware id, type and online flag as final fields set once in
 * the constructor; getDevices builds one per tab-separated line of the simulator's "list" reply.
 */
package com.ralvenex.util.external;

public class SimulatedDevice
{
  private final int deviceId;
  private final String hardwareId;
  private final String deviceType;
  /**
   * Comes from Boolean.parseBoolean in getDevices, so any text other than "true" (any case) yields
   * false.
   */
  private final boolean online;

  public SimulatedDevice(int deviceId, String hardwareId, String deviceType, boolean online)
  {
    this.deviceId = deviceId;
    this.hardwareId = hardwareId;
    this.deviceType = deviceType;
    this.online = online;
  }

  public int getDeviceId()
  {
    return deviceId;
  }

  public String getHardwareId()
  {
    return hardwareId;
  }

  public String getDeviceType()
  {
    return deviceType;
  }

  public boolean isOnline()
  {
    return online;
  }

}
