/*
 * ApiException subtype built from a Status, adding no state or behaviour.
 */
package api;

import com.google.android.gms.common.api.Status;

public class StatusException
extends
    ApiException
{
    public StatusException(Status status)
    {
        super(status);
    }
}
