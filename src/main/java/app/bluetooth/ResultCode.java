/*
 * Package-private enum telling whether an operation ended in SUCCESS or ERROR.
 */
package app.bluetooth;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

enum ResultCode {
  SUCCESS,
  ERROR;

  private static final EnumEntries lookup = EnumEntriesKt.enumEntries(ResultCode.values());
}
