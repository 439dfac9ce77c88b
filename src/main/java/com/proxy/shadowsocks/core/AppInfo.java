package com.proxy.shadowsocks.core;

import android.graphics.drawable.Drawable;

/**
 * Installed app entry. Equality and ordering depend only on the package name.
 */
public class AppInfo implements Comparable{

    private Drawable appIcon;
    private String appLabel;
    private String pkgName;

    public Drawable getAppIcon() {
        return appIcon;
    }

    public String getAppLabel() {
        return appLabel;
    }

    public String getPkgName() {
        return pkgName;
    }

    public void setAppIcon(Drawable appIcon) {
        this.appIcon = appIcon;
    }

    public void setAppLabel(String appLabel) {
        this.appLabel = appLabel;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    @Override
    public boolean equals(Object o) {
        // Expects an AppInfo with a non-null package name. Any other object type throws
        // ClassCastException.
        return ((AppInfo)o).getPkgName().equals(pkgName);
    }

    @Override
    public int hashCode() {
        return pkgName.hashCode();
    }

    @Override
    public int compareTo(Object o) {
       // The order follows package name hash codes, not alphabetical order; equal hashes fall
       // back to the names, so only the same package compares as 0.
       AppInfo other = (AppInfo)o;
       int order = Integer.compare(other.hashCode(), hashCode());
       return order != 0 ? order : other.getPkgName().compareTo(pkgName);
    }
}
