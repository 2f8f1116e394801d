// Stand-in for the shared plugin library's utility of the same name: JSON reading on json-simple, json-path
// and Jackson.
package com.ca.cdd.plugins.shared.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jayway.jsonpath.Filter;
import com.jayway.jsonpath.JsonPath;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class JsonUtils {
    public static boolean isValid(String json) {
        try {
            JSONValue.parseWithException(json);
            return true;
        }
        catch (ParseException | RuntimeException e) {
            return false;
        }
    }

    public static JSONObject jsonObjectFromInputStream(InputStream inputStream) throws IOException {
        try {
            return (JSONObject) new JSONParser().parse(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        }
        catch (ParseException e) {
            throw new IOException("Invalid JSON: " + e, e);
        }
    }

    /**
     * The entries of the array under key that pass the filter, each mapped onto clazz.
     */
    public static <T> List<T> listFromJson(JSONObject json, String key, Filter filter, Class<T> clazz) {
        List<Object> entries = JsonPath.parse(json.toJSONString()).read("$." + key + "[?]", filter);
        ObjectMapper mapper = new ObjectMapper();
        return entries.stream().map(entry -> mapper.convertValue(entry, clazz)).collect(Collectors.toList());
    }
}
