package com.ralvenex.pdmgui.model.vsims;

/**
 * Enumeration of possible capabilities for a vSIM object.
 *
 */
public enum VsimCapability {
  SHARED_DEVICE("shareddevice"),
  SHARED_USER("shareduser"),
  SHARED_LIMITED_DEVICE("sharedlimiteddevice"),
  IMMUTABLE_USERID("immutable");
  
  private String tagConstant;

  private VsimCapability(String tagConstant) {
    this.tagConstant = tagConstant;
  }
  
  /**
   * Returns the vsim capability corresponding to the given
   * tag.
   * 
   * @param tag The tag representing the capability
   * @return Capability enum or null if there is no capability matching the given tag
   */
  public static VsimCapability getCapability(String tag) {
    // Tags are matched case-sensitively against the exact constants; a null tag matches nothing
    // and returns null.
    VsimCapability[] vcs = values();
    for (VsimCapability vc : vcs)
      if (vc.tagConstant.equals(tag)) return vc;
    return null;
  }
}
