/*
 * Stands in for the networking interface with canned answers: only the configuration request gets
 * a call object, built around a fixed JSON document, while the other methods return null. The JSON
 * text is handed to a MockHttpCall through setBody, execute is run on it once, and that same call
 * object is returned, so the caller receives a call whose body was set before it got it. No state
 * is kept between requests; each configuration request builds a new call from the same text.
 */
package com.calvevel.EQSafety.Networking.mock;

import com.calvevel.EQSafety.Models.ReadReceivedNotification;
import com.calvevel.EQSafety.Networking.EQApiMethods;

import java.io.IOException;

import retrofit.Call;

/**
 * As a concrete class it has to implement each abstract method of EQApiMethods, so a method added
 * to that interface has to be added here too or this class stops compiling.
 */
public class EQApiMockMethods implements EQApiMethods {

    @Override
    public Call<String> registerDevice(String body) {
        // Returns null rather than a Call, so a caller that calls execute or enqueue on the result
        // without a null check gets a NullPointerException; the same holds for every other method
        // here that returns null.
        return null;
    }

    @Override
    public Call<String> getEventDetails(String rev) {
        return null;
    }

    @Override
    public Call<String> getEventScreenById(String eventScreenId, String rev) {
        return null;
    }

    @Override
    public Call<String> updateUserNotification(ReadReceivedNotification changeNotification) {
        return null;
    }

    @Override
    public Call<String> getOverlayList(String rev) {
        return null;
    }

    @Override
    public Call<String> getPOISearch(String rev) {
        return null;
    }

