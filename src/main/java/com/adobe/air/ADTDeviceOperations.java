package com.adobe.air;

import java.io.File;
import java.io.IOException;

/**
 * The device commands (-devices, -installApp, -launchApp, ...) for one platform. Each failure is an
 * IOException subclass: InvalidInputException, ADTException or SDKDamagedException.
 */
public interface ADTDeviceOperations
{
    void listDevices() throws IOException;

    /** @param pkg the package to install; null when no -package was given */
    void installApplication(File pkg) throws IOException;

    void uninstallApplication(String appId) throws IOException;

    /** @param debuggerPort the port to debug on, or -1 for none */
    void launchApplication(String appId, int debuggerPort) throws IOException;

    void launchApplication(String appId) throws IOException;

    String getApplicationVersion(String appId) throws IOException;

    /** @param pkg the runtime package to install; null for the SDK's own */
    void installRuntime(File pkg) throws IOException;

    void uninstallRuntime() throws IOException;

    String getRuntimeVersion() throws IOException;
}
