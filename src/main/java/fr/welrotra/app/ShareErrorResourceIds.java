/*
 * Holds three public, mutable static int resource identifiers, named for a lock prompt's title,
 * subtitle and unlock action.
 */
package fr.welrotra.app;

public abstract class ShareErrorResourceIds {
  public static int lockSubtitleId = 2131689560;

  public static int lockTitleId = 2131689561;

  public static int lockUnlockId = 2131689562;
}
