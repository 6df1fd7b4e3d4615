/*
 * Request carrying a restore Mode as the import result. The constructor does not enforce the
 * field's @NotNull mark and stores the argument directly.
 */
package transfer;

import restore.Mode;
import annotation.NotNull;
import request.Request;

public class DataImportFinishedRequest implements Request
{
    @NotNull private final Mode importResult;

    public DataImportFinishedRequest(@NotNull Mode importResult)
    {
        this.importResult = importResult;
    }

    @Override @NotNull public String getName()
    {
        return "DataImportFinishedRequest";
    }

    public @NotNull Mode getImportResult()
    {
        return importResult;
    }
}
