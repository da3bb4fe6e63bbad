/*
 * Holds an enabled flag and, when built with the secondary constructor, a configuration kept in a
 * private field.
 */
package app.config

import android.content.res.Configuration

class ConfigChangeEvent(val enabled: Boolean) {
    private var newConfig: Configuration? = null

    constructor(enabled: Boolean, newConfig: Configuration) : this(enabled) {
        this.newConfig = newConfig
    }
}
