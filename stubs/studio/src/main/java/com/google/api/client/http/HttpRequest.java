// Stand-in for the API client library's HttpRequest (the maker's client library is not fetched): one HTTP request
// (method, URL, JSON body, headers, timeouts in milliseconds, 0 meaning none), sent by its transport.
package com.google.api.client.http;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import java.io.IOException;

public class HttpRequest {
  private final NetHttpTransport transport;
  private final GsonFactory factory;
  private final String method;
  private final String url;
  private final String content;
  private final HttpHeaders headers = new HttpHeaders();
  private HttpExecuteInterceptor interceptor;
  private int connectTimeout = 20_000;
  private int readTimeout = 20_000;

  public HttpRequest(NetHttpTransport transport, GsonFactory factory, String method, String url, String content) {
    this.transport = transport;
    this.factory = factory;
    this.method = method;
    this.url = url;
    this.content = content;
  }

  public String getMethod() { return method; }
  public String getUrl() { return url; }
  public String getContent() { return content; }
  public GsonFactory getFactory() { return factory; }
  public HttpHeaders getHeaders() { return headers; }
  public HttpExecuteInterceptor getInterceptor() { return interceptor; }
  public void setInterceptor(HttpExecuteInterceptor value) { interceptor = value; }
  public int getConnectTimeout() { return connectTimeout; }
  public void setConnectTimeout(int value) { connectTimeout = value; }
  public int getReadTimeout() { return readTimeout; }
  public void setReadTimeout(int value) { readTimeout = value; }

  /** Runs the interceptor, then sends the request; the response may be an error one. */
  public HttpResponse execute() throws IOException {
    if (interceptor != null) interceptor.intercept(this);
    return transport.execute(this);
  }
}
