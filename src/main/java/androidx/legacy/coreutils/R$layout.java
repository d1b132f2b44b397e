/*
 * Declares the same six notification layout identifiers, with identical values, as constants for
 * this package's code.
 */
package androidx.legacy.coreutils;

public final class R$layout {

  public static final int notification_action = 0x7f0c0050;

  public static final int notification_action_tombstone = 0x7f0c0051;

  public static final int notification_template_custom_big = 0x7f0c0052;

  public static final int notification_template_icon_group = 0x7f0c0053;

  public static final int notification_template_part_chronometer = 0x7f0c0054;

  public static final int notification_template_part_time = 0x7f0c0055;

  /**
   * Only the static constants are meant for use, so instances are blocked.
   */
  private R$layout() {
  }
}
