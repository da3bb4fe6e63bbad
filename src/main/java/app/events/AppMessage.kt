package app.events

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * A message between the phone and the watch. Every message travels on [PATH]; its JSON type tag
 * tells the kinds apart.
 */
@Serializable
sealed class AppMessage {
    fun payload(): ByteArray = Json.encodeToString(serializer(), this).encodeToByteArray()

    companion object {
        const val PATH = "/telriren/message"

        /**
         * A message on another path, or one that does not decode, gives null and is dropped.
         */
        fun parse(path: String, data: ByteArray): AppMessage? {
            if (path != PATH) return null
            return runCatching { Json.decodeFromString(serializer(), data.decodeToString()) }.getOrNull()
        }
    }
}

/** A request from the watch, the JSON of a RawRequest. */
@Serializable
data class WearRequest(val payload: String) : AppMessage()

/** A reply from the phone, the JSON of a RawResponse. */
@Serializable
data class WearResponse(val payload: String) : AppMessage()

/** Free text, sent from the debug screen. */
@Serializable
data class TextEvent(val text: String) : AppMessage()
