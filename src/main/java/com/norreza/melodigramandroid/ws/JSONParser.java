/*
 * Talks to the app's HTTP server with Apache HttpClient. makeHttpRequest builds a form POST or a
 * query-string GET, and tryUploadGram a multipart POST; both run through execute, which demands
 * status 200 and parses the body as a JSONObject. Every URL first passes through serverUrl, so a
 * system property can point all calls at another host. Each request makes its own client and shuts
 * its connection manager down afterwards, so no calls share a connection. getGramID and
 * tryUploadGram return null on failure, while getGramData and deleteGram throw IOException.
 */
package com.norreza.melodigramandroid.ws;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every request to the app's server goes through here. Answers are JSON objects; a status other
 * than 200 throws IOException.
 */
public class JSONParser {

    /**
     * Every API call is this prefix plus an endpoint name, e.g. get_gram_id.json.
     */
    private static final String URL_API = "https://backend.example/app/api/";

    /**
     * Checked in order, and the first prefix that matches is replaced; a URL under none of them is
     * left unchanged even when the property is set.
     */
    private static final String[] SERVER_HOSTS = { "https://backend.example",
            "http://backend.example", "https://app-host.example" };

    /**
     * With the system property melodigram.server set (e.g. "http://127.0.0.1:8080"), the scheme
     * and host of the server URLs are replaced by it; unset, the URL is returned unchanged.
     */
    public static String serverUrl(String url) {
        String server = System.getProperty("melodigram.server");
        if (server != null) {
            for (String host : SERVER_HOSTS) {
                if (url.startsWith(host)) {
                    // The path after the host is kept, so the result is the property's value
                    // followed by e.g. /app/api/get_gram_id.json.
                    return server + url.substring(host.length());
                }
            }
        }
        return url;
    }

    /**
     * Hex text of the SHA-256 digest of the UTF-8 bytes.
     */
    public static String computeHash(String text) throws NoSuchAlgorithmException,
            UnsupportedEncodingException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest(text.getBytes("UTF-8"))) {
            // Formatter turns a negative byte into its unsigned value, so -1 prints as ff; the 32
            // digest bytes give 64 lowercase hex digits.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public HttpClient getNewHttpClient() {
        // A fresh client for each call. execute and downloadBitmap shut it down when they finish.
        return new DefaultHttpClient();
    }

    /**
     * Returns the answer as a JSONObject, or null when it isn't JSON.
     */
    public JSONObject makeHttpRequest(String url, String method, List<NameValuePair> params)
            throws IOException {
        HttpUriRequest request;
        // Any method other than exactly "POST" is sent as GET.
        if (method.equals("POST")) {
            HttpPost post = new HttpPost(serverUrl(url));
            post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            request = post;
        } else {
            // GET puts the same UTF-8 form encoding in the query, e.g. gram_id 5 gives ?gram_id=5.
            request = new HttpGet(serverUrl(url) + "?" + URLEncodedUtils.format(params, "UTF-8"));
        }
        return execute(request);
    }

    public Bitmap downloadBitmap(String url) throws IOException {
        HttpClient client = getNewHttpClient();
        try {
            HttpResponse response = client.execute(new HttpGet(serverUrl(url)));
            int statusCode = response.getStatusLine().getStatusCode();
            // The status is checked before decoding, so an error page never reaches the decoder.
            if (statusCode != 200) {
                throw new IOException("Download failed, HTTP response code " + statusCode + ": " + url);
            }
            InputStream in = response.getEntity().getContent();
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            // decodeStream gives null for data it cannot decode, and this turns it into an
            // IOException like a bad status.
            if (bitmap == null) {
                throw new IOException("Not an image: " + url);
            }
            return bitmap;
        } finally {
            // Runs on every path, including the throws above, and releases the connection.
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * Asks for a new gram id: {unique_id, date_given, key_valid, thumbnail}, or null on failure.
     */
    public JSONObject getGramID(String picturePath) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Only the file's name is sent, not its content, e.g. files/1234 sends 1234.
        params.add(new BasicNameValuePair("picture", new File(picturePath).getName()));
        try {
            return makeHttpRequest(URL_API + "get_gram_id.json", "POST", params);
        } catch (IOException e) {
            e.printStackTrace();
            // Null also comes back from execute when the answer is not JSON, so both failures
            // reach the caller as null.
            return null;
        }
    }

    /**
     * Uploads the gram's picture and voice: {gram_id, url}, or null on failure.
     */
    public JSONObject tryUploadGram(String gramId, String picturePath, String voicePath,
            String backtrackId, String password) {
        try {
            // Three text fields, then the picture and the voice as file parts.
            MultipartEntity entity = new MultipartEntity();
            entity.addPart("gram_id", new StringBody(gramId));
            entity.addPart("backtrack_id", new StringBody(backtrackId));
            entity.addPart("password", new StringBody(password));
            entity.addPart("picture", new FileBody(new File(picturePath)));
            entity.addPart("voice", new FileBody(new File(voicePath)));
            HttpPost post = new HttpPost(serverUrl(URL_API + "set_melodigram.json"));
            post.setEntity(entity);
            return execute(post);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * {gram_visits, gram_likes} of an uploaded gram.
     */
    public JSONObject getGramData(String gramId) throws IOException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("gram_id", gramId));
        return makeHttpRequest(URL_API + "get_gram_data.json", "POST", params);
    }

    /**
     * {deleted: ID} when the server deleted the gram; throws when it refused.
     */
    public JSONObject deleteGram(String gramId, String password) throws IOException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("gram_id", gramId));
        params.add(new BasicNameValuePair("password", password));
        JSONObject json = makeHttpRequest(URL_API + "delete_melodigram.json", "POST", params);
        // A 200 answer that is not JSON also becomes an IOException, so a returned value is never
        // null.
        if (json == null) {
            throw new IOException("Not a JSON answer");
        }
        return json;
    }

    private JSONObject execute(HttpUriRequest request) throws IOException {
        HttpClient client = getNewHttpClient();
        try {
            HttpResponse response = client.execute(request);
            // The body is read before the status check so that the error message can carry the
            // server's text.
            String body = EntityUtils.toString(response.getEntity(), "UTF-8");
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != 200) {
                throw new IOException("HTTP response code " + statusCode + ": " + body);
            }
            try {
                return new JSONObject(body);
            } catch (JSONException e) {
                // A 200 answer that is not a JSON object gives null rather than an exception.
                return null;
            }
        } finally {
            client.getConnectionManager().shutdown();
        }
    }
}
