/*
 * Turns the Robolectric runner into an interactive console for the app: one long test loops,
 * printing the visible views and reading one command per line until quit or end of input. Views
 * are searched in shown dialogs, newest first, and then in the activity, by R.id name or by
 * contained text; click falls back to list items. Host.waitFor runs between commands so
 * coroutines, dialogs and service starts settle. main runs the test through JUnitCore and turns
 * its outcome into the process exit code.
 */
package com.lorravel.vpn

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The program's start under Robolectric, its host (not one of the tests): launches MainActivity,
 * prints the texts of the views it shows (and of any dialog on top), then reads commands:
 *   type ID TEXT   puts TEXT into the field ID (an R.id name)
 *   click X        clicks the view named X, or else the first one whose text contains X
 *   grant | deny   answers the system's VPN permission request
 *   wait N         lets N seconds pass;  restart   closes the app's screen and opens it again
 *   show | quit
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class])
class StartScreen {
    /**
     * The latest toast text stays readable after the toast vanishes, so it is remembered in order
     * to print each toast only once.
     */
    private var lastToast: String? = null

    @Test
    fun run() {
        var controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val input = System.`in`.bufferedReader()
        while (true) {
            // Waiting 1.5 s lets IO work, such as a quota fetch, finish before the screen is
            // printed.
            Host.waitFor(1500)
            show(controller.get())
            print("> ")
            // End of input gives null and ends the loop, and with it the test, normally.
            val line = input.readLine()?.trim() ?: break
            // arg is everything after the first space, or empty when there is none; type splits it
            // again so TEXT may contain spaces.
            val arg = line.substringAfter(' ', "")
            val activity = controller.get()
            // A failing command prints its exception, and the loop goes on.
            runCatching {
                when (line.substringBefore(' ')) {
                    "quit" -> return
                    "type" -> (find(activity, arg.substringBefore(' ')) as EditText).setText(arg.substringAfter(' ', ""))
                    "click" -> click(activity, arg)
                    "grant", "deny" -> shadowOf(activity).apply {
                        val ok = line == "grant"
                        // Answers the consent intent queued by togglePower; if none is queued, the
                        // access throws and is reported as a failed command.
                        receiveResult(nextStartedActivityForResult.intent, if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
                    }
                    "wait" -> Host.waitFor(arg.toLong() * 1000)
                    "restart" -> {
                        // Dialogs are dismissed first, so roots no longer returns windows tied to
                        // the old activity.
                        ShadowDialog.getShownDialogs().forEach { it.dismiss() }
                        controller.pause().stop().destroy()
                        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
                    }
                }
            }.onFailure { println("!! $line: $it") }
        }
    }

    /**
     * Shown dialogs come newest first and the activity window last, which is the order find
     * searches.
     */
    private fun roots(activity: Activity) =
        ShadowDialog.getShownDialogs().filter { it.isShowing }.reversed().map { it.window!!.decorView } + activity.window.decorView

    /** The view named [what] (an id name), or else the first one whose text contains it. */
    private fun find(activity: Activity, what: String): View? {
        // An id name is resolved by reflection on the app's R.id, then on Android's R.id. When
        // neither has the field, the text is matched instead; when one does, text is not tried.
        val id = listOf(R.id::class.java, android.R.id::class.java)
            .firstNotNullOfOrNull { runCatching { it.getField(what).getInt(null) }.getOrNull() }
        return roots(activity).firstNotNullOfOrNull { root ->
            if (id != null) root.findViewById<View>(id) else views(root).firstOrNull { it is TextView && it.text.contains(what) }
        }
    }

    private fun click(activity: Activity, what: String) {
        find(activity, what)?.let {
            it.performClick()
            return
        }
        for (list in roots(activity).flatMap { views(it) }.filterIsInstance<AbsListView>()) {
            // Rows in a dialog list, such as the bypass picker, are adapter items rather than
            // views with text, so they are clicked by position.
            val pos = (0 until list.count).firstOrNull { list.adapter.getItem(it).toString().contains(what) } ?: continue
            list.performItemClick(null, pos, pos.toLong())
            return
        }
        error("nothing shows \"$what\"")
    }

    private fun views(v: View): List<View> =
        if (v.visibility != View.VISIBLE) emptyList()
        else listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun show(activity: Activity) {
        for (root in roots(activity).reversed()) {
            println(if (root === activity.window.decorView) "== screen" else "== dialog")
            for (v in views(root)) {
                // Views without an id have a negative id, and only positive ids get a name tag.
                val name = if (v.id > 0) runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull() else null
                val tag = name?.let { "[$it] " } ?: ""
                when {
                    v is AbsListView -> (0 until v.count).forEach {
                        println("  ${if (v.isItemChecked(it)) "[x]" else "[ ]"} ${v.adapter.getItem(it)}")
                    }
                    v is CheckBox -> println("  $tag${if (v.isChecked) "[x]" else "[ ]"} ${v.text}")
                    v is EditText -> println("  $tag${v.text.ifEmpty { "(${v.hint ?: ""})" }}")
                    // Unnamed TextViews with empty text are skipped to keep the output short,
                    // while named ones are printed even when empty.
                    v is TextView && (v.text.isNotEmpty() || name != null) ->
                        println("  $tag${v.text}" + (if (!v.isEnabled) " (disabled)" else "") + (if (v.isSelected) " (on)" else ""))
                    v is ProgressBar && name != null -> println("  $tag${v.progress}/${v.max}")
                }
            }
        }
        // peek leaves the request queued, so a later grant or deny can still answer it.
        if (shadowOf(activity).peekNextStartedActivityForResult() != null) println("== the system asks for VPN permission: grant | deny")
        val toast = ShadowToast.getTextOfLatestToast()
        if (toast != null && toast != lastToast) println("== toast: $toast")
        lastToast = toast
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // The single test runs under its Robolectric runner, and the process exits with 1 if
            // it failed.
            val result = JUnitCore.runClasses(StartScreen::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
