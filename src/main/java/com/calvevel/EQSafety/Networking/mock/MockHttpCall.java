/*
 * Implements retrofit's Call over a fixed body, so code can execute or enqueue a request and get
 * that body back. cancel only sets a flag that makes every later execute and enqueue fail with
 * IOException. clone copies the body but not the flag, so a clone of a canceled call still
 * succeeds.
 */
package com.calvevel.EQSafety.Networking.mock;

import java.io.IOException;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;

/**
 * A retrofit Call over a body given by setBody, without any network: execute returns it as a
 * successful (200) response and enqueue hands that response to the callback at once, on the
 * calling thread. It can be executed any number of times.
 */
public class MockHttpCall<T> implements Call<T> {

    private T body;
    /**
     * volatile so that a cancel from another thread is seen by the next execute.
     */
    private volatile boolean canceled;

    public void setBody(T body) {
        this.body = body;
    }

    @Override
    public Response<T> execute() throws IOException {
        if (canceled) {
            throw new IOException("Canceled");
        }
        return Response.success(body);
    }

    @Override
    public void enqueue(Callback<T> callback) {
        try {
            callback.onResponse(execute());
        } catch (IOException e) {
            // Only a prior cancel leads here, and then the callback gets the IOException instead
            // of a response.
            callback.onFailure(e);
        }
    }

    @Override
    public void cancel() {
        canceled = true;
    }

    @Override
    public Call<T> clone() {
        MockHttpCall<T> call = new MockHttpCall<>();
        call.setBody(body);
        return call;
    }
}