    /**
     * Both deviceID and eventId are ignored, so every device and every event gets the same
     * configuration text.
     */
    @Override
    public Call<String> getAPIConfig(String deviceID, String eventId) {
        // The document holds an _id and _rev, a map of named service endpoints, an skmapsApi key,
        // an eventScreen name, deviceSettings with locationUpdateInterval 16000, a schedule link,
        // and under location-activate a GeoJSON FeatureCollection of six Polygon features whose
        // start and stop are JSON strings, not numbers, so a reader must parse them. Following
        // GeoJSON, each point is longitude then latitude and each ring repeats its first point
        // last, e.g. the first ring has four entries for three corners. Features one and two share
        // one triangle, as do three and four; five and six share a four-cornered ring.
        String response =
                "{\n" +
                "  \"_id\": \"eq200series\",\n" +
                "  \"_rev\": \"12-3f7331efcce37a771518fc00b650be57\",\n" +
                "  \"apiEndpoints\": {\n" +
                "    \"core-base\": \"https://core.example/\",\n" +
                "    \"core\": \"https://core.example/api/\",\n" +
                "    \"routing\": \"http://routing.example:8990\",\n" +
                "    \"poiUpdates\": \"ws://routing.example:8990/poi/updates\",\n" +
                "    \"telemetry\": \"ws://stream.example:9080/location/websocket\",\n" +
                "    \"notification\": \"ws://stream.example:9080/notification/websocket\",\n" +
                "    \"survey\": \"http://survey.example:5984/hbpsurvey\"\n" +
                "  },\n" +
                "  \"skmapsApi\": \"YOUR_SKMAPS_API_KEY\",\n" +
                "  \"eventScreen\": \"EventScreen_Lou1\",\n" +
                "  \"deviceSettings\": {\n" +
                "    \"locationUpdateInterval\": 16000\n" +
                "  },\n" +
                "  \"location-activate\": {\n" +
                "    \"type\": \"FeatureCollection\",\n" +
                "    \"features\": [{\n" +
                "      \"type\": \"Feature\",\n" +
                "      \"properties\": {\n" +
                "        \"start\": \"1481396400\",\n" +
                "        \"stop\": \"1481400000\"\n" +
                "      },\n" +
                "      \"geometry\": {\n" +
                "        \"type\": \"Polygon\",\n" +
                "        \"coordinates\": [\n" +
                "          [\n" +
                "            [-88.155927658081055,\n" +
                "              41.588742636696765\n" +
                "            ],\n" +
                "            [-88.139104843139648,\n" +
                "              41.588871027009219\n" +
                "            ],\n" +
                "            [-88.146142959594727,\n" +
                "              41.577058049458294\n" +
                "            ],\n" +
                "            [-88.155927658081055,\n" +
                "              41.588742636696765\n" +
                "            ]\n" +
                "          ]\n" +
                "        ]\n" +
                "      }\n" +
                "    },\n" +
                "      {\n" +
                "        \"type\": \"Feature\",\n" +
                "        \"properties\": {\n" +
                "          \"start\": \"1481407200\",\n" +
                "          \"stop\": \"1481410800\"\n" +
                "        },\n" +
                "        \"geometry\": {\n" +
                "          \"type\": \"Polygon\",\n" +
                "          \"coordinates\": [\n" +
                "            [\n" +
                "              [-88.155927658081055,\n" +
                "                41.588742636696765\n" +
                "              ],\n" +
                "              [-88.139104843139648,\n" +
                "                41.588871027009219\n" +
                "              ],\n" +
                "              [-88.146142959594727,\n" +
                "                41.577058049458294\n" +
                "              ],\n" +
                "              [-88.155927658081055,\n" +
                "                41.588742636696765\n" +
                "              ]\n" +
                "            ]\n" +
                "          ]\n" +
                "        }\n" +
                "      },\n" +
                "      {\n" +
                "        \"type\": \"Feature\",\n" +
                "        \"properties\": {\n" +
                "          \"start\": \"1481396400\",\n" +
                "          \"stop\": \"1481400000\"\n" +
                "        },\n" +
                "        \"geometry\": {\n" +
                "          \"type\": \"Polygon\",\n" +
                "          \"coordinates\": [\n" +
                "            [\n" +
                "              [-88.065547943115234,\n" +
                "                42.326125901293636\n" +
                "              ],\n" +
                "              [-88.043918609619126,\n" +
                "                42.34985423019203\n" +
                "              ],\n" +
                "              [-88.033275604248047,\n" +
                "                42.324158712850412\n" +
                "              ],\n" +
                "              [-88.065547943115234,\n" +
                "                42.326125901293636\n" +
                "              ]\n" +
                "            ]\n" +
                "          ]\n" +
                "        }\n" +
                "      },\n" +
                "      {\n" +
                "        \"type\": \"Feature\",\n" +
                "        \"properties\": {\n" +
                "          \"start\": \"1481407200\",\n" +
                "          \"stop\": \"1481504400\"\n" +
                "        },\n" +
                "        \"geometry\": {\n" +
                "          \"type\": \"Polygon\",\n" +
                "          \"coordinates\": [\n" +
                "            [\n" +
                "              [-88.065547943115234,\n" +
                "                42.326125901293636\n" +
                "              ],\n" +
                "              [-88.043918609619126,\n" +
                "                42.34985423019203\n" +
                "              ],\n" +
                "              [-88.033275604248047,\n" +
                "                42.324158712850412\n" +
                "              ],\n" +
                "              [-88.065547943115234,\n" +
                "                42.326125901293636\n" +
                "              ]\n" +
                "            ]\n" +
                "          ]\n" +
                "        }\n" +
                "      },\n" +
                "      {\n" +
                "        \"type\": \"Feature\",\n" +
                "        \"properties\": {\n" +
                "          \"start\": \"1481412600\",\n" +
                "          \"stop\": \"1481414400\"\n" +
                "        },\n" +
                "        \"geometry\": {\n" +
                "          \"type\": \"Polygon\",\n" +
                "          \"coordinates\": [\n" +
                "            [\n" +
                "              [-88.028640747070312,\n" +
                "                42.327839208851266\n" +
                "              ],\n" +
                "              [-87.882728576660156,\n" +
                "                42.326316271104325\n" +
                "              ],\n" +
                "              [-87.8854751586914,\n" +
                "                42.198766578650044\n" +
                "              ],\n" +
                "              [-88.036880493164063,\n" +
                "                42.204616128767128\n" +
                "              ],\n" +
                "              [-88.028640747070312,\n" +
                "                42.327839208851266\n" +
                "              ]\n" +
                "            ]\n" +
                "          ]\n" +
                "        }\n" +
                "      },\n" +
                "      {\n" +
                "        \"type\": \"Feature\",\n" +
                "        \"properties\": {\n" +
                "          \"start\": \"1481416200\",\n" +
                "          \"stop\": \"1481418000\"\n" +
                "        },\n" +
                "        \"geometry\": {\n" +
                "          \"type\": \"Polygon\",\n" +
                "          \"coordinates\": [\n" +
                "            [\n" +
                "              [-88.028640747070312,\n" +
                "                42.327839208851266\n" +
                "              ],\n" +
                "              [-87.882728576660156,\n" +
                "                42.326316271104325\n" +
                "              ],\n" +
                "              [-87.8854751586914,\n" +
                "                42.198766578650044\n" +
                "              ],\n" +
                "              [-88.036880493164063,\n" +
                "                42.204616128767128\n" +
                "              ],\n" +
                "              [-88.028640747070312,\n" +
                "                42.327839208851266\n" +
                "              ]\n" +
                "            ]\n" +
                "          ]\n" +
                "        }\n" +
                "      }\n" +
                "    ]\n" +
                "  },\n" +
                "  \"schedule\": \"http://schedule.example:5984/sprint15/schedule_lulou\"\n" +
                "}";

        // A new MockHttpCall is made on each call of getAPIConfig, so two callers never share one
        // call object.
        MockHttpCall<String> call = new MockHttpCall<>();
        // The body is set before execute runs below, and it is the JSON text exactly as written
        // above, line breaks and indentation included.
        call.setBody(response);

        try {
            // execute runs here, before the call leaves this method, so the caller gets a call
            // that has already been executed once.
            call.execute();
        } catch (IOException e) {
            // An IOException is only printed; the method goes on and returns the same call object,
            // so the failure never reaches the caller through the return value.
            e.printStackTrace();
        }

        // The returned object is the call executed above, not a fresh one.
        return call;
    }

    @Override
    public Call<String> getSearchResultPOI(String rev) {
        return null;
    }

    /**
     * Takes the id of a single point of interest but returns null, as the rev-based methods above
     * do.
     */
    @Override
    public Call<String> getPOIById(String poiId) {
        return null;
    }

    @Override
    public Call<String> getEvents(String id) {
        return null;
    }

    /**
     * Two overloads of getRoutingUrlData exist, told apart only by parameter count, five here and
     * six in the next; both return null.
     */
    @Override
    public Call<String> getRoutingUrlData(String startPoint, String endPoint, String access_token, String transportMode, String coordinateAll) {
        return null;
    }

    @Override
    public Call<String> getRoutingUrlData(String startPointValue, String endPointValue, String avoidValue, String vehicleValue, String headingList, String access_token) {
        return null;
    }

    @Override
    public Call<String> getScheduleData() {
        return null;
    }

    /**
     * Returns null without reading either argument.
     */
    @Override
    public Call<String> updateDestinationIntent(String responseString, String destination) {
        return null;
    }
}
