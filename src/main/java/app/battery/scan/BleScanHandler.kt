/*
 * Scans Bluetooth LE advertisements for supported earbud models and turns them into battery
 * updates. handle rejects the UNSPECIFIED model, and startScan checks the LE feature, the adapter
 * state, the scanner, a decoder and the scan permission in that order, reporting a ScanError at
 * the first failure. If every check passes, a ScanSession starts scanning with the decoder's
 * filters. Each result is added to a list that recentResultsByKey keeps per device and model, then
 * the list is pruned, and the strongest result the decoder accepts is decoded and reported as
 * Success. The Interrupter that is returned stops that scan.
 */
package app.battery.scan

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.SystemClock
import androidx.core.content.ContextCompat
import app.battery.BatteryDecoder
import app.battery.ProximityPairingDecoder
import app.battery.scan.ScanError
import app.bluetooth.BtDevice
import app.telriren.core.Logger
import app.device.DeviceModel
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class BleScanHandler(
    private val context: Context,
    private val bluetoothAdapter: BluetoothAdapter
) : RequestHandler {

    /**
     * Keyed by device address followed by model label. Lists persist after a session ends, so a
     * later scan for the same pair starts with the earlier results, which are pruned again on its
     * first result.
     */
    private val recentResultsByKey = ConcurrentHashMap<String, MutableList<ScanResult>>()

    /**
     * If the feature query throws, the error is logged and LE support is assumed, so the remaining
     * checks in startScan still decide whether scanning starts.
     */
    private fun hasBleFeature(): Boolean {
        return try {
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
        } catch (e: RuntimeException) {
            e.printStackTrace()
            Logger.logError(e)
            true
        }
    }

    private fun getScanner(): BluetoothLeScanner? = bluetoothAdapter.bluetoothLeScanner

    /**
     * For example, address "AA:BB" and label "pro" give the key "AA:BBpro". The list is created on
     * first use and the same instance is passed to every later session for that pair.
     */
    private fun MutableMap<String, MutableList<ScanResult>>.getOrCreateResults(
        device: BtDevice,
        model: DeviceModel
    ) = getOrPut(device.address + model.label, ::CopyOnWriteArrayList)

    private fun reportError(results: (BatteryUpdate) -> Unit, error: ScanError) {
        results(BatteryUpdate.ScanError(error))
    }

    /**
     * Only AirPods models get a decoder. Any other model makes startScan report
     * DECODER_NOT_AVAILABLE.
     */
    private fun decoderFor(model: DeviceModel): BatteryDecoder? =
        if (model.isAirPods) ProximityPairingDecoder() else null

    /**
     * Each failed precondition reports its own ScanError and returns null, which handle turns into
     * Interrupter.none().
     */
    private fun startScan(payload: Payload, results: (BatteryUpdate) -> Unit): Interrupter? {
        if (!hasBleFeature()) {
            reportError(results, ScanError.BLUETOOTH_LE_NOT_SUPPORTED)
            return null
        }
        if (!bluetoothAdapter.isEnabled) {
            reportError(results, ScanError.BLUETOOTH_OFF)
            return null
        }
        val scanner = getScanner()

        if (scanner == null) {
            Logger.log("Cannot initiate scan - no scanner available!")
            reportError(results, ScanError.BLUETOOTH_LE_NOT_AVAILABLE)
            return null
        }
        val decoder = decoderFor(payload.model)
        if (decoder == null) {
            Logger.log("Cannot initiate scan - no decoder available for model: ${payload.model}!")
            reportError(results, ScanError.DECODER_NOT_AVAILABLE)
            return null
        }

        // The permission is checked here so that a missing grant is reported to the caller.
        // ScanSession.start checks again but only logs.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN)
            != PackageManager.PERMISSION_GRANTED
        ) {
            reportError(results, ScanError.NO_SCAN_PERMISSION)
            return null
        }
        return ScanSession(
            context,
            decoder,
            recentResultsByKey.getOrCreateResults(
                payload.device,
                payload.model
            ),
            results,
            scanner,
            bluetoothAdapter
        ).start(payload.powerMode)
    }

    /**
     * The when is an expression with no else branch, so it must cover every DeviceModel value. A
     * new model value needs a branch here.
     */
    override fun handle(payload: Payload, results: (BatteryUpdate) -> Unit): Interrupter {
        return when (payload.model) {
            DeviceModel.UNSPECIFIED -> {
                reportError(results, ScanError.DEVICE_MODEL_NOT_SUPPORTED)
                Logger.log("Request to unsupported model detected ${payload.device}")
                Interrupter.none()
            }

            DeviceModel.AIRPODS_1_2,
            DeviceModel.AIRPODS_3,
            DeviceModel.AIRPODS_PRO -> startScan(payload, results) ?: Interrupter.none()
        }
    }

    /**
     * Runs one scan. It shares recentResults with other sessions created for the same device and
     * model.
     */
    private class ScanSession(
        private val context: Context,
        private val decoder: BatteryDecoder,
        private val recentResults: MutableList<ScanResult>,
        private val results: (BatteryUpdate) -> Unit,
        private val bluetoothScanner: BluetoothLeScanner,
        private val bluetoothAdapter: BluetoothAdapter
    ) {

        /**
         * Because start sets a report delay, results can arrive in batches. Each result in a batch
         * is processed in order, and null lists or results are ignored.
         */
        private val scanCallback = object : ScanCallback() {
            override fun onBatchScanResults(results: MutableList<ScanResult>?) {
                results?.forEach(::processResult)
            }

            override fun onScanResult(callbackType: Int, result: ScanResult?) {
                result?.run(::processResult)
            }
        }

        /**
         * A result is ignored when decoder.checkResult returns non-null for it. Otherwise it joins
         * the recent results before pruning, so it must also pass the window and signal checks to
         * stay.
         */
        private fun processResult(result: ScanResult) {
            if (decoder.checkResult(result) != null) {
                return
            }

            recentResults.add(result)

            // A result is kept only if it is less than 5 s old and its rssi is at least -60. For
            // example, -60 is kept, while -61 is dropped, as is a result 6 s old.
            val filteredResults = recentResults.filter {
                val timeNow = SystemClock.elapsedRealtimeNanos()
                val eventTime = it.timestampNanos

                (timeNow - eventTime) < scanWindow() && it.rssi >= -60
            }

            // The shared list's contents are replaced, so it holds only the results that passed
            // the filter.
            recentResults.clear()
            recentResults.addAll(filteredResults)

            // Strongest recent result the decoder accepts; the current result is kept when it is the same device
            val nearestDevice = recentResults.fold<ScanResult, ScanResult?>(null) { first, it ->
                (first ?: result).let { current ->
                    if (current.rssi < it.rssi && decoder.checkResult(it) == null) it else current
                }
            }.let { nearestDevice ->
                if (nearestDevice?.device?.address != result.device.address) nearestDevice else result
            }

            // decode may return null, in which case no update is sent.
            nearestDevice?.let { decoder.decode(it) }?.let {
                results(BatteryUpdate.Success(it))
            }
        }

        /**
         * An IllegalStateException from stopScan is logged instead of reaching the caller of the
         * Interrupter.
         */
        private fun stopScanSafely() {
            try {
                bluetoothScanner.stopScan(scanCallback)
            } catch (e: IllegalStateException) {
                Logger.log("Scanning interruption error", e)
            }
        }

        /**
         * If the permission is missing, the method logs and returns a no-op Interrupter without
         * starting a scan or reporting an error.
         */
        fun start(powerMode: Payload.PowerMode): Interrupter {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                Logger.log("Scan started without granted permission!")
                return Interrupter { }
            }

            // The decoder's filters limit which advertisements reach the callback. The 100 ms
            // report delay asks the scanner to deliver results in batches through
            // onBatchScanResults.
            bluetoothScanner.startScan(
                decoder.scanFilters(),
                ScanSettings.Builder()
                    .setScanMode(
                        when (powerMode) {
                            Payload.PowerMode.LOW_POWER -> ScanSettings.SCAN_MODE_LOW_POWER
                            Payload.PowerMode.BALANCED -> ScanSettings.SCAN_MODE_BALANCED
                            Payload.PowerMode.LOW_LATENCY -> ScanSettings.SCAN_MODE_LOW_LATENCY
                        }
                    ).setReportDelay(100L)
                    .build(), scanCallback
            )
            return Interrupter { stopScanSafely() }
        }
    }
}

/**
 * Results older than this (in elapsed-realtime nanoseconds) are dropped from the recent results.
 */
private fun scanWindow(): Long = 5_000_000_000L
