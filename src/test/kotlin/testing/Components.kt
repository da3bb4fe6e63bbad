package testing

import org.robolectric.RuntimeEnvironment
import app.environment.Environment
import app.telriren.core.DefaultIntents
import com.valvivel.telriren.App
import com.valvivel.telriren.AppComponent
import sun.misc.Unsafe

/**
 * Robolectric keeps statics between tests, so AppComponent.component would stay the one the first test
 * built. Each test calls this after setting up its shadows: it builds the component for this test's
 * Application and makes `AppComponent.component` return it.
 */
fun newComponent(env: Environment = App.config): AppComponent {
    val app = RuntimeEnvironment.getApplication()
    AppComponent.install(app, env, DefaultIntents)
    val component = AppComponent(app, env, DefaultIntents)
    val field = AppComponent::class.java.getDeclaredField("component\$delegate")
    val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as Unsafe
    unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), lazyOf(component))
    return component
}
