/*
 * Wraps one shared Gson for whole-text parsing and for reading single fields of a JsonObject.
 * Every reader accepts a null object and returns null rather than throwing. Lookups can therefore
 * chain, as in parseJsonNodeAsInt(parseJsonNodeAsObject(json, "datas"), "versioncode"), and only
 * the final result needs checking.
 */
package cn.solreren.services;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonArray;

import java.lang.reflect.Type;

/** JSON 读写：读不出的文本得到 null，缺少的对象或节点也得到 null。 */
public class GsonTools {
    private static final Gson GSON = new Gson();

    public static <T> T fromJson(String json, Class<T> cls) {
        try {
            return json == null ? null : GSON.fromJson(json, cls);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Takes a Type so that generic targets, such as a list of items, can be read.
     */
    public static <T> T fromJson(String json, Type type) {
        try {
            return json == null ? null : GSON.<T>fromJson(json, type);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static String toJson(Object obj) {
        return GSON.toJson(obj);
    }

    private static JsonElement node(JsonObject obj, String name) {
        JsonElement e = obj == null ? null : obj.get(name);
        // Maps both an absent field and an explicit JSON null to null, so the readers below treat
        // the two alike.
        return e == null || e.isJsonNull() ? null : e;
    }

    public static Integer parseJsonNodeAsInt(JsonObject obj, String name) {
        try {
            JsonElement e = node(obj, name);
            // A string node "12" also gives 12; "abc" or an object node makes getAsInt throw,
            // which is caught below and returned as null.
            return e == null ? null : e.getAsInt();
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /** 字符串或数字节点给出其文本，对象或数组节点给出其 JSON。 */
    public static String parseJsonNodeAsString(JsonObject obj, String name) {
        JsonElement e = node(obj, name);
        // For example, the number 1 gives "1", and the object {"a":1} gives "{\"a\":1}".
        return e == null ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    public static JsonObject parseJsonNodeAsObject(JsonObject obj, String name) {
        JsonElement e = node(obj, name);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    public static JsonArray parseJsonNodeAsArray(JsonObject obj, String name) {
        JsonElement e = node(obj, name);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : null;
    }
}
