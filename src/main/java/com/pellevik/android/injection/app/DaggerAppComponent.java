/*
 * Implements AppComponent by building one provider per binding from the three modules and handing
 * out their get results. Providers wrapped in DoubleCheck create their object on the first get and
 * return that same object afterward; the others call their factory on each get. The Builder must
 * receive an AppModule before build, while NetworkModule and UploadModule default to new
 * instances. createUserComponent returns an inner component that reuses this component's logging,
 * endpoint and JSON converter providers to assemble a session-specific HTTP client, Retrofit and
 * API.
 */
package com.pellevik.android.injection.app;

import android.content.Context;

import com.pellevik.android.MainApplication;
import com.pellevik.android.common.VideoProcessor;
import com.pellevik.android.injection.user.UserComponent;
import com.pellevik.android.injection.user.UserSessionModule;
import com.pellevik.android.injection.user.UserSessionModule_PellevikApiFactory;
import com.pellevik.android.injection.user.UserSessionModule_HttpClientFactory;
import com.pellevik.android.injection.user.UserSessionModule_RetrofitFactory;
import com.pellevik.android.injection.user.UserSessionModule_UserInfoFactory;
import com.pellevik.android.injection.user.UserSessionModule_UserSignatureInterceptorFactory;
import com.pellevik.android.injection.user.UserSessionSignatureInterceptor;
import com.pellevik.android.webservice.Profile;
import com.pellevik.android.webservice.api.PellevikApi;
import com.pellevik.android.webservice.core.BaseUrl;
import com.pellevik.android.webservice.core.NetworkModule;
import com.pellevik.android.webservice.core.NetworkModule_EndpointsFactory;
import com.pellevik.android.webservice.core.NetworkModule_GsonFactory;
import com.pellevik.android.webservice.core.NetworkModule_HttpClientFactory;
import com.pellevik.android.webservice.core.NetworkModule_JsonConverterFactoryFactory;
import com.pellevik.android.webservice.core.NetworkModule_LoggingInterceptorFactory;
import com.pellevik.android.webservice.upload.UploadModule;
import com.pellevik.android.webservice.upload.UploadModule_CloudinaryConfigFactory;
import com.pellevik.android.webservice.upload.UploadModule_ProvideUploadServiceFactory;
import com.pellevik.android.webservice.upload.UploadService;
import com.google.gson.Gson;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import java.util.Map;

import javax.inject.Provider;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Converter;
import retrofit2.Retrofit;

public final class DaggerAppComponent implements AppComponent {
  private Provider<Context> provideContextProvider;

  private Provider<MainApplication> provideApplicationProvider;

  private Provider<Gson> gsonProvider;

  private Provider<OkHttpClient> httpClientProvider;

  private Provider<VideoProcessor> videoProcessorProvider;

  private Provider<Map<String, String>> cloudinaryConfigProvider;

  private Provider<UploadService> provideUploadServiceProvider;

  private Provider<HttpLoggingInterceptor> loggingInterceptorProvider;

  private Provider<BaseUrl> endpointsProvider;

  private Provider<Converter.Factory> jsonConverterFactoryProvider;

  /**
   * Reachable only through Builder.build.
   */
  private DaggerAppComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Order matters: each provider is created after the ones it takes, such as videoProcessor after
   * the context provider and the JSON converter factory after gson.
   */
  private void initialize(final Builder builder) {
    // Left unscoped; each get calls provideContext, which returns the same application.
    this.provideContextProvider =
        AppModule_ProvideContextFactory.create(builder.appModule);
    this.provideApplicationProvider =
        DoubleCheck.provider(
            AppModule_ProvideApplicationFactory.create(builder.appModule));
    this.gsonProvider = DoubleCheck.provider(NetworkModule_GsonFactory.create(builder.networkModule));
    this.httpClientProvider =
        DoubleCheck.provider(
            NetworkModule_HttpClientFactory.create(builder.networkModule));
    this.videoProcessorProvider =
        DoubleCheck.provider(
            AppModule_VideoProcessorFactory.create(provideContextProvider));
    // Neither provider is wrapped, so each uploadService call goes through the module again, while
    // the video processor it receives stays the single DoubleCheck instance.
    this.cloudinaryConfigProvider =
        UploadModule_CloudinaryConfigFactory.create(builder.uploadModule);
    this.provideUploadServiceProvider =
        UploadModule_ProvideUploadServiceFactory.create(
            builder.uploadModule,
            cloudinaryConfigProvider,
            videoProcessorProvider);
    // These three are not exposed on AppComponent; only UserComponentImpl reads them.
    this.loggingInterceptorProvider =
        DoubleCheck.provider(
            NetworkModule_LoggingInterceptorFactory.create(builder.networkModule));
    this.endpointsProvider =
        DoubleCheck.provider(
            NetworkModule_EndpointsFactory.create(builder.networkModule));
    this.jsonConverterFactoryProvider =
        DoubleCheck.provider(
            NetworkModule_JsonConverterFactoryFactory.create(
                builder.networkModule, gsonProvider));
  }

