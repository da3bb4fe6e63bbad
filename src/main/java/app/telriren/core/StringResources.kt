/*
 * Declares each text that the tile, the watch screens, the chooser and the permission warnings
 * display as a getter with no arguments that returns a String. An implementation must supply every
 * member, and a caller that needs a value in a text has to insert it on its own side.
 */
package app.telriren.core

/**
 * The app's texts, read through the platform's resources (see AndroidStringResources).
 */
interface StringResources {
    fun a(): String
    fun b(): String
    fun c(): String
    fun d(): String
    fun e(): String
    fun f(): String
    fun g(): String
    fun h(): String
    fun i(): String
    fun j(): String
    fun k(): String
    fun l(): String
    fun m(): String
    fun n(): String
    fun o(): String
    fun p(): String
    fun q(): String
    fun r(): String
    fun s(): String
    fun t(): String
    fun u(): String
    fun v(): String
    fun w(): String
    fun x(): String
    fun y(): String
    fun z(): String
    fun A(): String
    fun B(): String
    fun C(): String
    fun D(): String
    fun E(): String
    fun F(): String
    fun G(): String
    fun H(): String
    fun I(): String
    fun J(): String
    fun K(): String
    fun L(): String
    fun M(): String
    fun N(): String

    // tile
    fun disconnected(): String
    /**
     * This is kept apart from bluetoothDisabledTitle, so the tile and the watch screen can word
     * the same state differently.
     */
    fun bluetoothOff(): String
    fun bluetoothTurningOn(): String
    fun noPinnedDevice(): String
    fun tapToConnect(): String
    fun connecting(): String
    fun disconnecting(): String

    // wear
    fun emptyItemsTitle(): String
    fun emptyItemsDescription(): String
    fun connectWaitTitle(): String
    fun connectWaitDescription(): String
    fun connectActionTitle(): String
    fun bluetoothDisabledTitle(): String
    fun bluetoothDisabledDescription(): String
    fun enableBluetoothTitle(): String
    fun noPairedDevicesTitle(): String
    fun noPairedDevicesDescription(): String

    // chooser
    fun titleNoDevice(): String
    fun descriptionNoDevice(): String
    fun titleNoPermission(): String
    fun descriptionNoPermission(): String
    /**
     * Only the pattern is returned, since the method takes no count. Filling in the elapsed amount
     * is left to the caller, as it is for minutesAgoFormat and elapsedFormat.
     */
    fun secondsAgoFormat(): String
    fun minutesAgoFormat(): String
    fun elapsedFormat(): String
    fun justNow(): String
    fun unknownTime(): String
    fun pinnedTitle(): String
    fun unknownDeviceHeader(): String
    fun unknownModelStatus(): String
    fun connectedText(): String
    fun disconnectedText(): String
    fun connectUnavailable(): String
    fun deviceNotSupportedWarning(): String
    fun noScanPermissionText(): String
    fun scanPermissionHint(): String
    /**
     * Only the leading text comes from here, and the caller adds the error detail after it.
     */
    fun scanErrorPrefix(): String

    // permission warnings
    fun fineLocationTitle(): String
    fun fineLocationDescription(): String
    fun backgroundLocationTitle(): String
    fun backgroundLocationDescription(): String
    fun postNotificationTitle(): String
    fun postNotificationDescription(): String
}
