/*
 * Unsupported-operation error that carries a d_2 value and builds its message on each call as
 * "Missing " followed by that value.
 */
package api;

import L2.d_2;

public final class MissingApiException extends UnsupportedOperationException {

    private final d_2 api;

    public MissingApiException(d_2 api) {
        this.api = api;
    }

    @Override
    public String getMessage() {
        return "Missing " + api;
    }

}
