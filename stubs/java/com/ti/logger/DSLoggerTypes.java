// Stand-in for the larger program's logger types: only the values this library uses.
package com.ti.logger;

public class DSLoggerTypes {
    public enum LogComponent { LOG_WEB_SOCKET }

    public enum LogMessageType { LOG_DEBUG }
}
