/*
 * doInBackground returns either a LoadResult or an Integer code, and onPostExecute branches on the
 * runtime type to call the callback. The location field is written on the worker thread and read
 * in onPostExecute, so each instance serves a single execution, as AsyncTask requires. Parsing is
 * split into a static method that works only on the page text.
 */
package com.torlelin.lantunanqiroahmp3offlineterbaru;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Looks up the status of a live stream's station. Executed with the stream's location, it
 * fetches the station's status page over HTTP and parses it into a LoadResult.
 * <p>
 * The status page is "7.html" resolved against the stream location: the stream
 * http://host:8000/ (or http://host:8000/;) has its page at http://host:8000/7.html, and
 * http://localhost:18089/station/live.mp3 at http://localhost:18089/station/7.html. The page is
 * HTML whose body holds one line of seven comma-separated values:
 * <pre>
 * currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,bitrate,serverName
 * &lt;html&gt;&lt;body&gt;3,1,12,100,2,128,Stub Station&lt;/body&gt;&lt;/html&gt;
 * </pre>
 * The first six are whole numbers (streamStatus 1 = online, 0 = offline; bitrate in kbit/s); the
 * server name is the rest of the line and may hold commas.
 * <p>
 * Every lookup that is not cancelled ends in onResult on the main thread. A failed one first
 * reports onError(location, code) with the stream location it was executed with, and then
 * onResult(LoadResult.empty()), so the screen still shows the track without station data. Codes:
 * -1 the answer is not a status page (no body, or the body is not seven comma-separated values),
 * -3 the status line cannot be read (a value that should be a number is not), -2 an I/O error,
 * otherwise the HTTP response code when it is not 200.
 */
final class MetadataLoadTask extends MetadataTaskBase<String> {

    /**
     * Receives the outcome of a station lookup on the main thread.
     */
    interface ResultCallback {
        void onResult(LoadResult result);

        /**
         * @param location the stream location whose station page failed
         * @param code -1, -2, -3 or an HTTP response code (see MetadataLoadTask)
         */
        void onError(String location, int code);
    }

    private final ResultCallback callback;

    private String location;

    MetadataLoadTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... params) {
        location = params[0];
        try {
            // A malformed location throws MalformedURLException, which is an IOException and so
            // ends as code -2.
            URL url = new URL(new URL(location), "7.html");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                int code = connection.getResponseCode();
                // Any code other than 200 is returned as it is, including other 2xx codes such as
                // 204.
                if (code != HttpURLConnection.HTTP_OK) {
                    return code;
                }
                StringBuilder page = new StringBuilder();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"));
                try {
                    String line;
                    // A cancel stops reading early; the partial page is still parsed, but a
                    // cancelled AsyncTask does not run onPostExecute, so nothing is reported.
                    while (!isCancelled() && (line = reader.readLine()) != null) {
                        // Lines are joined with newlines so the body search sees the whole page as
                        // one string.
                        page.append(line).append('\n');
                    }
                } finally {
                    reader.close();
                }
                return parse(page.toString());
            } finally {
                connection.disconnect();
            }
        } catch (IOException ex) {
            return -2;
        }
    }

    /**
     * @return a LoadResult, or the code -1 or -3
     */
    private static Object parse(String page) {
        // Tags are searched for in a lower-cased copy so that <BODY> also matches, while the
        // values are cut from the original page at the same indexes to keep the server name's
        // case.
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body");
        int end = lower.indexOf("</body>");
        if (start < 0 || end < 0) {
            return -1;
        }
        // Moves past the end of the opening tag so attributes such as <body class=x> are dropped;
        // indexOf returning -1 makes start 0, which the next check catches.
        start = page.indexOf('>', start) + 1;
        // start > end rejects a page whose opening body tag comes after </body>.
        if (start <= 0 || start > end) {
            return -1;
        }
        // The limit of 7 leaves any further commas in the last value, so "3,1,12,100,2,128,A, B"
        // gives the name "A, B"; fewer than seven values gives -1.
        String[] values = page.substring(start, end).trim().split(",", 7);
        if (values.length < 7) {
            return -1;
        }
        try {
            // Values are trimmed, so spaces around commas are allowed; a number outside int range
            // also throws NumberFormatException and gives -3.
            LoadResult result = new LoadResult(values[6].trim());
            result.currentListeners = Integer.parseInt(values[0].trim());
            result.streamStatus = Integer.parseInt(values[1].trim());
            result.peakListeners = Integer.parseInt(values[2].trim());
            result.maxListeners = Integer.parseInt(values[3].trim());
            result.uniqueListeners = Integer.parseInt(values[4].trim());
            result.bitrate = Integer.parseInt(values[5].trim());
            return result;
        } catch (NumberFormatException ex) {
            return -3;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof LoadResult) {
            callback.onResult((LoadResult) result);
        } else {
            callback.onError(location, (Integer) result);
            callback.onResult(LoadResult.empty());
        }
    }
}
