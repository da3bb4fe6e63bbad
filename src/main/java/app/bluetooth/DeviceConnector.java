package app.bluetooth;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

/**
 * Reads suspend through a Continuation; the other operations report their outcome through
 * onResult.
 */
public interface DeviceConnector {
  Object readInfo(Continuation $completion);

  Object readState(Continuation $completion);

  void scan(Function1 onResult);

  void pair(BluetoothDeviceInfo device, Function1 onResult);

  void unpair(BluetoothDeviceInfo device, Function1 onResult);

  void addListener(StateListener listener);

  void connect(BluetoothDeviceInfo device, Function1 onResult);

  void disconnect(BluetoothDeviceInfo device, Function1 onResult);

  // Calls connect with a callback that ignores the result when bit 2 of defaults is set.
  abstract class DefaultImpls {
    /**
     * Any non-null marker is rejected. With the defaults flag set, onResult is not used, and the
     * result passed to the replacement callback must be a Boolean or the cast fails.
     */
    public static void connectWithDefaults(
        DeviceConnector connector, BluetoothDeviceInfo device, Function1 onResult, int defaults, Object marker) {
      if (marker != null) {
        throw new UnsupportedOperationException(
            "Super calls with default arguments not supported in this target, function: connect");
      }
      connector.connect(
          device,
          (defaults & 2) != 0 ? (result -> ignoreResult(((Boolean) result).booleanValue())) : onResult);
    }

    private static Unit ignoreResult(boolean result) {
      return Unit.INSTANCE;
    }
  }
}
