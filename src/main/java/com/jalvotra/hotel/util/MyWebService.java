package com.jalvotra.hotel.util;

import java.net.URI;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Calls the hotel's web services.
 */
public class MyWebService {

    /**
     * Sends the pairs form-encoded to url with the given method and returns the response body.
     * Any failure is thrown to the caller.
     */
    public static String callHttpRequestGeneral(String url, final String method, List<NameValuePair> nameValuePairs) throws Exception {
        HttpEntityEnclosingRequestBase request = new HttpEntityEnclosingRequestBase() {
            @Override
            public String getMethod() {
                return method;
            }
        };
        request.setURI(URI.create(url));
        request.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

        HttpResponse response = new DefaultHttpClient().execute(request);

        return EntityUtils.toString(response.getEntity(), "UTF-8");
    }
}
