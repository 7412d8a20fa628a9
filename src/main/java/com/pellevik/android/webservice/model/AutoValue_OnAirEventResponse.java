/*
 * Converts OnAirEventResponse values to and from JSON objects with Gson, and supplies the concrete
 * subclass that reading produces. The nested GsonTypeAdapter asks a Gson instance for one delegate
 * adapter per property when it is built. write then emits each property under its key in a fixed
 * order, while read gathers keys in any order into locals and calls the 26-argument constructor
 * once. Each property starts from a per-adapter default that the chained setDefault methods
 * change; these defaults are the only mutable state. The JSON key CDNUrl is paired with the
 * archiveUrl property in both directions.
 */
package com.pellevik.android.webservice.model;

import com.pellevik.android.onair.OnAirEventStatus;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Date;

/**
 * Holds no fields or methods beyond its constructor and the nested adapter; within this file,
 * GsonTypeAdapter.read is the one place that creates instances.
 */
final class AutoValue_OnAirEventResponse extends $AutoValue_OnAirEventResponse {

  /**
   * Arguments must stay in the order the superclass constructor takes them, and read passes its
   * locals in this exact order. Because most neighbours are Strings, swapping two of them still
   * compiles but stores values under the wrong property. The CDNUrl argument carries the value
   * read from the JSON key CDNUrl.
   */
  AutoValue_OnAirEventResponse(
      String id,
      String adminId,
      String name,
      String fanUrl,
      String celebrityUrl,
      String hostUrl,
      OnAirEventStatus status,
      Date dateTimeStart,
      Date dateTimeEnd,
      String createdAt,
      String isFree,
      String enabledFullWidthForMedia,
      String enabledBottomBanner,
      String channelId,
      OnAirEventImageResponse startImage,
      OnAirEventImageResponse endImage,
      OnAirEventImageResponse topAdImage,
      OnAirEventImageResponse bottomAdImage,
      String description,
      String chatChannelId,
      String CDNUrl,
      String topMessage,
      String topMessageUrl,
      Boolean showTopMessage,
      OnAirEventTopMessageImageResponse topMessageImage,
      int premiumEventPrice) {
    super(
        id,
        adminId,
        name,
        fanUrl,
        celebrityUrl,
        hostUrl,
        status,
        dateTimeStart,
        dateTimeEnd,
        createdAt,
        isFree,
        enabledFullWidthForMedia,
        enabledBottomBanner,
        channelId,
        startImage,
        endImage,
        topAdImage,
        bottomAdImage,
        description,
        chatChannelId,
        CDNUrl,
        topMessage,
        topMessageUrl,
        showTopMessage,
        topMessageImage,
        premiumEventPrice);
  }

