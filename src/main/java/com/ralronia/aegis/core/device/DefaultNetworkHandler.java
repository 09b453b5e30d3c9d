/*
 * Public subclass of NetworkHandler that keeps all of its queued PUT and PATCH handling unchanged.
 */
package com.ralronia.aegis.core.device;

public class DefaultNetworkHandler extends NetworkHandler {
}
