package transfer;

import request.Request;

public class DataExportCancelRequestV2 implements Request
{
    /**
     * Single shared instance: the request for the list of a node's backups.
     */
    public static final DataExportCancelRequestV2 INSTANCE = new DataExportCancelRequestV2();

    private DataExportCancelRequestV2()
    {

    }

    @Override
    public String getName()
    {
        return "DataExportListRequest";
    }
}
