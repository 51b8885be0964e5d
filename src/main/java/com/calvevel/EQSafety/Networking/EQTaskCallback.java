/*
 * Reports a request's outcome; success and failure both deliver an EQApiResponse.
 */
package com.calvevel.EQSafety.Networking;

public interface EQTaskCallback{
    void onSuccess (EQApiResponse object);
    void onError(EQApiResponse eqError);
}
