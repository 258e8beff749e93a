/*
 * Whenever the watched field's text changes, the due amount is recomputed from the total and
 * advance fields through MainActivity.updateDue. The before and after hooks do nothing.
 */
package com.draritra.app

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView

class QuickBillingTextWatcher(
    private val etTotal: EditText,
    private val etAdvance: EditText,
    private val tvDue: TextView
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        MainActivity.updateDue(etTotal, etAdvance, tvDue)
    }

    override fun afterTextChanged(s: Editable?) {}
}
