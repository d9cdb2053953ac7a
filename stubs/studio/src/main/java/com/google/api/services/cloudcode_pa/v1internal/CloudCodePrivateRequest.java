// Stand-in for the Cloud Code API client's request classes (the maker's client library is not fetched): one call of
// the API, with the query parameters its calls take.
package com.google.api.services.cloudcode_pa.v1internal;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;

public class CloudCodePrivateRequest<T> extends AbstractGoogleJsonClientRequest<T> {
  CloudCodePrivateRequest(CloudCodePrivate client, String method, String path, Object content, Class<T> responseClass) {
    super(client.transport, client.jsonFactory, client.initializer, client.applicationName, method,
          client.rootUrl + path, content, responseClass);
  }

  public CloudCodePrivateRequest<T> setCloudaicompanionProject(String value) {
    set("cloudaicompanionProject", value);
    return this;
  }

  public CloudCodePrivateRequest<T> setProject(String value) {
    set("project", value);
    return this;
  }

  public CloudCodePrivateRequest<T> setPageToken(String value) {
    set("pageToken", value == null || value.isEmpty() ? null : value);
    return this;
  }
}
