/*
 * Holds integer identifiers for notification layout resources as compile-time constants, so code
 * in this package can refer to those layouts.
 */
package androidx.asynclayoutinflater;

public final class R$layout {

  public static final int notification_action = 0x7f0c0050;

  public static final int notification_action_tombstone = 0x7f0c0051;

  public static final int notification_template_custom_big = 0x7f0c0052;

  public static final int notification_template_icon_group = 0x7f0c0053;

  public static final int notification_template_part_chronometer = 0x7f0c0054;

  public static final int notification_template_part_time = 0x7f0c0055;

  /**
   * The private constructor keeps this constants-only class from being instantiated.
   */
  private R$layout() {
  }
}
