package fr.welrotra.app;

/**
 * Public, non-final static ints, so any code can reassign these values.
 */
public abstract class ShareResourceIds {
  public static int shareTitleId = 2131623936;

  public static int shareIconId = 2131623937;

  public static int shareColorId = 2131623939;

  public static int shareLabelId = 2131623940;
}
