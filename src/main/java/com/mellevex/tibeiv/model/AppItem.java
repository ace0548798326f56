/*
 * Describes one app entry: an id, a url, a title and description, a sort order, an enabled flag,
 * an icon, a package name and a system-app flag. It has plain getters and setters, and marks
 * itself Serializable.
 */
package com.mellevex.tibeiv.model;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

public class AppItem implements Serializable {
    String appId;
    String url;
    /**
     * CharSequence lets the title and description hold styled text as well as plain strings.
     */
    CharSequence title;
    CharSequence description;
    /**
     * Kept as a long rather than an int.
     */
    long sortOrder;
    boolean enabled;

    Drawable icon;
    String packageName;
    boolean systemApp;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public CharSequence getTitle() {
        return title;
    }

    public void setTitle(CharSequence title) {
        this.title = title;
    }

    public void setDescription(CharSequence description) {
        this.description = description;
    }

    public CharSequence getDescription() {
        return description;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(long sortOrder) {
        this.sortOrder = sortOrder;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setSystemApp(boolean systemApp) {
        this.systemApp = systemApp;
    }
}
