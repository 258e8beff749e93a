package com.draritra.app.services

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

// TODO(J18): placeholder so the build compiles; the camera live sync issue writes it.
class CameraSyncForegroundService : Service() {
    companion object {
        fun updateNotification(context: Context, text: String) {}
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
