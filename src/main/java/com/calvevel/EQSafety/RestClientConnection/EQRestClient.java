/*
 * Creates retrofit proxies of EQApiMethods, each on a new OkHttpClient, with a converter that
 * passes String bodies through untouched and uses Gson for every other type. The two public
 * factories differ only in the client: getClientWithHeader first adds an interceptor that stamps
 * one header on every request, then both hand their client to build. Nothing is cached, so every
 * call returns a separate client.
 */
package com.calvevel.EQSafety.RestClientConnection;

import com.calvevel.EQSafety.Networking.EQApiMethods;
import com.google.gson.Gson;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.lang.reflect.Type;

import retrofit.Converter;
import retrofit.Retrofit;

/**
 * Builds the EQApiMethods clients. Paths resolve against the base URL as links do (RFC 3986):
 * rooted paths such as "/api/..." land on the host root whatever path the base has, and a relative
 * path such as "./schedule_lulou" replaces the last segment of the base path, so the schedule
 * address itself is used as the base.
 */
public class EQRestClient {

    /**
     * Every request body is labelled with this type, whether it is a raw String or Gson output. A
     * String is sent as given, so it carries this label even when its text is not JSON.
     */
    static final MediaType JSON = MediaType.parse("application/json; charset=UTF-8");

    public static EQApiMethods getClient(String baseUrl) {
        return build(baseUrl, new OkHttpClient());
    }

    /**
     * Every request of the returned client carries the header name: value.
     */
    public static EQApiMethods getClientWithHeader(String baseUrl, final String name, final String value) {
        OkHttpClient client = new OkHttpClient();
        client.interceptors().add(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // header() replaces any existing value of that name rather than adding a second
                // one. A header of the same name already on the request is therefore overwritten
                // by this value.
                Request request = chain.request().newBuilder().header(name, value).build();
                return chain.proceed(request);
            }
        });
        return build(baseUrl, client);
    }

    private static EQApiMethods build(String baseUrl, OkHttpClient client) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(new TextConverterFactory())
                .build();
        // Retrofit builds the interface proxy. Each of its methods uses TextConverterFactory for
        // request bodies and results.
        return retrofit.create(EQApiMethods.class);
    }

    /**
     * A String body comes back as the raw response text and goes out as given; any other type
     * goes out and comes back as Gson JSON. Request bodies are sent as application/json.
     */
    static class TextConverterFactory implements Converter.Factory {
        private final Gson gson = new Gson();

        @Override
        public Converter<?> get(final Type type) {
            // This is an exact type comparison: only the declared type String takes the raw path.
            // A generic type such as List<String> goes to Gson.
            if (type == String.class) {
                return new Converter<String>() {
                    @Override
                    public String fromBody(ResponseBody body) throws IOException {
                        // Reads the whole response into memory and returns the text with no JSON
                        // parsing, so the caller gets it exactly as served.
                        return body.string();
                    }

                    @Override
                    public RequestBody toBody(String value) {
                        return RequestBody.create(JSON, value);
                    }
                };
            }
            return new Converter<Object>() {
                @Override
                public Object fromBody(ResponseBody body) throws IOException {
                    // type is the full declared type, so generic lists deserialise into their
                    // element class. Malformed JSON surfaces as a Gson exception thrown from this
                    // call.
                    return gson.fromJson(body.string(), type);
                }

                @Override
                public RequestBody toBody(Object value) {
                    // Serialising with the declared type rather than the value's runtime class
                    // keeps the generic parameters. A null value becomes the JSON text null.
                    return RequestBody.create(JSON, gson.toJson(value, type));
                }
            };
        }
    }
}
