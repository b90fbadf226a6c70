package com.minovel.cloudphone

import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {
    lateinit var appManager: AndroidAppManager
    lateinit var cameraStreamManager: CameraStreamManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appManager = AndroidAppManager(this) { event -> Log.i(TAG, event.toString()) }
        cameraStreamManager = CameraStreamManager(this) { sessionId, state, error, endpoint ->
            Log.i(TAG, "camera session=$sessionId state=$state error=$error endpoint=$endpoint")
        }
        appManager.notifyPermissionState()
    }

    override fun onDestroy() {
        cameraStreamManager.stop()
        appManager.shutdown()
        super.onDestroy()
    }

    private companion object {
        const val TAG = "CloudPhone"
    }
}
