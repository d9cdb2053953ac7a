// Stand-in for the Cloud Code API client (the maker's client library is not fetched): the calls of its v1internal
// methods (POST <root>v1internal:<method> with the request as JSON, or GET) and of its long-running operations.
package com.google.api.services.cloudcode_pa.v1internal;

import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.GenericJson;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.cloudcode_pa.v1internal.model.*;

public class CloudCodePrivate {
  final NetHttpTransport transport;
  final GsonFactory jsonFactory;
  final HttpRequestInitializer initializer;
  final String applicationName;
  final String rootUrl;

  private CloudCodePrivate(Builder builder) {
    transport = builder.transport;
    jsonFactory = builder.jsonFactory;
    initializer = builder.initializer;
    applicationName = builder.applicationName;
    rootUrl = builder.rootUrl.endsWith("/") ? builder.rootUrl : builder.rootUrl + "/";
  }

  public V1internal v1internal() {
    return new V1internal();
  }

  public Operations operations() {
    return new Operations();
  }

  private <T> CloudCodePrivateRequest<T> post(String method, GenericJson content, Class<T> responseClass) {
    return new CloudCodePrivateRequest<>(this, "POST", "v1internal:" + method, content, responseClass);
  }

  private <T> CloudCodePrivateRequest<T> get(String path, Class<T> responseClass) {
    return new CloudCodePrivateRequest<>(this, "GET", "v1internal" + path, null, responseClass);
  }

  public class V1internal {
    public CloudCodePrivateRequest<CompleteCodeResponse> completeCode(CompleteCodeRequest content) {
      return post("completeCode", content, CompleteCodeResponse.class);
    }

    public CloudCodePrivateRequest<GenerateChatResponse> generateChat(GenerateChatRequest content) {
      return post("generateChat", content, GenerateChatResponse.class);
    }

    public CloudCodePrivateRequest<TransformCodeResponse> transformCode(TransformCodeRequest content) {
      return post("transformCode", content, TransformCodeResponse.class);
    }

    public CloudCodePrivateRequest<GenerateCodeResponse> generateCode(GenerateCodeRequest content) {
      return post("generateCode", content, GenerateCodeResponse.class);
    }

    public CloudCodePrivateRequest<ListExperimentsResponse> listExperiments(ListExperimentsRequest content) {
      return post("listExperiments", content, ListExperimentsResponse.class);
    }

    public CloudCodePrivateRequest<Operation> onboardUser(OnboardUserRequest content) {
      return post("onboardUser", content, Operation.class);
    }

    public CloudCodePrivateRequest<GenericJson> recordCodeAssistMetrics(RecordCodeAssistMetricsRequest content) {
      return post("recordCodeAssistMetrics", content, GenericJson.class);
    }

    public CloudCodePrivateRequest<LoadCodeAssistResponse> loadCodeAssist(LoadCodeAssistRequest content) {
      return post("loadCodeAssist", content, LoadCodeAssistResponse.class);
    }

    public CloudCodePrivateRequest<CodeAssistGlobalUserSettingResponse> getCodeAssistGlobalUserSetting() {
      return get(":getCodeAssistGlobalUserSetting", CodeAssistGlobalUserSettingResponse.class);
    }

    public CloudCodePrivateRequest<CodeAssistGlobalUserSettingResponse> setCodeAssistGlobalUserSetting(
        SetCodeAssistGlobalUserSettingRequest content) {
      return post("setCodeAssistGlobalUserSetting", content, CodeAssistGlobalUserSettingResponse.class);
    }

    public CloudCodePrivateRequest<ListRemoteRepositoriesResponse> listRemoteRepositories() {
      return get(":listRemoteRepositories", ListRemoteRepositoriesResponse.class);
    }

    public CloudCodePrivateRequest<ListModelConfigsResponse> listModelConfigs(ListModelConfigsRequest content) {
      return post("listModelConfigs", content, ListModelConfigsResponse.class);
    }
  }

  public class Operations {
    /** The operation of the given name (e.g. "operations/onboard-1"). */
    public CloudCodePrivateRequest<Operation> get(String name) {
      return CloudCodePrivate.this.get("/" + name, Operation.class);
    }
  }

  public static class Builder {
    private final NetHttpTransport transport;
    private final GsonFactory jsonFactory;
    private final HttpRequestInitializer initializer;
    private String applicationName;
    /**
     * The root URL starts null here, so build() needs setRootUrl first, where a generated client's
     * Builder starts from the service's default root URL.
     */
    private String rootUrl;

    public Builder(NetHttpTransport transport, GsonFactory jsonFactory, HttpRequestInitializer initializer) {
      this.transport = transport;
      this.jsonFactory = jsonFactory;
      this.initializer = initializer;
    }

    public Builder setApplicationName(String value) { applicationName = value; return this; }
    public Builder setRootUrl(String value) { rootUrl = value; return this; }
    public CloudCodePrivate build() { return new CloudCodePrivate(this); }
  }
}
