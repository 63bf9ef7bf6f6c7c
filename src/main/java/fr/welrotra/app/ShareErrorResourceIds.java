package fr.welrotra.app;

/**
 * Public, non-final static ints, so any code can reassign these values.
 */
public abstract class ShareErrorResourceIds {
  public static int errorTitleId = 2131689560;

  public static int errorIconId = 2131689561;

  public static int errorMessageId = 2131689562;
}
