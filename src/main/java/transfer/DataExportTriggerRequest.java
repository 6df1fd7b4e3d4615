/*
 * Request carrying a long trigger id and nothing else; there is no range check, so any long value
 * is accepted.
 */
package transfer;

import request.Request;

public class DataExportTriggerRequest implements Request
{
    private final long triggerId;

    public DataExportTriggerRequest(long triggerId)
    {
        this.triggerId = triggerId;
    }

    @Override
    public String getName()
    {
        return "DataExportTriggerRequest";
    }

    public long getTriggerId()
    {
        return triggerId;
    }
}
