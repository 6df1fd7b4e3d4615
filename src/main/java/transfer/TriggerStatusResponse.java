/*
 * Response that wraps one TriggerStatus. The int codes 1 to 3 let the status be sent as a number
 * and turned back into a constant with fromCode.
 */
package transfer;

import annotation.NotNull;

public class TriggerStatusResponse
{
    public enum TriggerStatus
    {
        SUCCESS(1),
        FAILED_PREREQUISITES(2),
        EXCEPTIONALLY(3);

        private final int code;

        TriggerStatus(int code)
        {
            this.code = code;
        }

        public int getCode()
        {
            return code;
        }

        /**
         * Scans the three constants in turn. For example, fromCode(2) returns
         * FAILED_PREREQUISITES, while 0 or 4 matches no constant and throws
         * IllegalArgumentException.
         */
        public static @NotNull TriggerStatus fromCode(int code)
        {
            for (TriggerStatus state : TriggerStatus.values())
            {
                if (state.getCode() == code)
                {
                    return state;
                }
            }

            throw new IllegalArgumentException("Unknown code " + code + " for trigger status");
        }
    }

    @NotNull private final TriggerStatus status;

    public TriggerStatusResponse(@NotNull TriggerStatus status)
    {
        this.status = status;
    }

    public @NotNull TriggerStatus getStatus()
    {
        return status;
    }
}
