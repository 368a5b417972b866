/*
 * Fetches driving directions between two places from the Google Directions web service and
 * flattens the answer into point lists. getRutasGoogle sends one blocking GET with origin,
 * destination, mode and key as query parameters, reads the whole body and hands the JSON to parse.
 * parse walks routes, legs and steps, decoding each step's encoded polyline through decodePoly
 * into latitude and longitude strings. Errors are printed and swallowed: a failed request yields
 * null, and a parse failure yields whatever was collected before it.
 */
package cdi.jlge.com.circuitosturisticos.Services;

import android.os.StrictMode;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ManageGoogleRoutes {

    /**
     * Returns null when the request, the reading or the JSON construction throws, because routes
     * is assigned only after parsing; callers must check for null.
     */
    public List<List<HashMap<String,String>>> getRutasGoogle(String origin, String destino,String key){
        HttpClient httpClient;
        List<List<HashMap<String,String>>> routes = null;
        List<NameValuePair> params = null;
        HttpGet httpGet = null;
        HttpResponse httpResponse = null;
        BufferedReader bufferedReader = null;
        StringBuilder stringBuilder = null;
        String line = null;
        String result = null;
        String line_separator = null;
        JSONObject jSonObject = null;
        try {
            httpClient = new DefaultHttpClient();

            params = new LinkedList<>();
            params.add(new BasicNameValuePair("origin", origin));
            params.add(new BasicNameValuePair("destination", destino));
            params.add(new BasicNameValuePair("sensor", "false"));
            params.add(new BasicNameValuePair("mode", "driving"));
            params.add(new BasicNameValuePair("key", key));

            // URLEncodedUtils.format escapes each value, so an origin such as "Plaza Mayor" is
            // sent as "Plaza+Mayor".
            httpGet = new HttpGet("https://maps.googleapis.com/maps/api/directions/json?" + URLEncodedUtils.format(params, "utf-8"));



            // Replaces the calling thread's StrictMode policy with one that permits everything, so
            // the blocking execute below is not rejected when this runs on the main thread. The
            // new policy stays in effect for that thread afterwards.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            httpResponse = httpClient.execute(httpGet);
            Log.w("ManageGoogleRoutes ", httpResponse.getStatusLine().toString());
            bufferedReader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
            stringBuilder = new StringBuilder();
            line_separator = System.getProperty("line.separator");

            // Reads line by line and re-adds the platform line separator. JSON ignores that
            // whitespace, so the text parses the same as the raw body.
            while (true) {
                line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }
                stringBuilder.append(line).append(line_separator);
            }

            result = stringBuilder.toString();
            jSonObject = new JSONObject(result);
            routes = parse(jSonObject);
            Log.v("ManageGoogleRoutes ", result);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Closes the reader even when parsing fails; closing it also closes the response
            // stream it wraps.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return routes;
    }

    /**
     * Each inner list holds one route's points in order, each point a map whose "lat" and "lng"
     * keys hold Double.toString values. A missing key or a wrong type raises JSONException, and
     * any other exception, such as one from a truncated polyline, is caught as well. In both cases
     * the method returns the routes gathered before the failure.
     */
    private List<List<HashMap<String,String>>> parse(JSONObject jObject){
        int i;
        int k;
        List<List<HashMap<String,String>>> routes = new ArrayList<>();
        try {
            JSONArray jRoutes = jObject.getJSONArray("routes");
            for (i = 0; i < jRoutes.length(); i++) {
                List<HashMap<String,String>> path = new ArrayList<>();
                JSONArray jLegs = ((JSONObject) jRoutes.get(i)).getJSONArray("legs");
                for (k = 0; k < jLegs.length(); k++) {
                    JSONArray jSteps = ((JSONObject) jLegs.get(k)).getJSONArray("steps");
                    for (int j = 0; j < jSteps.length(); j++) {
                        List<LatLng> list = decodePoly((String) ((JSONObject) ((JSONObject) jSteps.get(j)).get("polyline")).get("points"));
                        for (int l = 0; l < list.size(); l++) {
                            HashMap<String,String> hm = new HashMap<>();
                            hm.put("lat", Double.toString(list.get(l).latitude));
                            hm.put("lng", Double.toString(list.get(l).longitude));
                            path.add(hm);
                        }
                    }
                    routes.add(path);
                }
            }
            return routes;
        } catch (JSONException e) {
            e.printStackTrace();
            return routes;
        } catch (Exception e) {
            return routes;
        }
    }


  // Decodes a Google encoded polyline into a list of points
  private List<LatLng> decodePoly(String encoded){
    // Each point is stored as its change from the previous point, latitude first and then
    // longitude, in 5-bit chunks. A character minus 63 gives a chunk whose bit 5 (value 32) means
    // more chunks follow, and whose low five bits are added least significant first.
    int shift, b;
    List<LatLng> poly = new ArrayList<>();
    int len = encoded.length();
    int index = 0;
    int lat = 0;
    int lng = 0;
    while (index < len) {
        int index2;
        shift = 0;
        int result = 0;

        while(true) {
            index2 = index + 1;
            int chunk = encoded.charAt(index) - 63;
            // b holds the value including the current chunk, while result advances only when
            // another chunk follows, so after the break b is the complete latitude value.
            b = result | ((chunk & 31) << shift);
            shift += 5;
            if (chunk < 32) {
                break;
            }
            result = b;

            index = index2;
        }
        // Bit 0 carries the sign. An odd value v decodes to ~(v >> 1) and an even one to v >> 1,
        // so 3 gives -2 and 4 gives 2.
        int dlat =(b & 1) != 0 ? ~(b >> 1) : b >> 1;

        lat += dlat;
        shift = 0;

        result = 0;
        // index2 first holds the position just after the latitude's last character, then is reused
        // for each chunk value, while index runs one position ahead. After the break, index points
        // just past the longitude, where the next pair starts. A string that ends in the middle of
        // a value throws StringIndexOutOfBoundsException, which parse catches.
        while(true) {
            index = index2 + 1;
            index2 = encoded.charAt(index2) - 63;
            result |= (index2 & 31) << shift;
            shift += 5;
            if (index2 < 32) {
                break;
            }
            index2 = index;
        }
        int dlng = (result & 1) != 0 ? ~(result >> 1) : result >> 1;

        lng += dlng;
        // The running totals are in hundred-thousandths of a degree, so dividing by 1E5 gives
        // degrees; for example, 3850000 becomes 38.5.
        poly.add(new LatLng(lat / 1E5, lng / 1E5));
    }
    return poly;
  }
}
