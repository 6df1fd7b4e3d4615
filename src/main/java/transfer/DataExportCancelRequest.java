/*
 * Stateless request used through the single INSTANCE; the private constructor stops other classes
 * from creating more.
 */
package transfer;

import request.Request;

public class DataExportCancelRequest implements Request
{
    public static final DataExportCancelRequest INSTANCE = new DataExportCancelRequest();

    private DataExportCancelRequest()
    {

    }

    @Override
    public String getName()
    {
        return "DataExportCancelRequest";
    }
}
