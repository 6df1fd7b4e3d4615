/*
 * Request carrying a backup Level as its result. The field is marked @NotNull, but the constructor
 * stores the argument without a check.
 */
package transfer;

import backup.Level;
import annotation.NotNull;
import request.Request;

public class DataExportFinishedRequest implements Request
{
    @NotNull private final Level result;

    public DataExportFinishedRequest(@NotNull Level result)
    {
        this.result = result;
    }

    @Override @NotNull public String getName()
    {
        return "DataExportFinishedRequest";
    }

    public @NotNull Level getResult()
    {
        return result;
    }
}
