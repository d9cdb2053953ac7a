// Stand-in for the API client library's HttpExecuteInterceptor (the maker's client library is not fetched): runs
// right before a request is sent, e.g. to add its authorization header.
package com.google.api.client.http;

import java.io.IOException;

public interface HttpExecuteInterceptor {
  void intercept(HttpRequest request) throws IOException;
}
