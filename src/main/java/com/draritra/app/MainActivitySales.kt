package com.draritra.app

import android.widget.EditText
import android.widget.TextView

// TODO(J9-J11): the sales issue writes these.
fun MainActivity.Companion.updateDue(etTotal: EditText, etAdvance: EditText, tvDue: TextView) {}
