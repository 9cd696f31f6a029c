package com.daltavex.sns.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * The routes that the login answer carries: appRoute, appFileRoute and routes (named addresses
 * such as "sc:app"). They belong to no account table, so they are kept as JSON text in the
 * "shangtan_cn" preferences and last until the next login replaces them.
 */
public class AppRouteService {
    private static final String KEY_APP_ROUTE = "appRoute";
    private static final String KEY_APP_FILE_ROUTE = "appFileRoute";
    private static final String KEY_ROUTES = "routes";

    private SharedPreferences preferences;

    public AppRouteService(Context context) {
        preferences = context.getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE);
    }

    public void saveAppRoute(Map<String, ?> appRoute) {
        save(KEY_APP_ROUTE, appRoute);
    }

    public void saveAppFileRoute(Map<String, ?> appFileRoute) {
        save(KEY_APP_FILE_ROUTE, appFileRoute);
    }

    public void saveRoutes(Map<String, ?> routes) {
        save(KEY_ROUTES, routes);
    }

    /**
     * The address saved under this name by saveRoutes, or null when there is none.
     */
    public String getRoute(String name) {
        String json = preferences.getString(KEY_ROUTES, null);
        if (json == null) {
            return null;
        }
        JSONObject routes = JSON.parseObject(json);
        return routes == null ? null : routes.getString(name);
    }

    private void save(String key, Map<String, ?> map) {
        if (map == null) {
            preferences.edit().remove(key).commit();
        } else {
            preferences.edit().putString(key, JSON.toJSONString(map)).commit();
        }
    }
}
