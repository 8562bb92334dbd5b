package com.ralvenex.pdmgui.model.users;

/**
 * Each value in this enumeration is associated with a specific type
 * of PDM Client user type.
 * The type, NONE, is used as default and indicates that the user
 * is not logged in.
 */
public enum UserType
{
  NONE("none"),
  SYSADMIN("sysadmin"),
  ADMIN("admin"),
  NORMAL("user");

  private String userType;

  UserType(String userType)
  {
    this.userType = userType;

  }

  /**
   * This method gets the UserType with the textual name argument and
   * returns it, or NONE if no type matches.
   */
  public static UserType getUserType(String userType)
  {
    // Case-insensitive match on the text name, e.g. "Admin" gives ADMIN; unknown text gives NONE.
    // A null argument never matches and also gives NONE.
    for (UserType type : UserType.values())
    {
      if (type.getUserName().equalsIgnoreCase(userType))
        return type;
    }
    return NONE;
  }

  /**
   * This excludes NONE since it is an illegal value.
   */
  public static UserType[] getValidUserTypes()
  {
    // A new array each call, so callers may modify it.
    UserType[] userTypes = new UserType[]
      { SYSADMIN, ADMIN, NORMAL};
    return userTypes;
  }

  public static UserType[] getUserTypes()
  {
    return UserType.values();
  }

  public String getUserName()
  {
    return userType;
  }

  @Override
  public String toString()
  {
    // Shows the lowercase text name, e.g. NORMAL prints as "user".
    return getUserName();
  }
}
