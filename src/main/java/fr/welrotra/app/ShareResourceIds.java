/*
 * Holds four public, mutable static int resource identifiers, named as sounds for call failure,
 * end, tools and connecting.
 */
package fr.welrotra.app;

public abstract class ShareResourceIds {
  public static int callFailedSoundId = 2131623936;

  public static int callEndedSoundId = 2131623937;

  public static int callToolsSoundId = 2131623939;

  public static int callConnectingSoundId = 2131623940;
}
