package com.pellevik.android.injection.app;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.pellevik.android.webservice.core.ApiException;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;
import okio.BufferedSource;

import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.HttpException;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;

import rx.Observable;

/**
 * RxJava 1 call adapters (from {@link RxJavaCallAdapterFactory}) whose Observables turn an HTTP
 * error response carrying the server's envelope with a failed status,
 * {@code {"status":{"success":false,"err_code":"…","user_msg":"…"}}}, into an
 * {@link ApiException}(user_msg, err_code), the same error a 2xx body with a failed status gives
 * through ApiResponseAdapterFactory. Any other error, such as an HTTP error without the envelope,
 * passes unchanged (an {@link HttpException} keeps its readable error body).
 */
public final class PellevikOnlyRxCallAdapterFactory extends CallAdapter.Factory {

    private final RxJavaCallAdapterFactory delegateFactory = RxJavaCallAdapterFactory.create();

    private PellevikOnlyRxCallAdapterFactory() {
    }

    public static CallAdapter.Factory create() {
        return new PellevikOnlyRxCallAdapterFactory();
    }

    @SuppressWarnings("unchecked")
    @Override
    public CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
        CallAdapter<?, ?> delegate = delegateFactory.get(returnType, annotations, retrofit);
        if (delegate == null || getRawType(returnType) != Observable.class) {
            return delegate;
        }
        return new ApiErrorCallAdapter<>((CallAdapter<Object, Observable<Object>>) delegate);
    }

    private static final class ApiErrorCallAdapter<R> implements CallAdapter<R, Observable<Object>> {

        private final CallAdapter<R, Observable<Object>> delegate;

        ApiErrorCallAdapter(CallAdapter<R, Observable<Object>> delegate) {
            this.delegate = delegate;
        }

        @Override
        public Type responseType() {
            return delegate.responseType();
        }

        @Override
        public Observable<Object> adapt(Call<R> call) {
            return delegate.adapt(call)
                    .onErrorResumeNext(throwable -> Observable.error(toApiException(throwable)));
        }
    }

    /**
     * Reads a copy of the (already buffered) error body, so the HttpException passed on unchanged
     * can still be read.
     */
    static Throwable toApiException(Throwable throwable) {
        if (!(throwable instanceof HttpException)) {
            return throwable;
        }
        retrofit2.Response<?> response = ((HttpException) throwable).response();
        ResponseBody body = response == null ? null : response.errorBody();
        if (body == null) {
            return throwable;
        }
        try {
            BufferedSource source = body.source();
            source.request(Long.MAX_VALUE);
            JsonElement element = JsonParser.parseString(source.buffer().clone().readUtf8());
            if (!element.isJsonObject()) {
                return throwable;
            }
            JsonElement statusElement = element.getAsJsonObject().get("status");
            if (statusElement == null || !statusElement.isJsonObject()) {
                return throwable;
            }
            JsonObject status = statusElement.getAsJsonObject();
            JsonElement success = status.get("success");
            if (success == null || !success.isJsonPrimitive() || success.getAsBoolean()) {
                return throwable;
            }
            return new ApiException(stringOrNull(status, "user_msg"), stringOrNull(status, "err_code"));
        } catch (Exception e) {
            // Not JSON (an HTML error page, say): the HTTP error stays as it is.
            return throwable;
        }
    }

    private static String stringOrNull(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value instanceof JsonPrimitive ? value.getAsString() : null;
    }
}
