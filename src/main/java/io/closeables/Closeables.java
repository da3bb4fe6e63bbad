package io.closeables;

import kotlin.ExceptionsKt;

import java.io.Closeable;

public abstract class Closeables {
  // Closes the closeable if present; when cause is set, a failure while closing is added to it as suppressed.
  public static final void close(Closeable closeable, Throwable cause) {
    try {
      if (closeable != null) {
        // Without a cause, any close failure reaches the outer catch and is rethrown as is,
        // checked exceptions included.
        if (cause == null) {
          closeable.close();
          return;
        }
        try {
          closeable.close();
          return;
        } catch (Throwable closeException) {
          ExceptionsKt.addSuppressed(cause, closeException);
          return;
        }
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  // Rethrows any throwable without declaring checked exceptions.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
