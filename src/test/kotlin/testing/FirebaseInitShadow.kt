package testing

import android.app.Application
import android.content.ComponentName
import android.os.Handler
import android.os.Looper
import android.os.Messenger
import com.google.firebase.FirebaseApp
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowApplication

/**
 * Android creates the manifest's content providers, FirebaseInitProvider among them, before
 * Application.onCreate; Robolectric does not for tests. This does that provider's job when the
 * app's onCreate calls super.onCreate(). Installed for every test in robolectric.properties.
 * Robolectric binds services to a null binder; Firebase Sessions' client then sends to a null
 * messenger on a background thread, which ends the test JVM, so its service gets a messenger here.
 */
@Implements(Application::class)
class FirebaseInitShadow : ShadowApplication() {
    @RealObject
    private lateinit var application: Application

    @Implementation
    protected fun onCreate() {
        setComponentNameAndServiceForBindService(
            ComponentName(application, "com.google.firebase.sessions.SessionLifecycleService"),
            Messenger(Handler(Looper.getMainLooper())).binder,
        )
        FirebaseApp.initializeApp(application)
    }
}
