/*
 * Holds a fixed set of sample Bluetooth devices behind a singleton instance. One of those devices
 * is also exposed on its own as the device connected on start.
 */
package app.bluetooth;

import kotlin.collections.SetsKt;

import java.util.Set;

public final class DeviceRegistry {
  /**
   * The constructor is private, so INSTANCE is the only instance; all data lives in static fields.
   */
  private DeviceRegistry() {}

  public static final DeviceRegistry INSTANCE = new DeviceRegistry();

  /**
   * Declared before devices so that static initialisation can put this same object into the set;
   * getConnectedOnStart therefore returns an object that is also a member of getDevices.
   */
  private static final BtDevice connectedOnStart =
      new BtDevice("(Connected On Start)", "A1:B3:2O:N2", DeviceCategory.HEALTH);

  /**
   * Kotlin's setOf keeps insertion order. Some entries share an address (J8:F3:2h:N2 and
   * G4:B3:M4:93 each appear twice), so how many members survive depends on how BtDevice defines
   * equality.
   */
  private static final Set<BtDevice> devices =
      SetsKt.setOf(
          new BtDevice[] {
            new BtDevice("Alex's AirPods Pro", "38:F3:28:00", DeviceCategory.AUDIO_VIDEO),
            connectedOnStart,
            new BtDevice(
                "Logitech MX Revolution", "A3:B7:2h:4P", DeviceCategory.PERIPHERAL),
            new BtDevice("Dual Sense", "J8:F3:2h:N2", DeviceCategory.TOY),
            new BtDevice("G-Shock", "G4:B3:M4:93", DeviceCategory.WEARABLE),
            new BtDevice("AirBuds", "J8:F3:2h:17", DeviceCategory.AUDIO_VIDEO),
            new BtDevice("Dell Latitude e7240", "D7:24:0L:32", DeviceCategory.COMPUTER),
            new BtDevice("Playstation 6", "J8:F3:2h:N2", DeviceCategory.COMPUTER),
            new BtDevice("Pixel XXL", "O9:C7:2h:4P", DeviceCategory.PHONE),
            new BtDevice("iPhone L", "G4:L5:2h:1b", DeviceCategory.PHONE),
            new BtDevice("2+ Pro", "G4:B3:M4:93", DeviceCategory.MISC),
            new BtDevice(
                "A Strange Device With Incredibly Long Name", "G4:11:J9:00", DeviceCategory.UNCATEGORIZED)
          });

  public final BtDevice getConnectedOnStart() {
    return connectedOnStart;
  }

  public final Set<BtDevice> getDevices() {
    return devices;
  }
}
