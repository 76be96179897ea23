/*
 * Looks up resource ids in the app's own package by name and type, and reads manifest meta-data.
 * Lookups that find nothing return 0 for ids and "" for strings.
 */
package com.meltafen;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * <p>按名称查找本应用包内的资源；找不到时返回 0 或 ""</p>
 */
public class Res {

    public static int Id(Context ctx, String name) {
        return getIdentifier(ctx, name, "id");
    }

    public static int layout(Context ctx, String name) {
        return getIdentifier(ctx, name, "layout");
    }

    public static int style(Context ctx, String name) {
        return getIdentifier(ctx, name, "style");
    }

    public static int drawable(Context ctx, String name) {
        return getIdentifier(ctx, name, "drawable");
    }

    public static int attr(Context ctx, String name) {
        return getIdentifier(ctx, name, "attr");
    }

    public static int string(Context ctx, String name) {
        return getIdentifier(ctx, name, "string");
    }

    /**
     * Returns the string's text, or "" when no string resource has that name.
     */
    public static String getString(Context ctx, String name) {
        int id = string(ctx, name);
        // getIdentifier gives 0 for an unknown name, and ctx.getString(0) would throw, so the
        // check must come first.
        if (id == 0) {
            return "";
        }
        return ctx.getString(id);
    }

    public static String getMetaData(Context ctx, String key) {
        try {
            ApplicationInfo info = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // metaData is null when the manifest declares no meta-data entries at all.
            if (metaData == null || metaData.get(key) == null) {
                return "";
            }
            // Non-string values are converted to text, so an integer meta-data value of 5 comes
            // back as "5".
            return String.valueOf(metaData.get(key));
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    private static int getIdentifier(Context ctx, String name, String type) {
        // Resolves against ctx's package name, so with a context from another package the lookup
        // uses that package instead.
        return ctx.getResources().getIdentifier(name, type, ctx.getPackageName());
    }
}
