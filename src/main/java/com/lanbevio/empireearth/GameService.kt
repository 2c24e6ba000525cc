package com.lanbevio.empireearth

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log

/**
 * Foreground service that runs and owns the game session, so the session outlives the
 * activity.
 */
class GameService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This is called on every start, including stop requests, because a startForegroundService
        // call must be followed by startForeground within the system's time limit.
        startForeground(1, notification())

        // A stop request calls stopAll and returns. Clearing the session, firing listeners
        // and stopSelf are left to the session thread once its session ends; with no session,
        // the service stops here.
        if (intent?.action == ACTION_STOP) {
            // Stop off the main thread.
            Thread { session?.stopAll() }.start()
            if (session == null) { stopForeground(STOP_FOREGROUND_REMOVE); stopSelf() }
            return START_NOT_STICKY
        }

        val active = session
        // A start while a session is running does nothing more, and a finished session is
        // replaced.
        if (active == null || !active.running) {
            val fresh = Session(Dirs(this))
            session = fresh
            lastError = null
            // waitForExit blocks, so the whole session lives on this thread. On success or failure
            // it clears session, fires the exit listeners on this thread, then drops foreground
            // and stops the service, unless a newer start has already replaced the session.
            Thread({
                try {
                    fresh.start()
                    Log.i(TAG, "game exited with ${fresh.waitForExit()}")
                } catch (e: Exception) {
                    lastError = e.message
                    Log.e(TAG, "start failed", e)
                    fresh.stopAll()
                }
                if (session !== fresh) return@Thread
                session = null
                exited()
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }, "ee-session").start()
        }
        return START_NOT_STICKY
    }

    private fun notification(): Notification {
        val mgr = getSystemService(NotificationManager::class.java)
        mgr.createNotificationChannel(
            NotificationChannel(CHANNEL, "Game running", NotificationManager.IMPORTANCE_LOW)
        )
        val openPi = PendingIntent.getActivity(
            this, 0, Intent(this, GameActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        // Distinct request codes keep the two PendingIntents apart.
        val stopPi = PendingIntent.getService(
            this, 1, Intent(this, GameService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE,
        )
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle("Empire Earth is running")
            .setContentText("Tap to return to the game")
            .setContentIntent(openPi)
            .addAction(Notification.Action.Builder(null, "Quit game", stopPi).build())
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val TAG = "EE"
        private const val CHANNEL = "game"
        private const val ACTION_STOP = "stop"

        @Volatile var session: Session? = null
            private set

        /** The message of the last start failure, or null. */
        @Volatile var lastError: String? = null
            private set

        val running: Boolean get() = session?.running == true

        /**
         * Because this is a set, registering the same listener twice fires it only once.
         */
        private val listeners = mutableSetOf<() -> Unit>()

        fun start(context: Context) {
            context.startForegroundService(Intent(context, GameService::class.java))
        }

        fun stop(context: Context) {
            context.startService(Intent(context, GameService::class.java).setAction(ACTION_STOP))
        }

        /** Registers a listener fired on a background thread when the session ends. */
        fun onExit(listener: () -> Unit) {
            synchronized(listeners) { listeners += listener }
        }

        fun removeOnExit(listener: () -> Unit) {
            synchronized(listeners) { listeners -= listener }
        }

        private fun exited() {
            // The set is copied under the lock and called outside it, so a listener can unregister
            // itself without a concurrent modification and without holding the lock.
            val snapshot = synchronized(listeners) { listeners.toList() }
            snapshot.forEach { it() }
        }
    }
}
