package app.webservice;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one JSON request over HTTP or HTTPS and returns either the raw response body or an object
 * parsed from it.
 */
public class WebServiceClient {

    /**
     * Status code of the last call by this instance. It stays unchanged if a call throws before a
     * response code is read.
     */
    public int lastResponseCode = 0;

    /**
     * A String in parameters is sent as-is, and any other non-null object is serialised with the
     * Date adapter below. Returns null for 400, for 401, or when the body is not a JSON object.
     */
    public Object sendRequest(String url, Object parameters, Class responseType, boolean requestIsPost, String bearerToken)
            throws WebServiceException {
        String jsonParams = null;

        if (parameters instanceof String) {
            jsonParams = parameters.toString();
        } else if (parameters != null) {
            GsonBuilder builder = new GsonBuilder();
            builder.registerTypeAdapter(Date.class, new DateSerializer());
            Gson gson = builder.create();

            jsonParams = gson.toJson(parameters, parameters.getClass());
            try {
                // Parsed only to check that the serialised parameters form a JSON object; the
                // result is discarded. A top-level array or primitive fails here.
                new JSONObject(jsonParams);

            } catch (JSONException e) {
                e.printStackTrace();
                throw new WebServiceException("Error processing request parameters", e);
            }
        }

        BufferedReader rd = null;
        String response = null;
        HttpURLConnection connection = null;

        try {
            URL serverAddress = new URL(url);

            if (url.startsWith("https")) {
                // HttpsURLConnection extends HttpURLConnection, so both branches give the same
                // variable type.
                connection = (HttpsURLConnection) serverAddress.openConnection();
            } else {
                connection = (HttpURLConnection) serverAddress.openConnection();
            }
            //set up out communications stuff
            connection.setDoOutput(requestIsPost);
            connection.setDoInput(true);
            connection.setUseCaches(false);

            //Set the time out period of call to the web service
            connection.setConnectTimeout(20*1000); //20 seconds
            connection.setReadTimeout(20*1000); //20 seconds

            //  if an authorization token is present add it to the header of the request
            if(bearerToken != null) {
                // The token is sent unchanged, and no scheme prefix is added here.
                connection.setRequestProperty("Authorization", bearerToken);
            }

            //Set the request method (post or get)
            if(requestIsPost) {
                connection.setRequestMethod("POST");
            } else {
                connection.setRequestMethod("GET");
            }

            //Set the mime type that is sent
            connection.setRequestProperty("Content-Type", "application/json");

            //Write the parameters to the send channel (a GET has no body, so they are not sent)
            if (requestIsPost && jsonParams != null && !jsonParams.equals("")) {
                try (OutputStream os = connection.getOutputStream()) {
                    os.write(jsonParams.getBytes());
                }
            }

            connection.connect();

            //get the response code from the call
            lastResponseCode = connection.getResponseCode();

            // For 400 and 401 the body is never read; the connection is closed in finally. The
            // caller tells them apart through lastResponseCode.
            if(lastResponseCode == 400) { //Bad request
                return null;
            } else if(lastResponseCode == 401) { //Unauthorized
                return null;
            }

            //Create the channel that will receive the response from the address that has been called
            rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));

            String line;
            StringBuilder sb = new StringBuilder();
            // readLine drops line breaks, so a multi-line body is joined. For example,
            // "{\n\"a\":1\n}" becomes "{\"a\":1}".
            while ((line = rd.readLine()) != null) {
                sb.append(line);
            }
            response = sb.toString();
        } catch (Exception e){
            e.printStackTrace();

            throw new WebServiceException("Error calling web service", e);
        } finally {
            if(rd != null) {
                try {
                    rd.close();
                } catch(IOException ioe) {
                    ioe.printStackTrace();
                }
            }
            if(connection != null) {
                connection.disconnect();
            }
        }

        if(responseType != null) {
            Gson gson = new GsonBuilder().create();

            try {
                // The round trip through JSONObject requires the body to be a JSON object.
                // Anything else returns null instead of throwing.
                JSONObject object = new JSONObject(response);

                return gson.fromJson(object.toString(), responseType);
            } catch (JSONException e) {
                e.printStackTrace();

                return null;
            }
        } else {
            return response;
        }
    }

    public class DateSerializer implements JsonSerializer<Date> {
        @Override
        public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {

            // A null date yields null rather than a string.
            if(src == null){
                return null;
            }

            SimpleDateFormat tz = new SimpleDateFormat("Z");

            // Milliseconds followed by the default zone offset. For example, epoch 0 at offset
            // +0000 gives "/Date(0+0000)/".
            return new JsonPrimitive("/Date(" + src.getTime() + tz.format(src) + ")/");
        }
    }

}
