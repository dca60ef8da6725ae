package com.lannerel.myapp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches and parses the SHOUTcast status page of a live stream: "/7.html" on the stream's
 * server, whose body is "currentListeners,online,peakListeners,maxListeners,uniqueListeners,
 * bitrate,songTitle".
 */
final class MediaLoader {
    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private MediaLoader() {
    }

    /**
     * Runs on a worker thread. A page that cannot be read is reported as status -1 and one that
     * cannot be parsed as -3, both with streamUrl.
     *
     * @return the parsed page, or MediaResult.none()
     */
    static MediaResult load(String streamUrl, MediaCallback callback) {
        String page;
        try {
            page = read(new URL(new URL(streamUrl), "/7.html"));
        } catch (IOException e) {
            callback.onStatus(streamUrl, -1);
            return MediaResult.none();
        }
        MediaResult result = parse(page);
        if (result == null) {
            callback.onStatus(streamUrl, -3);
            return MediaResult.none();
        }
        return result;
    }

    private static String read(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // A SHOUTcast server sends the stream itself instead of the page to clients that are not
        // browsers.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder page = new StringBuilder();
            for (String line; (line = reader.readLine()) != null; )
                page.append(line).append('\n');
            return page.toString();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * @return the page's values, or null when it does not hold seven comma-separated values the
     * first six of which are numbers. The song title may itself hold commas.
     */
    static MediaResult parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find())
            return null;
        String[] values = body.group(1).trim().split(",", 7);
        if (values.length < 7)
            return null;
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++)
                numbers[i] = Integer.parseInt(values[i].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return new MediaResult(numbers[1], numbers[0], numbers[4], numbers[2], numbers[3],
                numbers[5], values[6]);
    }
}