  @Override
  public Context context() {
    return provideContextProvider.get();
  }

  @Override
  public MainApplication application() {
    return provideApplicationProvider.get();
  }

  @Override
  public Gson gson() {
    return gsonProvider.get();
  }

  @Override
  public OkHttpClient okHttpClient() {
    return httpClientProvider.get();
  }

  @Override
  public VideoProcessor videoProcessor() {
    return videoProcessorProvider.get();
  }

  @Override
  public UploadService uploadService() {
    return provideUploadServiceProvider.get();
  }

  /**
   * Each call makes a new session component with its own DoubleCheck providers, so the objects it
   * caches belong to that call alone.
   */
  @Override
  public UserComponent createUserComponent(UserSessionModule userSessionModule) {
    return new UserComponentImpl(userSessionModule);
  }

  /**
   * Holds the modules until build; each setter returns this for chaining.
   */
  public static final class Builder {
    private AppModule appModule;

    private NetworkModule networkModule;

    private UploadModule uploadModule;

    private Builder() {}

    /**
     * Example: builder().appModule(m).build() works with the default network and upload modules,
     * while build() with no appModule throws IllegalStateException naming AppModule.
     */
    public AppComponent build() {
      if (appModule == null) {
        throw new IllegalStateException(AppModule.class.getCanonicalName() + " must be set");
      }
      if (networkModule == null) {
        this.networkModule = new NetworkModule();
      }
      if (uploadModule == null) {
        this.uploadModule = new UploadModule();
      }
      return new DaggerAppComponent(this);
    }

    /**
     * A null argument throws at once through checkNotNull rather than at build time.
     */
    public Builder appModule(AppModule appModule) {
      this.appModule = Preconditions.checkNotNull(appModule);
      return this;
    }

    public Builder networkModule(NetworkModule networkModule) {
      this.networkModule = Preconditions.checkNotNull(networkModule);
      return this;
    }

    public Builder uploadModule(UploadModule uploadModule) {
      this.uploadModule = Preconditions.checkNotNull(uploadModule);
      return this;
    }
  }

  /**
   * Inner, non-static class, so it can read the enclosing component's providers directly.
   */
  private final class UserComponentImpl implements UserComponent {
    /**
     * Checked non-null in the constructor before initialize uses it.
     */
    private final UserSessionModule userSessionModule;

    private Provider<Profile> userInfoProvider;

    private Provider<UserSessionSignatureInterceptor> userSignatureInterceptorProvider;

    private Provider<OkHttpClient> httpClientProvider;

    private Provider<Retrofit> retrofitProvider;

    private Provider<PellevikApi> pellevikApiProvider;

    private UserComponentImpl(UserSessionModule userSessionModule) {
      this.userSessionModule = Preconditions.checkNotNull(userSessionModule);
      initialize();
    }

    /**
     * Builds a chain, each step scoped to this session: the profile, then the signature
     * interceptor that takes it, then an HTTP client with the app logging interceptor and that
     * interceptor, then Retrofit with the app endpoints and JSON converter, then the API.
     */
    private void initialize() {
      this.userInfoProvider =
          DoubleCheck.provider(
              UserSessionModule_UserInfoFactory.create(userSessionModule));
      this.userSignatureInterceptorProvider =
          DoubleCheck.provider(
              UserSessionModule_UserSignatureInterceptorFactory.create(
                  userSessionModule, userInfoProvider));
      // This field is the session's own client and hides the outer httpClientProvider, which backs
      // the app's named client.
      this.httpClientProvider =
          DoubleCheck.provider(
              UserSessionModule_HttpClientFactory.create(
                  userSessionModule,
                  loggingInterceptorProvider,
                  userSignatureInterceptorProvider));
      this.retrofitProvider =
          DoubleCheck.provider(
              UserSessionModule_RetrofitFactory.create(
                  userSessionModule,
                  httpClientProvider,
                  endpointsProvider,
                  jsonConverterFactoryProvider));
      this.pellevikApiProvider =
          DoubleCheck.provider(
              UserSessionModule_PellevikApiFactory.create(
                  userSessionModule, retrofitProvider));
    }

    /**
     * Returns the same API object on every call for this session, since its provider is
     * DoubleCheck-wrapped.
     */
    @Override
    public PellevikApi api() {
      return pellevikApiProvider.get();
    }
  }
}
