// Stand-in for the API client library's GenericJson (the maker's client library is not fetched): a JSON object kept as
// an ordered map of its fields (read as a map, as gson writes it), printed indented by toPrettyString; one parsed
// by GsonFactory keeps the factory.
package com.google.api.client.json;

import com.google.api.client.json.gson.GsonFactory;
import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GenericJson extends AbstractMap<String, Object> {
  protected final Map<String, Object> fields = new LinkedHashMap<>();
  private GsonFactory factory;

  @Override
  public Set<Map.Entry<String, Object>> entrySet() {
    return fields.entrySet();
  }

  public GsonFactory getFactory() {
    return factory;
  }

  public void setFactory(GsonFactory factory) {
    this.factory = factory;
  }

  @SuppressWarnings("unchecked")
  protected <T> T field(String name) {
    return (T) fields.get(name);
  }

  @Override
  public Object put(String name, Object value) {
    // A null value removes the field here, where the library's GenericData keeps the key with a
    // null value.
    return value == null ? fields.remove(name) : fields.put(name, value);
  }

  /**
   * This stub always prints with its own writer and ignores the factory; the library prints
   * through the factory when one is set, and otherwise gives plain toString.
   */
  public String toPrettyString() {
    StringBuilder out = new StringBuilder();
    write(out, this, "");
    return out.toString();
  }

  private static void write(StringBuilder out, Object value, String indent) {
    if (value instanceof GenericJson) value = ((GenericJson) value).fields;
    if (value instanceof Map) {
      Map<?, ?> map = (Map<?, ?>) value;
      out.append('{');
      String sep = "\n";
      for (Map.Entry<?, ?> e : map.entrySet()) {
        out.append(sep).append(indent).append("  ");
        writeString(out, String.valueOf(e.getKey()));
        out.append(": ");
        write(out, e.getValue(), indent + "  ");
        sep = ",\n";
      }
      out.append(map.isEmpty() ? "}" : "\n" + indent + "}");
    } else if (value instanceof List) {
      out.append('[');
      String sep = "";
      for (Object item : (List<?>) value) {
        out.append(sep);
        write(out, item, indent);
        sep = ", ";
      }
      out.append(']');
    } else if (value instanceof String) {
      writeString(out, (String) value);
    } else {
      out.append(value);
    }
  }

  private static void writeString(StringBuilder out, String s) {
    out.append('"');
    for (char c : s.toCharArray()) {
      if (c == '"' || c == '\\') out.append('\\').append(c);
      else if (c == '\n') out.append("\\n");
      else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
      else out.append(c);
    }
    out.append('"');
  }
}
