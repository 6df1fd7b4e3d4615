/*
 * Stand-in for the extension SDK type of this name (the vendor's SDK artifact is not used).
 */
package com.hivemq.extension.sdk.api.services.controlcenter.parameter;

/**
 * A message an extension shows in the Control Center.
 */
public interface Notification {

    String getMessage();

    Level getLevel();

    /**
     * How serious a notification is.
     */
    enum Level {
        INFO(0),
        WARN(1),
        ERROR(2);

        private final int number;

        Level(final int number) {
            this.number = number;
        }

        public int getNumber() {
            return number;
        }
    }
}
