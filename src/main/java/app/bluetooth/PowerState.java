/*
 * Enumerates Bluetooth power states, including the transitional TURNING_ON and TURNING_OFF, with a
 * Kotlin entries list.
 */
package app.bluetooth;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum PowerState {
  TURNING_ON,
  TURNING_OFF,
  ON,
  OFF;

  private static final EnumEntries lookup = EnumEntriesKt.enumEntries(PowerState.values());
}