  /**
   * Reads and writes OnAirEventResponse as a JSON object, and a JSON null maps to a Java null in
   * both directions. Keys not handled in read are ignored, and write emits every property. The
   * defaults held by one instance apply to every later read through that instance.
   */
  public static final class GsonTypeAdapter extends TypeAdapter<OnAirEventResponse> {
    private final TypeAdapter<String> idAdapter;
    private final TypeAdapter<String> adminIdAdapter;
    private final TypeAdapter<String> nameAdapter;
    private final TypeAdapter<String> fanUrlAdapter;
    private final TypeAdapter<String> celebrityUrlAdapter;
    private final TypeAdapter<String> hostUrlAdapter;
    private final TypeAdapter<OnAirEventStatus> statusAdapter;
    private final TypeAdapter<Date> dateTimeStartAdapter;
    private final TypeAdapter<Date> dateTimeEndAdapter;
    private final TypeAdapter<String> createdAtAdapter;
    private final TypeAdapter<String> isFreeAdapter;
    private final TypeAdapter<String> enabledFullWidthForMediaAdapter;
    private final TypeAdapter<String> enabledBottomBannerAdapter;
    private final TypeAdapter<String> channelIdAdapter;
    private final TypeAdapter<OnAirEventImageResponse> startImageAdapter;
    private final TypeAdapter<OnAirEventImageResponse> endImageAdapter;
    private final TypeAdapter<OnAirEventImageResponse> topAdImageAdapter;
    private final TypeAdapter<OnAirEventImageResponse> bottomAdImageAdapter;
    private final TypeAdapter<String> descriptionAdapter;
    private final TypeAdapter<String> chatChannelIdAdapter;
    /**
     * Serves the archiveUrl property, which travels under the JSON key CDNUrl rather than a key
     * matching its name; write and read both use that key, so a round trip keeps the value.
     */
    private final TypeAdapter<String> archiveUrlAdapter;
    private final TypeAdapter<String> topMessageAdapter;
    private final TypeAdapter<String> topMessageUrlAdapter;
    private final TypeAdapter<Boolean> showTopMessageAdapter;
    private final TypeAdapter<OnAirEventTopMessageImageResponse> topMessageImageAdapter;
    private final TypeAdapter<Integer> premiumEventPriceAdapter;
    /**
     * Fallback values for keys absent from the input; read copies them into locals before parsing,
     * so parsed data never overwrites them and they stay as the setters left them.
     */
    private String defaultId = null;
    private String defaultAdminId = null;
    private String defaultName = null;
    private String defaultFanUrl = null;
    private String defaultCelebrityUrl = null;
    private String defaultHostUrl = null;
    private OnAirEventStatus defaultStatus = null;
    private Date defaultDateTimeStart = null;
    private Date defaultDateTimeEnd = null;
    private String defaultCreatedAt = null;
    private String defaultIsFree = null;
    private String defaultEnabledFullWidthForMedia = null;
    private String defaultEnabledBottomBanner = null;
    private String defaultChannelId = null;
    private OnAirEventImageResponse defaultStartImage = null;
    private OnAirEventImageResponse defaultEndImage = null;
    private OnAirEventImageResponse defaultTopAdImage = null;
    private OnAirEventImageResponse defaultBottomAdImage = null;
    private String defaultDescription = null;
    private String defaultChatChannelId = null;
    private String defaultArchiveUrl = null;
    private String defaultTopMessage = null;
    private String defaultTopMessageUrl = null;
    private Boolean defaultShowTopMessage = null;
    private OnAirEventTopMessageImageResponse defaultTopMessageImage = null;
    /**
     * A primitive, so its fallback is 0 rather than null: reading {} gives premiumEventPrice 0
     * while every reference-typed property is null.
     */
    private int defaultPremiumEventPrice = 0;

    /**
     * Resolves every delegate once here, so read and write do no lookups. Which adapter comes back
     * for each type, including Date and OnAirEventStatus, depends on how the given Gson was
     * configured, for example registered type adapters or a date format.
     */
    public GsonTypeAdapter(Gson gson) {
      this.idAdapter = gson.getAdapter(String.class);
      this.adminIdAdapter = gson.getAdapter(String.class);
      this.nameAdapter = gson.getAdapter(String.class);
      this.fanUrlAdapter = gson.getAdapter(String.class);
      this.celebrityUrlAdapter = gson.getAdapter(String.class);
      this.hostUrlAdapter = gson.getAdapter(String.class);
      this.statusAdapter = gson.getAdapter(OnAirEventStatus.class);
      // Both date properties go through the Date adapter of the given Gson, so the text format
      // read and written follows that instance's date settings rather than anything chosen here.
      this.dateTimeStartAdapter = gson.getAdapter(Date.class);
      this.dateTimeEndAdapter = gson.getAdapter(Date.class);
      this.createdAtAdapter = gson.getAdapter(String.class);
      this.isFreeAdapter = gson.getAdapter(String.class);
      this.enabledFullWidthForMediaAdapter = gson.getAdapter(String.class);
      this.enabledBottomBannerAdapter = gson.getAdapter(String.class);
      this.channelIdAdapter = gson.getAdapter(String.class);
      this.startImageAdapter = gson.getAdapter(OnAirEventImageResponse.class);
      this.endImageAdapter = gson.getAdapter(OnAirEventImageResponse.class);
      this.topAdImageAdapter = gson.getAdapter(OnAirEventImageResponse.class);
      this.bottomAdImageAdapter = gson.getAdapter(OnAirEventImageResponse.class);
      this.descriptionAdapter = gson.getAdapter(String.class);
      this.chatChannelIdAdapter = gson.getAdapter(String.class);
      this.archiveUrlAdapter = gson.getAdapter(String.class);
      this.topMessageAdapter = gson.getAdapter(String.class);
      this.topMessageUrlAdapter = gson.getAdapter(String.class);
      this.showTopMessageAdapter = gson.getAdapter(Boolean.class);
      this.topMessageImageAdapter = gson.getAdapter(OnAirEventTopMessageImageResponse.class);
      // Requested as Integer because Gson adapters work on objects; read unboxes its result into
      // the int local for premiumEventPrice.
      this.premiumEventPriceAdapter = gson.getAdapter(Integer.class);
    }

