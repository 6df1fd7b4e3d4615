/*
 * Request carrying only a long export id, stored without a check, so zero or negative values pass
 * through unchanged.
 */
package transfer;

import request.Request;

public class DataExportDeleteRequest implements Request
{
    private final long exportId;

    public DataExportDeleteRequest(long exportId)
    {
        this.exportId = exportId;
    }

    @Override
    public String getName()
    {
        return "DataExportDeleteRequest";
    }

    public long getExportId()
    {
        return exportId;
    }
}
