// Stand-in for the larger program's logger: writes each message as one line to System.err.
package com.ti.logger.impl;

import com.ti.logger.DSLoggerTypes;

public class DSLogger {
    private static final DSLogger logger = new DSLogger();

    public static DSLogger getLogger() {
        return logger;
    }

    public void log(Object source, DSLoggerTypes.LogComponent component, int level,
            DSLoggerTypes.LogMessageType type, String message) {
        System.err.println(component + " " + type + " " + level + ": " + message);
    }
}
