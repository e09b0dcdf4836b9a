/*
 * Stand-in for the APICloud engine, which no registry serves: one JS call to a module, with its
 * JSON parameters and its JS callback, which gets each result as the JSON text JS receives.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import java.io.File;
import java.util.function.Consumer;

import org.json.JSONObject;

public class UZModuleContext {

    private final Context context;
    private final JSONObject params;
    private final Consumer<String> callback;

    public UZModuleContext(Context context, JSONObject params, Consumer<String> callback) {
        this.context = context;
        this.params = params;
        this.callback = callback;
    }

    public String optString(String name) {
        return params.optString(name);
    }

    public String optString(String name, String def) {
        return params.optString(name, def);
    }

    public int optInt(String name, int def) {
        return params.optInt(name, def);
    }

    public boolean optBoolean(String name) {
        return params.optBoolean(name);
    }

    public boolean optBoolean(String name, boolean def) {
        return params.optBoolean(name, def);
    }

    public JSONObject optJSONObject(String name) {
        return params.optJSONObject(name);
    }

    public Context getContext() {
        return context;
    }

    /** Resolves an engine path fs://… into the app's files folder; a plain path stays as it is. */
    public String makeRealPath(String path) {
        return path.startsWith("fs://") ? new File(context.getFilesDir(), path.substring(5)).getPath() : path;
    }

    /**
     * The delete argument is ignored. Unlike the engine, the callback stays usable after every
     * call.
     */
    public void success(JSONObject ret, boolean delete) {
        callback.accept(ret.toString());
    }
}
