/*
 * Exposes the shared SUCCESS code of the package-private ResultCode through a static getter.
 */
package app.bluetooth;

public abstract class Results {
  private static final ResultCode successResult = ResultCode.SUCCESS;

  public static final ResultCode getSuccessResult() {
    return successResult;
  }
}
