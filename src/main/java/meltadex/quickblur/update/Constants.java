package meltadex.quickblur.update;

public class Constants {
  /**
   * FLEXIBLE downloads in the background and asks for a restart; IMMEDIATE blocks the app until
   * the update is installed.
   */
  public enum UpdateMode {
    FLEXIBLE,
    IMMEDIATE
  }
}
