package futures;

import J3.d_2;
import J3.h_2;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

public abstract class Futures extends AbstractFutures {
  public static void addCallback(
      ProgressFrameProvider future, FutureCallback callback, Executor executor) {
    h_2.h(callback);
    future.addListener(new Futures.CallbackRunnable(future, callback), executor);
  }

  public static Object getDone(Future future) throws ExecutionException {
    // The result is read only from a future that has already completed.
    h_2.o(future.isDone(), "Future was expected to be done: %s", future);
    return FutureResults.getResult(future);
  }

  private static final class CallbackRunnable implements Runnable {
    final Future future;
    final FutureCallback callback;

    CallbackRunnable(Future future, FutureCallback callback) {
      this.future = future;
      this.callback = callback;
    }

    /**
     * Failures from getDone go to onFailure, with an ExecutionException unwrapped to its cause.
     * onSuccess is called outside the try, so an exception it throws is never passed to onFailure.
     */
    public void run() {
      Future future = this.future;

      Object value;
      try {
        value = Futures.getDone(future);
      } catch (Error | RuntimeException e) {
        this.callback.onFailure(e);
        return;
      } catch (ExecutionException e) {
        this.callback.onFailure(e.getCause());
        return;
      }

      this.callback.onSuccess(value);
    }

    public String toString() {
      return d_2.a(this).c(this.callback).toString();
    }
  }
}
