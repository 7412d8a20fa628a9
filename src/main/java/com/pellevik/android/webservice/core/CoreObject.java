package com.pellevik.android.webservice.core;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Defines the JSON serialisable core class.
 */
public class CoreObject implements Serializable {

  /**
   * Serialises the object into a JSON object.
   */
  public JSONObject toJSON() {
    // Subclasses must override this; writeObject depends on it.
    throw new UnsupportedOperationException("toJSON() needs to be overroad by subclass");
  }

  /**
   * De-serialises the JSON object back into self.
   *
   * @param obj the object to be deserialised
   */
  public void fromJSON(JSONObject obj) {
    // Subclasses must override this; readObject depends on it.
    throw new UnsupportedOperationException("toJSON() needs to be overroad by subclass");
  }

  /**
   * Unwraps only when both keys exist. Otherwise the input is returned as is. Yields null if
   * "payload" is not a JSON object.
   */
  public static JSONObject getPayloadIfNeeded(JSONObject object) {
    if (object.has("payload") && object.has("status")) {
      return object.optJSONObject("payload");
    } else {
      return object;
    }
  }

  /**
   * Parses a string date into a {@code Date} object.
   *
   * @param str the string date
   *
   * @return the date object
   */
  public static Date parseDate(String str) {
    // Joda parses ISO 8601 text. Unparseable input throws IllegalArgumentException, and null gives
    // the current time.
    DateTime dt = new DateTime(str);
    return dt.toDate();
  }

  /**
   * Formats a {@code Date} object into a string with UTC time zone.
   *
   * @param d the date
   *
   * @return the UTC-time string
   */
  public static String formatDate(Date d) {
    DateTime dt = new DateTime(d);
    // In UTC the offset prints as "Z". A null date gives the current time.
    return dt.withZone(DateTimeZone.UTC).toString();
  }

  private void writeObject(ObjectOutputStream oos) throws IOException {
    // Java serialisation goes through toJSON. writeUTF throws UTFDataFormatException if the
    // encoded text exceeds 65535 bytes.
    oos.writeUTF(toJSON().toString());
  }

  private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
    try {
      fromJSON(new JSONObject(ois.readUTF()));
    } catch (JSONException e) {
      // Malformed JSON surfaces as a plain IOException.
      throw new IOException();
    }
  }
}
