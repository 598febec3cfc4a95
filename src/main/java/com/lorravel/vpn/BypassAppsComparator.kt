/*
 * Orders ApplicationInfo entries by the label PackageManager reports, compared as plain strings.
 */
package com.lorravel.vpn

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager

// 按应用标签的字典序排序
class BypassAppsComparator(private val pm: PackageManager) : Comparator<ApplicationInfo> {
    override fun compare(a: ApplicationInfo, b: ApplicationInfo): Int {
        val la = pm.getApplicationLabel(a).toString()
        val lb = pm.getApplicationLabel(b).toString()
        // compareTo is case-sensitive, so "Zoom" sorts before "app".
        return la.compareTo(lb)
    }
}
