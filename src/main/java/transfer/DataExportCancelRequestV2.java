package transfer;

import request.Request;

public class DataExportCancelRequestV2 implements Request
{
    /**
     * Single shared instance. It reports the same request name as DataExportCancelRequest.
     */
    public static final DataExportCancelRequestV2 INSTANCE = new DataExportCancelRequestV2();

    private DataExportCancelRequestV2()
    {

    }

    @Override
    public String getName()
    {
        return "DataExportCancelRequest";
    }
}
