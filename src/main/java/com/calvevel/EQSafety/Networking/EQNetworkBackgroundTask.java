/*
 * Declares a class with no fields, methods or constructors of its own.
 */
package com.calvevel.EQSafety.Networking;

public class EQNetworkBackgroundTask {
}
