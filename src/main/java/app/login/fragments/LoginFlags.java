/*
 * Holds two public integer flags, both starting at zero, with no behaviour.
 */
package app.login.fragments;

public class LoginFlags {

  public int primaryFlag = 0;
  public int secondaryFlag = 0;
}
