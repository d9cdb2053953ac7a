// Stand-in for the API client library's GoogleJsonResponseException (the maker's client library is not fetched): an
// error response of a Google API, with the error object its body held.
package com.google.api.client.googleapis.json;

import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.json.GenericJson;
import com.google.api.client.json.gson.GsonFactory;

public class GoogleJsonResponseException extends HttpResponseException {
  private final GoogleJsonError details;

  public GoogleJsonResponseException(HttpResponseException.Builder builder, GoogleJsonError details) {
    super(builder);
    this.details = details;
  }

  /** The error object; null when the body held none. */
  public GoogleJsonError getDetails() {
    return details;
  }

  /** The exception for an error response: its body's "error" object read, when it has one. */
  public static GoogleJsonResponseException from(GsonFactory factory, HttpResponse response) {
    GoogleJsonError details = null;
    try {
      GenericJson body = response.parseAs(GenericJson.class);
      Object error = body == null ? null : body.get("error");
      if (error != null) details = factory.fromString(factory.toString(error), GoogleJsonError.class);
    } catch (RuntimeException notJson) {
      // Not a JSON body: the status alone tells the error.
    }
    HttpResponseException.Builder builder =
        new HttpResponseException.Builder(response.getStatusCode(), response.getStatusMessage(), response.getHeaders());
    if (details != null) builder.setMessage(builder.getMessage() + "\n" + details.toPrettyString());
    return new GoogleJsonResponseException(builder, details);
  }
}
