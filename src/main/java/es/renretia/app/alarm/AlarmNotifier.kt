/*
 * Builds and posts the high-priority medication notification for an occurrence, using the
 * occurrence id as the tag and 0 as the notification id. show posts with alerting, while
 * refreshPrivacy reposts silently, and only while a notification with that tag is still active.
 * Each post first creates a channel whose id comes from the sound and vibrate settings. It then
 * attaches content intents that open AlarmActivity, plus a broadcast to ActionReceiver for the
 * 10-minute snooze. The privateMode flag, set through privacy, swaps the detailed content and
 * actions for a generic reminder on the next post.
 */
package es.renretia.app.alarm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import es.renretia.app.AlarmActivity
import es.renretia.app.R
import es.renretia.app.data.Occurrence

import java.security.MessageDigest
import java.time.LocalTime
import java.time.format.DateTimeFormatter

/**
 * Notificación que acompaña la pantalla de alarma, con tres acciones.
 */
class AlarmNotifier(private val context: Context) : NotificationGateway {
    private val manager = context.getSystemService(NotificationManager::class.java)!!
    private var privateMode = false

    override fun privacy(enabled: Boolean) {
        privateMode = enabled
    }

    fun allowed(): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled()

    fun fullScreenAllowed(): Boolean =
        Build.VERSION.SDK_INT < 34 || manager.canUseFullScreenIntent()

    /**
     * The id is the first 8 bytes of a SHA-256 of "sound|vibrate", written as 16 hex characters.
     * Equal settings reuse one channel, and any change gives a new channel, because a channel's
     * sound and vibration can't be altered after it is created.
     */
    fun channelId(sound: String, vibrate: Boolean): String {
        val digest = MessageDigest.getInstance("SHA-256").digest("$sound|$vibrate".toByteArray())
        val suffix = digest.take(8).joinToString("") { "%02x".format(it) }
        return "medication_$suffix"
    }

    private fun createChannel(o: Occurrence): String {
        val id = channelId(o.sound, o.vibrate)
        // "silent" means no sound, an empty string means the default alarm tone, and anything else
        // is parsed as a sound URI.
        val sound = when (o.sound) {
            "silent" -> null
            "" -> RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            else -> Uri.parse(o.sound)
        }
        val channel = NotificationChannel(
            id,
            "Medicación · ${if (o.sound == "silent") "sin sonido" else "con sonido"}${if (o.vibrate) " y vibración" else ""}",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "Avisos de myMeds. Android permite cambiar aquí el sonido y la vibración."
            setSound(sound, AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build())
            enableVibration(o.vibrate)
            // Pattern: no delay, vibrate 450 ms, pause 250 ms, vibrate 450 ms.
            if (o.vibrate) vibrationPattern = longArrayOf(0, 450, 250, 450)
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        }
        manager.createNotificationChannel(channel)
        return id
    }

    /**
     * The request code is always 0, so the data URI carrying the id and action is what keeps OPEN,
     * TAKEN and SKIPPED apart. Without it, FLAG_UPDATE_CURRENT would merge them into one intent
     * and overwrite the confirm extra.
     */
    private fun activity(id: String, action: String = "OPEN"): PendingIntent =
        PendingIntent.getActivity(
            context,
            0,
            Intent(context, AlarmActivity::class.java).apply {
                data = Uri.Builder().scheme("renretia").authority("alarm").appendPath(id).appendPath(action).build()
                putExtra("occurrence", id)
                putExtra("confirm", action)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    override fun show(o: Occurrence) = post(o, true)

    /**
     * Vuelve a publicar, sin alertar, solo si la notificación sigue activa.
     */
    override fun refreshPrivacy(o: Occurrence) {
        // Matches on the tag because post notifies with the occurrence id as the tag.
        if (manager.activeNotifications.none { it.tag == o.id }) return
        post(o, alert = false)
    }

    private fun post(o: Occurrence, alert: Boolean) {
        // With notifications disabled, it returns before creating a channel or posting.
        if (!allowed()) return
        val channel = createChannel(o)
        val snooze = PendingIntent.getBroadcast(
            context,
            0,
            Intent(context, ActionReceiver::class.java).apply {
                // The per-occurrence URI keeps each snooze PendingIntent separate despite the
                // shared request code 0.
                data = Uri.Builder().scheme("renretia").authority("action").appendPath(o.id).build()
                putExtra("occurrence", o.id); putExtra("minutes", 10)
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // minuteOfDay 545 gives hour 9 and minute 5, formatted as 09:05.
        val time = LocalTime.of(o.minuteOfDay / 60, o.minuteOfDay % 60)
            .format(DateTimeFormatter.ofPattern("HH:mm"))
        val title = "Hora de tu medicación"
        val text = "${o.name}${if (o.dose.isBlank()) "" else " · ${o.dose}"} · $time"
        val priorityBuilder = NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_notification).setContentTitle(title).setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(
                "${o.name}\n${o.dose}\nHora programada: $time" +
                    if (o.notes.isBlank()) "" else "\n${o.notes}",
            ))
            .setContentIntent(activity(o.id)).setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_MAX).setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setAutoCancel(false).setOngoing(false).setOnlyAlertOnce(true)
            .addAction(0, "Ya la he tomado", activity(o.id, "TAKEN"))
            .addAction(0, "En 10 minutos", snooze)
            .addAction(0, "Omitir", activity(o.id, "SKIPPED"))
        // Shown on a secure lock screen in place of the VISIBILITY_PRIVATE content.
        val publicVersion = NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_notification).setContentTitle("myMeds")
            .setContentText("Tienes un recordatorio pendiente. Desbloquea para verlo.")
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(activity(o.id)).build()
        priorityBuilder.setPublicVersion(publicVersion)
        // Private mode hides the name, dose and notes, and replaces the three actions with one
        // that only opens the alarm screen, so taking, skipping and snoozing aren't offered from
        // the shade.
        if (privateMode) {
            priorityBuilder.setContentTitle("myMeds").setContentText("Recordatorio pendiente. Desbloquea para ver los detalles.")
                .setStyle(NotificationCompat.BigTextStyle().bigText("Recordatorio pendiente. Desbloquea para ver los detalles."))
                .clearActions()
                .addAction(0, "Ver recordatorio", activity(o.id))
        }
        // Silent reposts make no sound and get no full-screen intent. Alerting posts launch
        // AlarmActivity full screen only when fullScreenAllowed holds, which is always below API
        // 34.
        if (!alert) priorityBuilder.setSilent(true)
        if (alert && fullScreenAllowed()) priorityBuilder.setFullScreenIntent(activity(o.id), true)
        // If notify throws a SecurityException, the post is dropped without further action.
        try { manager.notify(o.id, 0, priorityBuilder.build()) } catch (_: SecurityException) {}
    }

    /**
     * Tag plus id 0 match the notify call in post.
     */
    override fun cancel(id: String) = manager.cancel(id, 0)
}
