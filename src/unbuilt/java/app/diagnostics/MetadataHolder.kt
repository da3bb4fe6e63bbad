package app.diagnostics

import app.event.UserMetadata

/**
 * Keeps the user metadata private; the class exposes no accessor for it.
 */
class MetadataHolder(
    private val userMetadata: UserMetadata
)