    /**
     * Emits one JSON object with all 26 keys in the fixed order below, delegating each value to
     * its adapter; this order affects output only, since read accepts keys in any order. A null
     * property is written as a JSON null, and the JsonWriter's serializeNulls setting decides
     * whether that key then appears.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void write(JsonWriter jsonWriter, OnAirEventResponse object) throws IOException {
      // A null response becomes a JSON null instead of an object, mirroring read, which returns
      // null for a JSON null.
      if (object == null) {
        jsonWriter.nullValue();
        return;
      }
      // Each name call must be followed by exactly one value before the next name, and endObject
      // must close what beginObject opened, or JsonWriter throws IllegalStateException.
      jsonWriter.beginObject();
      jsonWriter.name("id");
      idAdapter.write(jsonWriter, object.id());
      jsonWriter.name("adminId");
      adminIdAdapter.write(jsonWriter, object.adminId());
      jsonWriter.name("name");
      nameAdapter.write(jsonWriter, object.name());
      jsonWriter.name("fanUrl");
      fanUrlAdapter.write(jsonWriter, object.fanUrl());
      jsonWriter.name("celebrityUrl");
      celebrityUrlAdapter.write(jsonWriter, object.celebrityUrl());
      jsonWriter.name("hostUrl");
      hostUrlAdapter.write(jsonWriter, object.hostUrl());
      jsonWriter.name("status");
      statusAdapter.write(jsonWriter, object.status());
      jsonWriter.name("dateTimeStart");
      dateTimeStartAdapter.write(jsonWriter, object.dateTimeStart());
      jsonWriter.name("dateTimeEnd");
      dateTimeEndAdapter.write(jsonWriter, object.dateTimeEnd());
      jsonWriter.name("createdAt");
      createdAtAdapter.write(jsonWriter, object.createdAt());
      jsonWriter.name("isFree");
      isFreeAdapter.write(jsonWriter, object.isFree());
      jsonWriter.name("enabledFullWidthForMedia");
      enabledFullWidthForMediaAdapter.write(jsonWriter, object.enabledFullWidthForMedia());
      jsonWriter.name("enabledBottomBanner");
      enabledBottomBannerAdapter.write(jsonWriter, object.enabledBottomBanner());
      jsonWriter.name("channelId");
      channelIdAdapter.write(jsonWriter, object.channelId());
      jsonWriter.name("startImage");
      startImageAdapter.write(jsonWriter, object.startImage());
      jsonWriter.name("endImage");
      endImageAdapter.write(jsonWriter, object.endImage());
      jsonWriter.name("topAdImage");
      topAdImageAdapter.write(jsonWriter, object.topAdImage());
      jsonWriter.name("bottomAdImage");
      bottomAdImageAdapter.write(jsonWriter, object.bottomAdImage());
      jsonWriter.name("description");
      descriptionAdapter.write(jsonWriter, object.description());
      jsonWriter.name("chatChannelId");
      chatChannelIdAdapter.write(jsonWriter, object.chatChannelId());
      // The archiveUrl property is written under CDNUrl, the same key read looks for, so changing
      // the key on only one side breaks round trips.
      jsonWriter.name("CDNUrl");
      archiveUrlAdapter.write(jsonWriter, object.archiveUrl());
      jsonWriter.name("topMessage");
      topMessageAdapter.write(jsonWriter, object.topMessage());
      jsonWriter.name("topMessageUrl");
      topMessageUrlAdapter.write(jsonWriter, object.topMessageUrl());
      jsonWriter.name("showTopMessage");
      showTopMessageAdapter.write(jsonWriter, object.showTopMessage());
      jsonWriter.name("topMessageImage");
      topMessageImageAdapter.write(jsonWriter, object.topMessageImage());
      jsonWriter.name("premiumEventPrice");
      premiumEventPriceAdapter.write(jsonWriter, object.premiumEventPrice());
      jsonWriter.endObject();
    }

    /**
     * Builds an OnAirEventResponse from the next JSON value: a JSON null gives null, an object is
     * scanned key by key, and any other token makes beginObject throw. Example:
     * {"id":"a","extra":{"x":1},"id":"b","premiumEventPrice":5} yields id "b" because a repeated
     * key overwrites the earlier value. The nested extra object is skipped whole,
     * premiumEventPrice becomes 5, and every other property keeps its default.
     */
    @Override
    @SuppressWarnings("unchecked")
    public OnAirEventResponse read(JsonReader jsonReader) throws IOException {
      // Peeking first lets a JSON null be consumed with nextNull; calling beginObject on it would
      // throw instead.
      if (jsonReader.peek() == JsonToken.NULL) {
        jsonReader.nextNull();
        return null;
      }
      jsonReader.beginObject();
      // Copies the defaults into locals that shadow the same-named fields, so parsing never
      // changes the adapter's state. Without the copy, values from one response would become the
      // defaults of the next read on the same adapter.
      String defaultId = this.defaultId;
      String defaultAdminId = this.defaultAdminId;
      String defaultName = this.defaultName;
      String defaultFanUrl = this.defaultFanUrl;
      String defaultCelebrityUrl = this.defaultCelebrityUrl;
      String defaultHostUrl = this.defaultHostUrl;
      OnAirEventStatus defaultStatus = this.defaultStatus;
      Date defaultDateTimeStart = this.defaultDateTimeStart;
      Date defaultDateTimeEnd = this.defaultDateTimeEnd;
      String defaultCreatedAt = this.defaultCreatedAt;
      String defaultIsFree = this.defaultIsFree;
      String defaultEnabledFullWidthForMedia = this.defaultEnabledFullWidthForMedia;
      String defaultEnabledBottomBanner = this.defaultEnabledBottomBanner;
      String defaultChannelId = this.defaultChannelId;
      OnAirEventImageResponse defaultStartImage = this.defaultStartImage;
      OnAirEventImageResponse defaultEndImage = this.defaultEndImage;
      OnAirEventImageResponse defaultTopAdImage = this.defaultTopAdImage;
      OnAirEventImageResponse defaultBottomAdImage = this.defaultBottomAdImage;
      String defaultDescription = this.defaultDescription;
      String defaultChatChannelId = this.defaultChatChannelId;
      String defaultArchiveUrl = this.defaultArchiveUrl;
      String defaultTopMessage = this.defaultTopMessage;
      String defaultTopMessageUrl = this.defaultTopMessageUrl;
      Boolean defaultShowTopMessage = this.defaultShowTopMessage;
      OnAirEventTopMessageImageResponse defaultTopMessageImage = this.defaultTopMessageImage;
      int defaultPremiumEventPrice = this.defaultPremiumEventPrice;
      // hasNext turns false at this object's closing brace, so the loop visits each key once in
      // input order, whatever that order is.
      while (jsonReader.hasNext()) {
        String _name = jsonReader.nextName();
        // Each case reads the value with that property's adapter. For a String-typed key, an
        // explicit JSON null sets the property to null, replacing the default rather than keeping
        // it.
        switch (_name) {
          case "id": {
            defaultId = idAdapter.read(jsonReader);
            break;
          }
          case "adminId": {
            defaultAdminId = adminIdAdapter.read(jsonReader);
            break;
          }
          case "name": {
            defaultName = nameAdapter.read(jsonReader);
            break;
          }
          case "fanUrl": {
            defaultFanUrl = fanUrlAdapter.read(jsonReader);
            break;
          }
          case "celebrityUrl": {
            defaultCelebrityUrl = celebrityUrlAdapter.read(jsonReader);
            break;
          }
          case "hostUrl": {
            defaultHostUrl = hostUrlAdapter.read(jsonReader);
            break;
          }
          case "status": {
            defaultStatus = statusAdapter.read(jsonReader);
            break;
          }
          case "dateTimeStart": {
            defaultDateTimeStart = dateTimeStartAdapter.read(jsonReader);
            break;
          }
          case "dateTimeEnd": {
            defaultDateTimeEnd = dateTimeEndAdapter.read(jsonReader);
            break;
          }
          case "createdAt": {
            defaultCreatedAt = createdAtAdapter.read(jsonReader);
            break;
          }
          case "isFree": {
            defaultIsFree = isFreeAdapter.read(jsonReader);
            break;
          }
          case "enabledFullWidthForMedia": {
            defaultEnabledFullWidthForMedia = enabledFullWidthForMediaAdapter.read(jsonReader);
            break;
          }
          case "enabledBottomBanner": {
            defaultEnabledBottomBanner = enabledBottomBannerAdapter.read(jsonReader);
            break;
          }
          case "channelId": {
            defaultChannelId = channelIdAdapter.read(jsonReader);
            break;
          }
          case "startImage": {
            defaultStartImage = startImageAdapter.read(jsonReader);
            break;
          }
          case "endImage": {
            defaultEndImage = endImageAdapter.read(jsonReader);
            break;
          }
          case "topAdImage": {
            defaultTopAdImage = topAdImageAdapter.read(jsonReader);
            break;
          }
          case "bottomAdImage": {
            defaultBottomAdImage = bottomAdImageAdapter.read(jsonReader);
            break;
          }
          case "description": {
            defaultDescription = descriptionAdapter.read(jsonReader);
            break;
          }
          case "chatChannelId": {
            defaultChatChannelId = chatChannelIdAdapter.read(jsonReader);
            break;
          }
          // The JSON key CDNUrl fills archiveUrl; a key spelled archiveUrl is not listed here, so
          // it falls to the default branch and is skipped.
          case "CDNUrl": {
            defaultArchiveUrl = archiveUrlAdapter.read(jsonReader);
            break;
          }
          case "topMessage": {
            defaultTopMessage = topMessageAdapter.read(jsonReader);
            break;
          }
          case "topMessageUrl": {
            defaultTopMessageUrl = topMessageUrlAdapter.read(jsonReader);
            break;
          }
          case "showTopMessage": {
            defaultShowTopMessage = showTopMessageAdapter.read(jsonReader);
            break;
          }
          case "topMessageImage": {
            defaultTopMessageImage = topMessageImageAdapter.read(jsonReader);
            break;
          }
          // The target local is an int, so this key must hold a JSON number. A JSON null makes the
          // Integer adapter return null, and unboxing that null throws NullPointerException.
          case "premiumEventPrice": {
            defaultPremiumEventPrice = premiumEventPriceAdapter.read(jsonReader);
            break;
          }
          // skipValue consumes the whole value, including any nested object or array, so the next
          // nextName call lands on the following key; unknown keys therefore never fail the read.
          default: {
            jsonReader.skipValue();
          }
        }
      }
      // Consumes the closing brace so the reader sits after this object for whatever the caller
      // reads next, such as the next element of an enclosing array.
      jsonReader.endObject();
      // Properties whose keys were absent reach the constructor as their defaults, so a null here
      // can come from a missing key, an explicit JSON null or a null default.
      return new AutoValue_OnAirEventResponse(
          defaultId,
          defaultAdminId,
          defaultName,
          defaultFanUrl,
          defaultCelebrityUrl,
          defaultHostUrl,
          defaultStatus,
          defaultDateTimeStart,
          defaultDateTimeEnd,
          defaultCreatedAt,
          defaultIsFree,
          defaultEnabledFullWidthForMedia,
          defaultEnabledBottomBanner,
          defaultChannelId,
          defaultStartImage,
          defaultEndImage,
          defaultTopAdImage,
          defaultBottomAdImage,
          defaultDescription,
          defaultChatChannelId,
          defaultArchiveUrl,
          defaultTopMessage,
          defaultTopMessageUrl,
          defaultShowTopMessage,
          defaultTopMessageImage,
          defaultPremiumEventPrice);
    }

