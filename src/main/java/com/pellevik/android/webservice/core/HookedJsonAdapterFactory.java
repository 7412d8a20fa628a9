package com.pellevik.android.webservice.core;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * {@code HookedJsonAdapterFactory} creates adapters for exactly one class that let subclasses
 * hook into the JSON tree while reading and writing.
 *
 * @param <C> type generic
 */
public abstract class HookedJsonAdapterFactory<C> implements TypeAdapterFactory {

  private final Class<C> cls;

  public HookedJsonAdapterFactory(Class<C> cls) {this.cls = cls;}

  @SuppressWarnings("unchecked")
  @Override final
  public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
    // Exact raw-class match. Subclasses of cls and other types get null, so Gson tries other
    // factories for them.
    @SuppressWarnings("unchecked")
    TypeAdapter<T> adapter = (type.getRawType() == cls)
        ? (TypeAdapter<T>) createAdapter(gson, (TypeToken<C>) type)
        : null;

    return adapter;
  }

  private TypeAdapter<C> createAdapter(final Gson gson, final TypeToken<C> type) {
    // getDelegateAdapter skips this factory, so the delegate is the adapter Gson would use without
    // it. gson.getAdapter here would return this factory's adapter again.
    final TypeAdapter<C> delegate = gson.getDelegateAdapter(this, type);
    final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);

    return new TypeAdapter<C>() {
      @Override
      public void write(JsonWriter out, C value) throws IOException {
        // The whole value becomes a tree before hookWrite sees it; only then is it written.
        elementAdapter.write(out, hookWrite(value, delegate.toJsonTree(value), type, delegate, gson));
      }

      @Override
      public C read(JsonReader in) throws IOException {
        // The whole element is read into a tree before hookRead runs. An exception from the hook
        // aborts deserialisation.
        return delegate.fromJsonTree(
                hookRead(elementAdapter.read(in), type, delegate, gson));
      }
    };
  }

  /**
   * Hook applied to the json read from the stream before it is passed to the delegate for deserialisation.
   *
   * @param element  the JsonElement from stream reader
   * @param type     the type of the object to be deserialised from
   * @param delegate delegate for deserialisation
   * @param gson     json
   * @return the json element to deserialise
   */
  protected abstract JsonElement hookRead(JsonElement element, TypeToken<C> type, TypeAdapter<C> delegate, Gson gson);

  /**
   * Write-side counterpart of hookRead. Returns the element to write.
   */
  protected abstract JsonElement hookWrite(C value, JsonElement element, TypeToken<C> type, TypeAdapter<C> delegate, Gson gson);
}
