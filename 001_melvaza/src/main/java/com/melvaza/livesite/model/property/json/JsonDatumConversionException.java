/*
 * Carries a failure while converting a JSON property definition, keeping the offending JSON object
 * alongside the message and cause. It extends Throwable directly, so callers must catch or declare
 * it.
 */
package com.melvaza.livesite.model.property.json;

import org.json.JSONObject;

public class JsonDatumConversionException extends Throwable {

  private static final long serialVersionUID = -461352075139771056L;

  private JSONObject jsonProperty;

  public JsonDatumConversionException(JSONObject jsonProperty, String message,
      Throwable nestedException) {
    super(message, nestedException);
    this.jsonProperty = jsonProperty;
  }

  public JsonDatumConversionException(JSONObject jsonProperty, String message) {
    super(message);
    this.jsonProperty = jsonProperty;
  }

  public JsonDatumConversionException(String message, Throwable nestedException) {
    super(message, nestedException);
    // No JSON object is available in this case; toString then prints null in its place.
    this.jsonProperty = null;
  }

  public JSONObject getJsonProperty() {
    return this.jsonProperty;
  }

  @Override
  public String toString() {

    // Output has the form message: json, nested: cause, with null printed for a missing object or
    // cause.
    StringBuffer message = new StringBuffer();
    message.append(getMessage());
    message.append(": ");
    message.append(this.jsonProperty);
    message.append(", nested: ");
    message.append(getCause());

    return message.toString();
  }
}
