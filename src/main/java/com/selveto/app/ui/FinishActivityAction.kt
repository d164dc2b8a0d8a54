/*
 * Finishes the ChangePasswordActivity when invoked; every caseId, including 0, leads to the same
 * finish call.
 */
package com.selveto.app.ui

class FinishActivityAction(private val activity: ChangePasswordActivity, private val caseId: Int) : () -> Unit {
    override fun invoke() {
        when (caseId) {
            0 -> activity.finish()
            else -> activity.finish()
        }
    }
}
