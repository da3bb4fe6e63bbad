/*
 * Callback contract through which Bluetooth device events are passed to a listener.
 */
package app.bluetooth;

public interface StateListener {
  void onEvent(BluetoothDeviceEvent evt);
}