    /**
     * Every setter stores into its field and returns this, so calls chain, e.g. new
     * GsonTypeAdapter(gson).setDefaultName("x").setDefaultPremiumEventPrice(1). A read already
     * running keeps the values it copied at its start.
     */
    public GsonTypeAdapter setDefaultId(String defaultId) {
      this.defaultId = defaultId;
      return this;
    }

    public GsonTypeAdapter setDefaultAdminId(String defaultAdminId) {
      this.defaultAdminId = defaultAdminId;
      return this;
    }

    public GsonTypeAdapter setDefaultName(String defaultName) {
      this.defaultName = defaultName;
      return this;
    }

    public GsonTypeAdapter setDefaultFanUrl(String defaultFanUrl) {
      this.defaultFanUrl = defaultFanUrl;
      return this;
    }

    public GsonTypeAdapter setDefaultCelebrityUrl(String defaultCelebrityUrl) {
      this.defaultCelebrityUrl = defaultCelebrityUrl;
      return this;
    }

    public GsonTypeAdapter setDefaultHostUrl(String defaultHostUrl) {
      this.defaultHostUrl = defaultHostUrl;
      return this;
    }

    public GsonTypeAdapter setDefaultStatus(OnAirEventStatus defaultStatus) {
      this.defaultStatus = defaultStatus;
      return this;
    }

