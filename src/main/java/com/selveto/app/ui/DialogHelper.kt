package com.selveto.app.ui

import androidx.appcompat.app.AlertDialog

/** Shows an AlertDialog.Builder: the one implementation behind every "show this dialog" call. */
object DialogHelper {
    @JvmStatic
    fun show(builder: AlertDialog.Builder): AlertDialog = builder.show()
}

/**
 * showDialog and showStyled both just show the builder.
 */
fun AlertDialog.Builder.showDialog(): AlertDialog = DialogHelper.show(this)

fun AlertDialog.Builder.showStyled(): AlertDialog = DialogHelper.show(this)
