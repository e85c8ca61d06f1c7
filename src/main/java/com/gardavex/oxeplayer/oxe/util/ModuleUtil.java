package com.gardavex.oxeplayer.oxe.util;

import android.graphics.Bitmap;
import android.util.Base64;

import com.gardavex.oxeplayer.oxe.bean.VideoInfoModel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ModuleUtil {

    /**
     * The player's list from the page's items, each read as OxePlayer.updateDataAtIndex reads one,
     * with the given live flag and the item's "headers" object as request headers. A null array gives
     * an empty list; entries that are not objects are left out.
     */
    public static List<VideoInfoModel> getfixdList(JSONArray items, boolean live) {
        List<VideoInfoModel> list = new ArrayList<>();
        if (items == null) {
            return list;
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) {
                continue;
            }
            VideoInfoModel model = new VideoInfoModel(item.optString("title", ""), item.optString("thumb", ""),
                    item.optString("url", ""), live, item.optInt("screenScale", 0), item.optString("index", ""),
                    item.optString("vid", ""), item.optString("uid", ""));
            JSONObject headers = item.optJSONObject("headers");
            if (headers != null) {
                Map<String, String> map = new HashMap<>();
                Iterator<String> keys = headers.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    map.put(key, headers.optString(key));
                }
                model.setHeaders(map);
            }
            list.add(model);
        }
        return list;
    }

    /** The bitmap as PNG, in base64 without line breaks. */
    public static String base64String(Bitmap bitmap) throws IOException {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        }
    }
}
