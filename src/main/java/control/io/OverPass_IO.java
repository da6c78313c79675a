package control.io;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This ist a loader class for the OverPass API
 *
 * It finds all ways within a radius of the center point
 *
 */
public class OverPass_IO {

    public static final String OVERPASSURL = "http://overpass-api.de/api/interpreter?";

    /**
     * loads all ways from the OpenStreetMap-Server, which are in the area of a defined Point and a given radius. The query runs over the overPass API and returns the data in the OSM XML format.
     *
     * @param lat Latitude
     * @param lon Longitude
     * @param radiusMeter Radius
     * @return InputStream of a OSM XML document (-Stream), null on errors
     * @throws MalformedURLException
     * @throws IOException
     */
    public static InputStream loadPolygonsAround(double lat, double lon, double radiusMeter) throws MalformedURLException, IOException {


        // create query for overPass
        String queryString = "(way(around:" + radiusMeter + "," + lat + "," + lon + ")";
        // include the nodes of the ways
        queryString += ";>;);out body;";

        // consult Server
        try {
            URL url = new URL(OVERPASSURL);

            HttpURLConnection myActiveConnection = (HttpURLConnection) url.openConnection();

            // set POST-Data
            myActiveConnection.setDoInput(true);
            myActiveConnection.setDoOutput(true);
            myActiveConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            DataOutputStream printout = new DataOutputStream(myActiveConnection.getOutputStream());
            // The query is sent form-encoded as the data parameter of a POST body.
            printout.writeBytes("data=" + URLEncoder.encode(queryString, "utf-8"));
            printout.flush();
            printout.close();

            // HTTP-Response
            int responseCode = myActiveConnection.getResponseCode();


            // Any status other than 200 becomes an IOException, which the catch below prints; the
            // caller then gets null.
            if (responseCode != 200) {
                // The Error header text, when present, is put into the message.
                String apiErrorMessage = myActiveConnection.getHeaderField("Error");
                String message = null;
                if (apiErrorMessage != null) {
                    message
                            = "Received API HTTP response code "
                            + responseCode + " with message \"" + apiErrorMessage
                            + "\" for URL \"" + url.toString() + "\".";
                } else {
                    message
                            = "Received API HTTP response code "
                            + responseCode + " for URL \"" + url.toString()
                            + "\".";
                }
                myActiveConnection.disconnect();
                throw new IOException(message);
            }

            // The caller must read and close this stream; the connection stays open until then.
            return myActiveConnection.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            Logger.getLogger(OverPass_IO.class.getName()).log(Level.SEVERE, null, ex);

        }
        // null is returned on every failure, never an exception, though the signature declares
        // IOException.
        return null;
    }
}