    public GsonTypeAdapter setDefaultDateTimeStart(Date defaultDateTimeStart) {
      this.defaultDateTimeStart = defaultDateTimeStart;
      return this;
    }

    public GsonTypeAdapter setDefaultDateTimeEnd(Date defaultDateTimeEnd) {
      this.defaultDateTimeEnd = defaultDateTimeEnd;
      return this;
    }

    public GsonTypeAdapter setDefaultCreatedAt(String defaultCreatedAt) {
      this.defaultCreatedAt = defaultCreatedAt;
      return this;
    }

    public GsonTypeAdapter setDefaultIsFree(String defaultIsFree) {
      this.defaultIsFree = defaultIsFree;
      return this;
    }

    public GsonTypeAdapter setDefaultEnabledFullWidthForMedia(String defaultEnabledFullWidthForMedia) {
      this.defaultEnabledFullWidthForMedia = defaultEnabledFullWidthForMedia;
      return this;
    }

    public GsonTypeAdapter setDefaultEnabledBottomBanner(String defaultEnabledBottomBanner) {
      this.defaultEnabledBottomBanner = defaultEnabledBottomBanner;
      return this;
    }

    public GsonTypeAdapter setDefaultChannelId(String defaultChannelId) {
      this.defaultChannelId = defaultChannelId;
      return this;
    }

