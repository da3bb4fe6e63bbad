/*
 * Left-to-right and right-to-left layout directions, with a Kotlin entries list.
 */
package layout;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum LayoutDirection {
  Ltr,
  Rtl;

  private static final EnumEntries lookup = EnumEntriesKt.enumEntries(LayoutDirection.values());
}
