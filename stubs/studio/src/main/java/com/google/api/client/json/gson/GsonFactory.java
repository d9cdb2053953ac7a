// Stand-in for the API client library's GsonFactory (the maker's client library is not fetched): writes objects as
// JSON with gson and reads JSON into GenericJson model classes, each field typed by the class's getter of that name.
package com.google.api.client.json.gson;

import com.google.api.client.json.GenericJson;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GsonFactory {
  private static final GsonFactory DEFAULT = new GsonFactory();
  private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

  public static GsonFactory getDefaultInstance() {
    return DEFAULT;
  }

  public String toString(Object value) {
    return gson.toJson(value);
  }

  public <T> T fromString(String json, Class<T> type) {
    return type.cast(read(JsonParser.parseString(json), type));
  }

  private Object read(JsonElement json, Type type) {
    if (json == null || json.isJsonNull()) return null;
    Class<?> raw = type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType() : (Class<?>) type;
    if (json.isJsonObject() && GenericJson.class.isAssignableFrom(raw)) {
      GenericJson object;
      try {
        object = (GenericJson) raw.getDeclaredConstructor().newInstance();
      } catch (ReflectiveOperationException e) {
        throw new IllegalArgumentException("Can't create " + raw.getName(), e);
      }
      object.setFactory(this);
      for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
        object.put(e.getKey(), read(e.getValue(), fieldType(raw, e.getKey())));
      }
      return object;
    }
    Type item = type instanceof ParameterizedType ? last(((ParameterizedType) type).getActualTypeArguments()) : Object.class;
    if (json.isJsonObject()) {
      Map<String, Object> map = new LinkedHashMap<>();
      for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) map.put(e.getKey(), read(e.getValue(), item));
      return map;
    }
    if (json.isJsonArray()) {
      List<Object> list = new ArrayList<>();
      for (JsonElement e : json.getAsJsonArray()) list.add(read(e, item));
      return list;
    }
    JsonPrimitive value = json.getAsJsonPrimitive();
    if (raw == String.class) return value.getAsString();
    if (raw == Integer.class || raw == int.class) return value.getAsInt();
    if (raw == Long.class || raw == long.class) return value.getAsLong();
    if (raw == Float.class || raw == float.class) return value.getAsFloat();
    if (raw == Double.class || raw == double.class) return value.getAsDouble();
    if (raw == Boolean.class || raw == boolean.class) return value.getAsBoolean();
    if (value.isBoolean()) return value.getAsBoolean();
    if (value.isNumber()) {
      BigDecimal number = value.getAsBigDecimal();
      // An untyped number gives a Long when it is whole (3.0 too) and a Double otherwise, where
      // the library gives a BigDecimal.
      return number.scale() <= 0 || number.stripTrailingZeros().scale() <= 0 ? (Object) number.longValue() : number.doubleValue();
    }
    return value.getAsString();
  }

  /** The type of a model's field: its getter's return type; any value for a field the model doesn't name. */
  private static Type fieldType(Class<?> model, String field) {
    try {
      return model.getMethod("get" + Character.toUpperCase(field.charAt(0)) + field.substring(1)).getGenericReturnType();
    } catch (NoSuchMethodException | StringIndexOutOfBoundsException e) {
      return Object.class;
    }
  }

  private static Type last(Type[] types) {
    return types[types.length - 1];
  }
}
