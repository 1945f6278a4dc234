/*
 * Builds categories from a JSON array in array order. Each mask name becomes a Mask that holds a
 * link back to its category. A missing "name" or "masks" key, or an element of the wrong type,
 * throws JSONException and no list is returned. An empty array gives an empty list.
 */
package garteto.parser;

import com.renlenex.camera2.masks.Mask;
import com.renlenex.camera2.masks.MaskCategory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the mask list: an array of categories, each {"name": ..., "masks": [mask names]}.
 */
public final class MaskJsonParser {

    private MaskJsonParser() {
    }

    public static List<MaskCategory> parse(String json) throws JSONException {
        JSONArray array = new JSONArray(json);
        List<MaskCategory> categories = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            MaskCategory category = new MaskCategory(item.getString("name"));
            JSONArray masks = item.getJSONArray("masks");
            for (int j = 0; j < masks.length(); j++) {
                // Masks keep the order of their names in the array.
                category.masks.add(new Mask(category, masks.getString(j)));
            }
            categories.add(category);
        }
        return categories;
    }
}
