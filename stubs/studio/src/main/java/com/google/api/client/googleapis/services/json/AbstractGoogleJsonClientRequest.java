// Stand-in for the API client library's AbstractGoogleJsonClientRequest (the maker's client library is not fetched):
// one call of a Google JSON API: its HTTP method, path under the client's root URL, JSON body, query parameters and
// headers; execute reads the answer as the response class, an error status throws GoogleJsonResponseException.
package com.google.api.client.googleapis.services.json;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AbstractGoogleJsonClientRequest<T> {
  private final NetHttpTransport transport;
  private final GsonFactory factory;
  private final HttpRequestInitializer initializer;
  private final String method;
  private final String url;
  private final Object content;
  private final Class<T> responseClass;
  private final HttpHeaders requestHeaders = new HttpHeaders();
  private final Map<String, Object> parameters = new LinkedHashMap<>();

  /**
   * Unlike the library's constructor, which takes the client and a URI template relative to its
   * root URL, this one takes the transport, factory and full URL directly.
   */
  protected AbstractGoogleJsonClientRequest(NetHttpTransport transport, GsonFactory factory, HttpRequestInitializer initializer,
                                            String applicationName, String method, String url, Object content,
                                            Class<T> responseClass) {
    this.transport = transport;
    this.factory = factory;
    this.initializer = initializer;
    this.method = method;
    this.url = url;
    this.content = content;
    this.responseClass = responseClass;
    if (applicationName != null) requestHeaders.set("user-agent", applicationName);
  }

  public HttpHeaders getRequestHeaders() {
    return requestHeaders;
  }

  /** Sets a query parameter; a null value leaves it out. */
  public AbstractGoogleJsonClientRequest<T> set(String parameter, Object value) {
    if (value == null) parameters.remove(parameter); else parameters.put(parameter, value);
    return this;
  }

  /**
   * Unlike the library, which expands the {name} placeholders of the URI template from the
   * request's parameters, this stub appends every parameter to the URL as given, as a query
   * string.
   */
  public HttpResponse executeUnparsed() throws IOException {
    StringBuilder target = new StringBuilder(url);
    char separator = '?';
    for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
      target.append(separator).append(parameter.getKey()).append('=')
          .append(URLEncoder.encode(String.valueOf(parameter.getValue()), StandardCharsets.UTF_8));
      separator = '&';
    }
    HttpRequest request = new HttpRequest(transport, factory, method, target.toString(),
                                          content == null ? null : factory.toString(content));
    if (initializer != null) initializer.initialize(request);
    for (Map.Entry<String, Object> header : requestHeaders.entrySet()) request.getHeaders().set(header.getKey(), header.getValue());
    HttpResponse response = request.execute();
    if (!response.isSuccessStatusCode()) throw GoogleJsonResponseException.from(factory, response);
    return response;
  }

  public T execute() throws IOException {
    return executeUnparsed().parseAs(responseClass);
  }
}
