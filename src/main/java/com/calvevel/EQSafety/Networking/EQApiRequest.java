/*
 * Pairs an integer request kind with an untyped request body.
 */
package com.calvevel.EQSafety.Networking;

public class EQApiRequest {
    public int RequestType;
    public Object body;

    public EQApiRequest(int requestType, Object body) {
        RequestType = requestType;
        this.body = body;
    }
}
