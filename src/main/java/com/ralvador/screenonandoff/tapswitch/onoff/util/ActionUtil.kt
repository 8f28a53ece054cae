/*
 * Carries out the actions a gesture can trigger: launching apps or this app's screens, opening the
 * voice-command and assist handlers, sending media keys, changing volume and locking the screen.
 * The functions keep no state and act through the Context they are given. Each launch sets
 * FLAG_ACTIVITY_NEW_TASK, which lets it start from a context that is not an activity. Some
 * launches go through a PendingIntent and only print the stack trace when sending fails.
 * lockScreen chooses among admin, timeout and root locking, and the root path goes through
 * lockRoot.
 */
package com.ralvador.screenonandoff.tapswitch.onoff.util

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.view.KeyEvent
import android.widget.Toast
import com.ralvador.screenonandoff.tapswitch.onoff.MainActivity
import com.ralvador.screenonandoff.tapswitch.onoff.R
import com.ralvador.screenonandoff.tapswitch.onoff.service.LockActivity
import com.ralvador.screenonandoff.tapswitch.onoff.service.LockScreen
import java.io.OutputStream

object ActionUtil {
    /**
     * Returns quietly when the package name is empty or the package has no launch intent; a failed
     * send is only printed.
     */
    fun switchApp(context: Context, packageName: String) {
        if (packageName.isEmpty()) {
            return
        }
        val intent = context.packageManager.getLaunchIntentForPackage(packageName)
        if (intent != null) {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            val pending = PendingIntent.getActivity(context, 0, intent, 0)
            try {
                pending.send()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun toggleFlashLight(context: Context) {

    }

    fun openGoogleAsistant(context: Context) {

        // The system picks the activity that handles ACTION_VOICE_COMMAND; if none exists,
        // startActivity throws to the caller.
        val intent = Intent(Intent.ACTION_VOICE_COMMAND)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    fun openGoogleNow(context: Context) {

        // Works the same way as openGoogleAsistant, using ACTION_ASSIST instead.
        val intent = Intent(Intent.ACTION_ASSIST)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }


    fun mediaPrevi(context: Context) {
        // Sends a full key press, a down event and then the same event changed to up, so the media
        // session sees one press of previous.
        val event = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS)
        val mAudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        mAudioManager?.dispatchMediaKeyEvent(event)
        mAudioManager?.dispatchMediaKeyEvent(KeyEvent.changeAction(event, KeyEvent.ACTION_UP))
    }

    fun mediaNext(context: Context) {
        // Uses the same down-then-up pair as mediaPrevi, with the next-track key.
        val event = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)
        val mAudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        mAudioManager?.dispatchMediaKeyEvent(event)
        mAudioManager?.dispatchMediaKeyEvent(KeyEvent.changeAction(event, KeyEvent.ACTION_UP))
    }

    fun volumeUp(context: Context) {
        val mAudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (mAudioManager != null) {
            // ADJUST_SAME with FLAG_SHOW_UI leaves the music volume as it is and only shows the
            // volume panel. The adjustVolume call below then raises the stream the system treats
            // as active and plays a sound.
            mAudioManager.adjustStreamVolume(
                AudioManager.STREAM_MUSIC,
                AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI
            )
            mAudioManager.adjustVolume(AudioManager.ADJUST_RAISE, AudioManager.FLAG_PLAY_SOUND)
        }
    }

    fun volumeDown(context: Context) {
        val mAudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (mAudioManager != null) {

            mAudioManager.adjustStreamVolume(
                AudioManager.STREAM_MUSIC,
                AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI
            )
            // Follows the same two steps as volumeUp, but lowers the volume.
            mAudioManager.adjustVolume(AudioManager.ADJUST_LOWER, AudioManager.FLAG_PLAY_SOUND)
        }
    }

    /**
     * Opens MainActivity from any context; only CanceledException from the send is caught.
     */
    fun openMain(context: Context) {
        var intent = Intent(context, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        var pending = PendingIntent.getActivity(context, 0, intent, 0)
        try {
            pending.send()
        } catch (e: PendingIntent.CanceledException) {
            e.printStackTrace()
        }
    }

    fun openCamera(context: Context) {
        // Launches only the package in Constant.CAMERA_PACKAGE; if it is not installed, the intent
        // is null and nothing happens.
        var intent = context.packageManager.getLaunchIntentForPackage(Constant.CAMERA_PACKAGE)
        if (intent != null) {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            var pending = PendingIntent.getActivity(context, 0, intent, 0)
            try {
                pending.send()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun captureScreen(context: Context) {

    }

    /**
     * Does nothing unless Util.isEnable is true; otherwise it vibrates first and then picks a
     * method by type. For example, type 1 without write permission opens MainActivity rather than
     * locking. Any type other than 0, 1 or 2 only vibrates.
     */
    fun lockScreen(context: Context, type: Int) {
        if (!Util.isEnable(context)) {
            return
        }
        Util.vibrate(context)
        when (type) {
            // Device admin lock, falling back to LockActivity
            0 -> {
                // Calls Util.lockDevice only when Util.isRegisterAdmin is true; otherwise it hands
                // off to LockActivity.
                if (Util.isRegisterAdmin(context)) {
                    Util.lockDevice(context)
                } else {
                    val intent = Intent(context, LockActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    var pending = PendingIntent.getActivity(context, 0, intent, 0)
                    try {
                        pending.send()
                    } catch (e: PendingIntent.CanceledException) {
                        e.printStackTrace()
                    }
                }
            }
            // Screen-timeout lock, needs the write settings permission
            1 -> {
                // LockScreen writes SCREEN_OFF_TIMEOUT as soon as it is created, so it is started
                // only after this check passes; otherwise MainActivity opens.
                if (Util.canWrite(context)) {
                    var intent = Intent(context, LockScreen::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    var pending = PendingIntent.getActivity(context, 0, intent, 0)
                    try {
                        pending.send()
                    } catch (e: PendingIntent.CanceledException) {
                        e.printStackTrace()
                    }
                } else {
                    var intent = Intent(context, MainActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    var pending = PendingIntent.getActivity(context, 0, intent, 0)
                    try {
                        pending.send()
                    } catch (e: PendingIntent.CanceledException) {
                        e.printStackTrace()
                    }
                }
            }
            // Root lock
            2 -> {
                lockRoot(context)
            }
        }
    }

    /**
     * Starts a su process and writes one input keyevent command to its stdin. If su cannot start
     * or the write fails, the device_unroot toast is shown. The stream is closed in finally, and
     * errors from close are ignored.
     */
    fun lockRoot(context: Context) {
        var outputStream: OutputStream? = null;
        try {
            outputStream = Runtime.getRuntime().exec("su").outputStream
            outputStream.write("input keyevent 26\n".toByteArray())
            outputStream.flush()
        } catch (e: Exception) {
            Toast.makeText(context, R.string.device_unroot, Toast.LENGTH_SHORT).show()
        } finally {
            try {
                outputStream?.close()
            } catch (e: Exception) {

            }
        }
    }

}
