/*
 * Wraps a Play services Status in a checked exception. The message is the status code, a colon and
 * the status message, or an empty string when that message is null.
 */
package api;

import com.google.android.gms.common.api.Status;

public class ApiException extends Exception
{
    protected final Status status;

    public ApiException(Status status)
    {
        super(
            status.getStatusCode() + ": " +
            ((status.getStatusMessage() != null) ?
                status.getStatusMessage() :
                ""
            )
        );

        this.status = status;
    }

    public Status getStatus()
    {
        return status;
    }

    public int getStatusCode()
    {

        return status.getStatusCode();
    }

}
