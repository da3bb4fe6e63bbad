/*
 * Attaches success and failure callbacks to listenable futures. addCallback registers a runnable
 * on the given executor; once the future completes, the runnable reads the result and routes it to
 * onSuccess or onFailure. getDone only accepts a future that has already finished.
 */
package futures;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

public abstract class Futures {
  public static void addCallback(
      ListenableFuture future, FutureCallback callback, Executor executor) {
    // Checked up front so that a null callback fails at registration rather than later on the
    // executor.
    Preconditions.checkNotNull(callback);
    future.addListener(new Futures.CallbackRunnable(future, callback), executor);
  }

  public static Object getDone(Future future) throws ExecutionException {
    // Throws IllegalStateException when the future is not done, so getUninterruptibly only unwraps
    // the value or the failure and never waits.
    Preconditions.checkState(future.isDone(), "Future was expected to be done: %s", future);
    return Uninterruptibles.getUninterruptibly(future);
  }

  private static final class CallbackRunnable implements Runnable {
    final Future future;
    final FutureCallback callback;

    CallbackRunnable(Future future, FutureCallback callback) {
      this.future = future;
      this.callback = callback;
    }

    public void run() {
      Future future = this.future;

      Object value;
      try {
        value = Futures.getDone(future);
      } catch (Error | RuntimeException e) {
        this.callback.onFailure(e);
        return;
      } catch (ExecutionException e) {
        // Unwrapped so that onFailure receives the task's own failure rather than the
        // ExecutionException around it.
        this.callback.onFailure(e.getCause());
        return;
      }

      this.callback.onSuccess(value);
    }

    public String toString() {
      return MoreObjects.toStringHelper(this).addValue(this.callback).toString();
    }
  }
}
