/*
 * Abstract pending operation that a caller either waits on with a timed await or observes through
 * a callback that receives the Status.
 */
package api;

import com.google.android.gms.common.api.Status;

import java.util.concurrent.TimeUnit;

public abstract class PendingResult
{

    public interface ResultCallback
    {
        void onResult(Status status);
    }

    public abstract Result await(long timeout, TimeUnit unit);

    public abstract void setResultCallback(ResultCallback callback);
}
