// Stand-in for the API client library's HttpRequestInitializer (the maker's client library is not fetched): sets up
// each request a client makes (interceptor, timeouts) before it is sent.
package com.google.api.client.http;

import java.io.IOException;

public interface HttpRequestInitializer {
  void initialize(HttpRequest request) throws IOException;
}
