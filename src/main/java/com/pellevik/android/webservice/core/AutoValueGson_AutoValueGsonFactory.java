/*
 * Supplies Gson with the type adapters of the app's response model classes. Gson calls create for
 * each type it needs to read or write. The method tests the requested raw class against each model
 * class in a fixed order and hands back that model's own adapter. No state is kept between calls,
 * so each call asks the model for its adapter again.
 */
package com.pellevik.android.webservice.core;

import com.pellevik.android.onair.model.EventCreateTokenResponse;
import com.pellevik.android.onair.model.EventTokenResponse;
import com.pellevik.android.webservice.model.CloudinarySignatureResponse;
import com.pellevik.android.webservice.model.CrewResponse;
import com.pellevik.android.webservice.model.GetTwitterTokenHeaderResponse;
import com.pellevik.android.webservice.model.GroupResponse;
import com.pellevik.android.webservice.model.LivePushingResponse;
import com.pellevik.android.webservice.model.NotificationIndicatorResponse;
import com.pellevik.android.webservice.model.NotificationListResponse;
import com.pellevik.android.webservice.model.NotificationResponse;
import com.pellevik.android.webservice.model.OnAirEventImageResponse;
import com.pellevik.android.webservice.model.OnAirEventResponse;
import com.pellevik.android.webservice.model.OnAirEventTopMessageImageResponse;
import com.pellevik.android.webservice.model.QueryUserResponse;
import com.pellevik.android.webservice.model.SportResponse;
import com.pellevik.android.webservice.model.SportsListResponse;
import com.pellevik.android.webservice.model.StartLiveArchiveResponse;
import com.pellevik.android.webservice.model.StreamConfigResponse;
import com.pellevik.android.webservice.model.TagResponse;
import com.pellevik.android.webservice.model.TagsListResponse;
import com.pellevik.android.webservice.model.TeamResponse;
import com.pellevik.android.webservice.model.UserResponse;
import com.pellevik.android.webservice.model.UsersListResponse;
import com.pellevik.android.webservice.model.VanitySlugResponse;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

/**
 * Returns the TypeAdapter of the matching AutoValue model class, or null if none matches.
 */

public final class AutoValueGson_AutoValueGsonFactory extends AutoValueGsonFactory {
  /**
   * Returning null, as at the end, tells Gson this factory does not handle the type, and Gson
   * moves on to its other factories.
   */
  @Override
  public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
    // Only the raw class is compared, so generic arguments of the requested type play no part in
    // the choice.
    Class<? super T> rawType = type.getRawType();
    // isAssignableFrom matches the model class itself and any subclass of it, e.g. a request for a
    // class extending UserResponse still gets UserResponse's adapter. The first matching test
    // wins, so if one model extends another, the earlier check in this list decides.
    if (EventCreateTokenResponse.class.isAssignableFrom(rawType)) {
      // The model's static typeAdapter receives this Gson, so its nested fields resolve through
      // the same configured adapters.
      return (TypeAdapter<T>) EventCreateTokenResponse.typeAdapter(gson);
    }
    if (EventTokenResponse.class.isAssignableFrom(rawType)) {
      return (TypeAdapter<T>) EventTokenResponse.typeAdapter(gson);
    }
    if (OnAirEventTopMessageImageResponse.class.isAssignableFrom(rawType)) {
      return (TypeAdapter<T>) OnAirEventTopMessageImageResponse.typeAdapter(gson);
    }
    if (QueryUserResponse.class.isAssignableFrom(rawType)) {
      return (TypeAdapter<T>) QueryUserResponse.typeAdapter(gson);
    }
    if (TagResponse.class.isAssignableFrom(rawType)) {
      return (TypeAdapter<T>) TagResponse.typeAdapter(gson);
    }
    if (UserResponse.class.isAssignableFrom(rawType)) {
      return (TypeAdapter<T>) UserResponse.typeAdapter(gson);
    }
    if (SportsListResponse.class.isAssignableFrom(rawType)) {
      return (TypeAdapter<T>) SportsListResponse.typeAdapter(gson);
    }
    if (StartLiveArchiveResponse.class.isAssignableFrom(rawType)) {
      return (TypeAdapter<T>) StartLiveArchiveResponse.typeAdapter(gson);
    }
    if (OnAirEventResponse.class.isAssignableFrom(rawType)) {
      return (TypeAdapter<T>) OnAirEventResponse.typeAdapter(gson);
    }
    if (CrewResponse.class.isAssignableFrom(rawType)) {
      return (TypeAdapter<T>) CrewResponse.typeAdapter(gson);
    }
    if (LivePushingResponse.class.isAssignableFrom(rawType)) {
      return (TypeAdapter<T>) LivePushingResponse.typeAdapter(gson);
    }
    if (UsersListResponse.class.isAssignableFrom(rawType)) {
      return (TypeAdapter<T>) UsersListResponse.typeAdapter(gson);
    }
    if (NotificationResponse.class.isAssignableFrom(rawType)) {
      return (TypeAdapter<T>) NotificationResponse.typeAdapter(gson);
    }
    if (VanitySlugResponse.class.isAssignableFrom(rawType)) {
      return (TypeAdapter<T>) VanitySlugResponse.typeAdapter(gson);
    }
    if (TagsListResponse.class.isAssignableFrom(rawType)) {
      return (TypeAdapter<T>) TagsListResponse.typeAdapter(gson);
    }
    if (GetTwitterTokenHeaderResponse.class.isAssignableFrom(rawType)) {
      return (TypeAdapter<T>) GetTwitterTokenHeaderResponse.typeAdapter(gson);
    }
    if (NotificationIndicatorResponse.class.isAssignableFrom(rawType)) {
      return (TypeAdapter<T>) NotificationIndicatorResponse.typeAdapter(gson);
    }
    if (CloudinarySignatureResponse.class.isAssignableFrom(rawType)) {
      return (TypeAdapter<T>) CloudinarySignatureResponse.typeAdapter(gson);
    }
    if (TeamResponse.class.isAssignableFrom(rawType)) {
      return (TypeAdapter<T>) TeamResponse.typeAdapter(gson);
    }
    if (SportResponse.class.isAssignableFrom(rawType)) {
      return (TypeAdapter<T>) SportResponse.typeAdapter(gson);
    }
    if (NotificationListResponse.class.isAssignableFrom(rawType)) {
      return (TypeAdapter<T>) NotificationListResponse.typeAdapter(gson);
    }
    if (GroupResponse.class.isAssignableFrom(rawType)) {
      return (TypeAdapter<T>) GroupResponse.typeAdapter(gson);
    }
    if (OnAirEventImageResponse.class.isAssignableFrom(rawType)) {
      return (TypeAdapter<T>) OnAirEventImageResponse.typeAdapter(gson);
    }
    if (StreamConfigResponse.class.isAssignableFrom(rawType)) {
      // Adding a model means importing it and adding one more test before the null return; a model
      // left out falls through to Gson's other factories.
      return (TypeAdapter<T>) StreamConfigResponse.typeAdapter(gson);
    }
    // Reached for every type outside the listed models, such as String or ApiResponse itself.
    return null;
  }
}
