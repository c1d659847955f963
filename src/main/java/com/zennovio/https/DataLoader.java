/*
 * Posts the given name-value pairs as a UTF-8 form body that asks for JSON, and returns the
 * response with its entity still unread.
 */
package com.zennovio.https;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

import java.io.IOException;
import java.util.List;

/**
 * Form POST over the Apache client; HTTPS is checked against the platform's trusted certificates.
 */
public class DataLoader {
    public HttpResponse secureLoadData(String url, List<NameValuePair> nameValuePairs) throws IOException {
        HttpPost httpPost = new HttpPost(url);
        httpPost.setHeader("Accept", "application/json");
        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
        // A new client is made on each call. The call blocks until the reply arrives, so it must
        // run off the main thread. Connection failures surface as IOException.
        return new DefaultHttpClient().execute(httpPost);
    }
}
