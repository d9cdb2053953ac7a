// Stand-in for the API client library's HttpResponse (the maker's client library is not fetched): a response's
// status, headers and body, read as a model class by parseAs.
package com.google.api.client.http;

import com.google.api.client.json.gson.GsonFactory;

public class HttpResponse {
  private final int statusCode;
  private final String statusMessage;
  private final HttpHeaders headers;
  private final String body;
  private final GsonFactory factory;

  public HttpResponse(int statusCode, String statusMessage, HttpHeaders headers, String body, GsonFactory factory) {
    this.statusCode = statusCode;
    this.statusMessage = statusMessage;
    this.headers = headers;
    this.body = body;
    this.factory = factory;
  }

  public int getStatusCode() { return statusCode; }
  public String getStatusMessage() { return statusMessage; }
  public HttpHeaders getHeaders() { return headers; }
  public String parseAsString() { return body; }

  public boolean isSuccessStatusCode() {
    return statusCode >= 200 && statusCode < 300;
  }

  /** The body read as the given model class; null for an empty body. */
  public <T> T parseAs(Class<T> type) {
    return body == null || body.isBlank() ? null : factory.fromString(body, type);
  }
}
