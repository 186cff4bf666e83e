/*
 * Maps the permission group names a page sends to Android runtime permissions through a fixed
 * table filled once in the static block.
 */
package com.draratro.android.dsbridge.util;

import android.Manifest;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * Turns the permission group names a page asks about into Android permissions.
 */
public class PermissionConverter {
    /**
     * Keys are lowercase; "storage" and "album" map to the same read and write pair.
     */
    private static final Map<String, String[]> GROUPS = new HashMap<>();

    static {
        GROUPS.put("camera", new String[]{Manifest.permission.CAMERA});
        GROUPS.put("storage", new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE});
        GROUPS.put("album", new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE});
        GROUPS.put("microphone", new String[]{Manifest.permission.RECORD_AUDIO});
        GROUPS.put("location", new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION});
        GROUPS.put("phone", new String[]{Manifest.permission.READ_PHONE_STATE});
        GROUPS.put("contacts", new String[]{Manifest.permission.READ_CONTACTS});
    }

    /**
     * Group name to its Android permissions, in the order asked; null when a name is unknown or
     * not a string.
     */
    public static Map<String, String[]> toSystemPermissions(JSONArray array) {
        Map<String, String[]> result = new LinkedHashMap<>();
        // An empty array gives an empty map, not null.
        for (int i = 0; i < array.length(); i++) {
            Object name = array.opt(i);
            if (!(name instanceof String)) {
                return null;
            }
            // The name is lowercased before lookup, so "Camera" matches "camera".
            String[] permissions = GROUPS.get(((String) name).toLowerCase());
            if (permissions == null) {
                return null;
            }
            // The key is the name as sent: ["Camera", "storage"] gives {Camera: [CAMERA], storage:
            // [READ, WRITE]}, while ["camera", 3] gives null; a repeated name keeps its first
            // position.
            result.put((String) name, permissions);
        }
        return result;
    }
}
