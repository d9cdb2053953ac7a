// Stand-in for the API client library's NetHttpTransport (the maker's client library is not fetched): sends a
// request over java.net's HttpURLConnection and reads the whole response, error responses included.
package com.google.api.client.http.javanet;

import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public class NetHttpTransport {
  /**
   * The library's NetHttpTransport has no such method, since HttpRequest builds a low-level
   * request through buildRequest; here one call sends the request and reads the response.
   */
  public HttpResponse execute(HttpRequest request) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) URI.create(request.getUrl()).toURL().openConnection();
    connection.setRequestMethod(request.getMethod());
    connection.setConnectTimeout(request.getConnectTimeout());
    connection.setReadTimeout(request.getReadTimeout());
    for (Map.Entry<String, Object> header : request.getHeaders().entrySet()) {
      // A list value is sent as one header holding the list's toString, such as [a, b], where the
      // library adds each value on its own.
      connection.setRequestProperty(header.getKey(), String.valueOf(header.getValue()));
    }
    if (request.getContent() != null) {
      connection.setDoOutput(true);
      connection.setRequestProperty("content-type", "application/json; charset=UTF-8");
      try (OutputStream out = connection.getOutputStream()) {
        out.write(request.getContent().getBytes(StandardCharsets.UTF_8));
      }
    }
    int status = connection.getResponseCode();
    HttpHeaders headers = new HttpHeaders();
    for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
      if (header.getKey() != null) headers.set(header.getKey(), header.getValue());
    }
    InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
    String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
    if (in != null) in.close();
    return new HttpResponse(status, connection.getResponseMessage(), headers, body, request.getFactory());
  }
}
