/*
 * Stateless request used only through INSTANCE; the private constructor keeps other classes from
 * creating new ones.
 */
package transfer;

import request.Request;

public class DataImportTriggerRequest implements Request
{
    public static final DataImportTriggerRequest INSTANCE = new DataImportTriggerRequest();

    private DataImportTriggerRequest()
    {

    }

    @Override
    public String getName()
    {
        return "DataImportTriggerRequest";
    }
}
