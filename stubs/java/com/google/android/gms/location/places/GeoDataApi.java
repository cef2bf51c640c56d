// Stand-in for Google Play services places: GeoDataApi, place autocomplete and place-by-id, answered over HTTP by
// the Google-web-service-shaped place endpoints at the app's string resource google_maps_api_url.
package com.google.android.gms.location.places;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.SphericalUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public class GeoDataApi {
    private static final int NETWORK_ERROR = 7;
    private static final int ERROR = 13;

    GeoDataApi() {}

    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, final String placeId) {
        final Context context = client.getContext();
        return new PendingResult<>(new Callable<PlaceBuffer>() {
            @Override
            public PlaceBuffer call() {
                List<Place> places = new ArrayList<>();
                try {
                    JSONObject response = get(context, "place/details/json?placeid=" + URLEncoder.encode(placeId, "UTF-8"));
                    Status status = status(response);
                    if (status.isSuccess() && response.has("result")) {
                        JSONObject result = response.getJSONObject("result");
                        JSONObject location = result.getJSONObject("geometry").getJSONObject("location");
                        // Only id, name, address and position are read; the real Place also
                        // carries other fields, such as phone number, rating and place types.
                        places.add(new Place(result.getString("place_id"), result.optString("name"),
                                result.optString("formatted_address"),
                                new LatLng(location.getDouble("lat"), location.getDouble("lng"))));
                    }
                    return new PlaceBuffer(status, places);
                } catch (IOException e) {
                    return new PlaceBuffer(new Status(NETWORK_ERROR, e.toString()), places);
                } catch (JSONException e) {
                    return new PlaceBuffer(new Status(ERROR, e.toString()), places);
                }
            }
        });
    }

    /** bounds, when given, biases results to a circle around its center reaching its corner. */
    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client, final String query,
                                                                               final LatLngBounds bounds, AutocompleteFilter filter) {
        // The filter argument is ignored here, unlike the real API, which restricts the
        // suggestions by it.
        final Context context = client.getContext();
        return new PendingResult<>(new Callable<AutocompletePredictionBuffer>() {
            @Override
            public AutocompletePredictionBuffer call() {
                List<AutocompletePrediction> predictions = new ArrayList<>();
                try {
                    String path = "place/autocomplete/json?input=" + URLEncoder.encode(query, "UTF-8");
                    if (bounds != null) {
                        LatLng center = bounds.getCenter();
                        path += "&location=" + center.latitude + "," + center.longitude
                                + "&radius=" + Math.round(SphericalUtil.computeDistanceBetween(center, bounds.northeast));
                    }
                    JSONObject response = get(context, path);
                    Status status = status(response);
                    JSONArray list = response.optJSONArray("predictions");
                    for (int i = 0; list != null && i < list.length(); i++) {
                        JSONObject prediction = list.getJSONObject(i);
                        predictions.add(new AutocompletePrediction(prediction.getString("place_id"), prediction.getString("description")));
                    }
                    return new AutocompletePredictionBuffer(status, predictions);
                } catch (IOException e) {
                    return new AutocompletePredictionBuffer(new Status(NETWORK_ERROR, e.toString()), Collections.<AutocompletePrediction>emptyList());
                } catch (JSONException e) {
                    return new AutocompletePredictionBuffer(new Status(ERROR, e.toString()), Collections.<AutocompletePrediction>emptyList());
                }
            }
        });
    }

    /** "OK" and "ZERO_RESULTS" succeed; any other service status fails with it as the message. */
    private static Status status(JSONObject response) {
        String status = response.optString("status");
        if ("OK".equals(status) || "ZERO_RESULTS".equals(status)) {
            return Status.SUCCESS;
        }
        return new Status(ERROR, status);
    }

    private static JSONObject get(Context context, String path) throws IOException, JSONException {
        int id = context.getResources().getIdentifier("google_maps_api_url", "string", context.getPackageName());
        HttpURLConnection connection = (HttpURLConnection) new URL(context.getString(id) + path).openConnection();
        try {
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new JSONObject(out.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }
}
