/*
 * Enumerates device category values from MISC to UNCATEGORIZED, and keeps a Kotlin EnumEntries
 * list of all constants in declaration order.
 */
package app.bluetooth;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum DeviceCategory {
  MISC,
  COMPUTER,
  PHONE,
  NETWORKING,
  AUDIO_VIDEO,
  PERIPHERAL,
  IMAGING,
  WEARABLE,
  TOY,
  HEALTH,
  UNCATEGORIZED;

  private static final EnumEntries lookup = EnumEntriesKt.enumEntries(DeviceCategory.values());
}
