package app.environment

import mocks.Mocks

/**
 * A description of the environment this app is running in that informs what features are enabled or constants are used.
 *
 * @property debugEnv Whether this build is one of the development build types.
 * @property debugPanel Whether the debugging panel should be shown.
 * @property androidEnv Whether this build is running on Android.
 * @property formFactor Whether this is running on a phone or tablet.
 * @property androidSdk Android SDK level.
 * @property debugAtLaunch Whether this build is set to debug at launch.
 * @property failOnAsserts Whether this build should fail with a developer error, crash, or other non-silent mechanism.
 */
public data class Environment(
    public val debugEnv: Boolean,
    public val debugPanel: Boolean,
    public val androidEnv: Boolean,
    public val formFactor: FormFactor,
    public val androidSdk: Int,
    public val mocks: Mocks,
    public val debugAtLaunch: Boolean,
    public val fileProviderAuthorities: String?,
    public val failOnAsserts: Boolean,
)
