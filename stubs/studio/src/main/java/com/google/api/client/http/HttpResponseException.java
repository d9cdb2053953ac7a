// Stand-in for the API client library's HttpResponseException (the maker's client library is not fetched): an HTTP
// response with an error status, with its headers.
package com.google.api.client.http;

import java.io.IOException;

/**
 * Unlike the library's exception, this one keeps no response body (the library's getContent), only
 * the status code, status message, headers and message.
 */
public class HttpResponseException extends IOException {
  private final int statusCode;
  private final String statusMessage;
  private final HttpHeaders headers;

  public HttpResponseException(Builder builder) {
    super(builder.message);
    statusCode = builder.statusCode;
    statusMessage = builder.statusMessage;
    headers = builder.headers;
  }

  public int getStatusCode() { return statusCode; }
  public String getStatusMessage() { return statusMessage; }
  public HttpHeaders getHeaders() { return headers; }

  public static class Builder {
    private final int statusCode;
    private final String statusMessage;
    private final HttpHeaders headers;
    private String message;

    public Builder(int statusCode, String statusMessage, HttpHeaders headers) {
      this.statusCode = statusCode;
      this.statusMessage = statusMessage;
      this.headers = headers;
      this.message = statusCode + (statusMessage == null ? "" : " " + statusMessage);
    }

    public String getMessage() { return message; }
    public Builder setMessage(String value) { message = value; return this; }
  }
}