    public GsonTypeAdapter setDefaultStartImage(OnAirEventImageResponse defaultStartImage) {
      this.defaultStartImage = defaultStartImage;
      return this;
    }

    public GsonTypeAdapter setDefaultEndImage(OnAirEventImageResponse defaultEndImage) {
      this.defaultEndImage = defaultEndImage;
      return this;
    }

    public GsonTypeAdapter setDefaultTopAdImage(OnAirEventImageResponse defaultTopAdImage) {
      this.defaultTopAdImage = defaultTopAdImage;
      return this;
    }

    public GsonTypeAdapter setDefaultBottomAdImage(OnAirEventImageResponse defaultBottomAdImage) {
      this.defaultBottomAdImage = defaultBottomAdImage;
      return this;
    }

    public GsonTypeAdapter setDefaultDescription(String defaultDescription) {
      this.defaultDescription = defaultDescription;
      return this;
    }

    public GsonTypeAdapter setDefaultChatChannelId(String defaultChatChannelId) {
      this.defaultChatChannelId = defaultChatChannelId;
      return this;
    }

    /**
     * Sets the fallback for the property filled from the JSON key CDNUrl.
     */
    public GsonTypeAdapter setDefaultArchiveUrl(String defaultArchiveUrl) {
      this.defaultArchiveUrl = defaultArchiveUrl;
      return this;
    }

    public GsonTypeAdapter setDefaultTopMessage(String defaultTopMessage) {
      this.defaultTopMessage = defaultTopMessage;
      return this;
    }

    public GsonTypeAdapter setDefaultTopMessageUrl(String defaultTopMessageUrl) {
      this.defaultTopMessageUrl = defaultTopMessageUrl;
      return this;
    }

    public GsonTypeAdapter setDefaultShowTopMessage(Boolean defaultShowTopMessage) {
      this.defaultShowTopMessage = defaultShowTopMessage;
      return this;
    }

    public GsonTypeAdapter setDefaultTopMessageImage(OnAirEventTopMessageImageResponse defaultTopMessageImage) {
      this.defaultTopMessageImage = defaultTopMessageImage;
      return this;
    }

    /**
     * Takes an int, so the premiumEventPrice fallback can be changed but never made null.
     */
    public GsonTypeAdapter setDefaultPremiumEventPrice(int defaultPremiumEventPrice) {
      this.defaultPremiumEventPrice = defaultPremiumEventPrice;
      return this;
    }
  }
}
