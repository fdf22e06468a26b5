/*
 * An image downloader that fetches network images through JSONParser's HTTP client instead of the
 * base class's own connection. Other URI schemes still go through the base class, since only
 * getStreamFromNetwork is overridden. The timeouts given to the second constructor are stored by
 * the base class and are not passed to this client.
 */
package com.norreza.melodigramandroid.ws;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

public class SecureImageDownloader extends BaseImageDownloader {

    public SecureImageDownloader(Context context) {
        super(context);
    }

    public SecureImageDownloader(Context context, int connectTimeout, int readTimeout) {
        super(context, connectTimeout, readTimeout);
    }

    @Override
    public InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
        JSONParser jsonParser = new JSONParser();
        //http entity to download the object
        HttpUriRequest request = new HttpGet(imageUri);
        // The cast throws ClassCastException if getNewHttpClient returns another client type.
        DefaultHttpClient httpClient = (DefaultHttpClient) jsonParser.getNewHttpClient();
        HttpResponse response = httpClient.execute(request);
        StatusLine statusLine = response.getStatusLine();
        int statusCode = statusLine.getStatusCode();
        // Any status other than 200, including redirects, is thrown as an IOException, so the
        // loader treats the image as failed.
        if (statusCode != 200) {
            throw new IOException("Download failed, HTTP response code " + statusCode + " - " + statusLine.getReasonPhrase());
        }
        HttpEntity entity = response.getEntity();
        // Wraps the body in a 32768-byte buffer; the stream is returned open for the caller to
        // read and close.
        return new BufferedInputStream(entity.getContent(), 32768);
    }
}
