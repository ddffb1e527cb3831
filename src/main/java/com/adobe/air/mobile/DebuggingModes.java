package com.adobe.air.mobile;

/**
 * Debugger connection modes of a mobile package.
 */
public class DebuggingModes
{
    /**
     * None: no debugger; ListenMode: the application waits for a debugger (-listen);
     * ConnectMode: it connects to a debugger host (-connect); ConflictMode: both were asked for.
     */
    public enum DebugMode
    {
        None, ListenMode, ConnectMode, ConflictMode
    }
}
