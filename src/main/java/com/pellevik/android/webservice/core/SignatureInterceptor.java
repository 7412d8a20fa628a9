package com.pellevik.android.webservice.core;

import java.io.IOException;
import java.util.LinkedHashMap;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public abstract class SignatureInterceptor implements Interceptor {

  private final String agent;

  protected SignatureInterceptor(String version) {
    // The version is appended as given, e.g. "1.2" yields "Pellevik_Android/1.2".
    this.agent = "Pellevik_Android/" + version;
  }

  @Override
  public Response intercept(Interceptor.Chain chain) throws IOException {
    Request request = chain.request();
    // header() replaces any existing X-Pellevik-Agent. The original method and body are kept.
    final Request.Builder builder = request.newBuilder()
        .header("X-Pellevik-Agent", agent)
        .method(request.method(), request.body());

    // Additional headers are only added to requests without an Authorization header
    if (request.header("Authorization") == null) {
      final LinkedHashMap<String, String> headers = additionalHeaders();
      // addHeader appends, so a key already on the request is sent twice. Null values are skipped,
      // and LinkedHashMap keeps insertion order.
      for (String key : headers.keySet()) {
        final String value = headers.get(key);
        if (value != null) {
          builder.addHeader(key, value);
        }
      }
    }

    return chain.proceed(builder.build());
  }

  protected abstract LinkedHashMap<String, String> additionalHeaders();

}
