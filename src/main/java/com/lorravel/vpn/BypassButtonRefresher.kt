/*
 * Wraps MainActivity.updateBypassBtnText as a no-argument function bound to one button and
 * activity.
 */
package com.lorravel.vpn

import android.widget.Button

/** 委托，刷新旁路按钮文字（绑定 Button 引用） */
class BypassButtonRefresher(
    private val btnBypassApps: Button,
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        MainActivity.updateBypassBtnText(btnBypassApps, activity)
    }
}
