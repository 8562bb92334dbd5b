package com.ralvenex.pdmgui.model.users;

import com.ralvenex.pdmgui.model.ModelObject;

/**
 *
 * This class is used to keep track of currently logged in user credentials on the PDM Client.
 */
public class UserCredentials extends ModelObject
{
  /**
   * Shared mutable default instance; setUserCredentials on it changes it for every holder.
   */
  public static UserCredentials EMPTY_USER_CREDENTIALS = new UserCredentials();

  private UserType userType;
  private String password;

  public UserCredentials()
  {
    userType = UserType.NONE;
    password = "";
  }

  public synchronized String getPassword()
  {
    return password;
  }

  public synchronized String getUsername()
  {
    return userType.getUserName();
  }

  public synchronized UserType getUserType()
  {
    return userType;
  }

  /**
   * Unlike the getters this is not synchronized, so a concurrent reader may see the new type with
   * the old password.
   */
  public void setUserCredentials(UserType userType, String password)
  {
    this.userType = userType;
    this.password = password;
  }

  @Override
  public void refresh()
  {
    // Not implemented
  }

  @Override
  public void clear()
  {
    // Not implemented
  }
}
