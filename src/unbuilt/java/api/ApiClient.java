/*
 * Abstract client that exposes its Looper and accepts requests through register, which returns a
 * value of the same request type. Its nested callback interfaces extend N2 types.
 */
package api;

import android.os.Looper;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public abstract class ApiClient
{
    /**
     * Backed by a WeakHashMap, so members are held weakly and drop out once they are no longer
     * referenced elsewhere.
     */
    private static final Set<ApiClient> registry = Collections.newSetFromMap(
        new WeakHashMap<ApiClient, Boolean>()
    );

    public interface ConnectionCallbacks
    extends
        N2.m_2
    {}

    public interface ConnectionFailedListener
    extends
        N2.e_2
    {}

    public abstract Looper getLooper();

    public abstract com.google.android.gms.common.api.internal.a_2
    register(com.google.android.gms.common.api.internal.a_2 req);

}
