/*
 * Result passed to callbacks; ErrorMessage starts as an empty string, not null.
 */
package com.calvevel.EQSafety.Networking;

public class EQApiResponse {
    public int ResponseType;
    public String ErrorMessage = "";
}
