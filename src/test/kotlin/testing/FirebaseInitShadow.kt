package testing

import android.app.Application
import com.google.firebase.FirebaseApp
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowApplication

/**
 * Android creates the manifest's content providers, FirebaseInitProvider among them, before
 * Application.onCreate; Robolectric does not for tests. This does that provider's job when the
 * app's onCreate calls super.onCreate(). Installed for every test in robolectric.properties.
 */
@Implements(Application::class)
class FirebaseInitShadow : ShadowApplication() {
    @RealObject
    private lateinit var application: Application

    @Implementation
    protected fun onCreate() {
        FirebaseApp.initializeApp(application)
    }
}
