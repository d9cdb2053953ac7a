// Stand-in for the Cloud Code API client's GenerateCodeUI model (the maker's client library is not fetched): the
// metric of a code generation from the UI.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;

public class GenerateCodeUI extends GenericJson {
}
