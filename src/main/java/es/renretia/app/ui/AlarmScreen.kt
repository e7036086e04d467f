/*
 * Shows the full-screen medication reminder for one dose occurrence. `openAlarm` starts
 * `AlarmActivity` with the occurrence id. `AlarmScreen` then finds that occurrence in the view
 * model's `UiState` and shows one of three views: not found, finished, or pending with take,
 * snooze and skip actions. When lock privacy is on and the keyguard is locked, only an unlock
 * prompt is drawn. Take and skip go through a confirmation dialog before `vm.complete`. Snooze
 * offers fixed delays and calls `vm.snooze`. Once the occurrence's status leaves PENDING, the
 * screen calls `close` after a short pause. One motion value from `rememberAlarmMotion` drives
 * both the background rings and the pill illustration.
 */
package es.renretia.app.ui

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import es.renretia.app.AlarmActivity
import es.renretia.app.data.DoseStatus
import kotlinx.coroutines.delay
import kotlin.math.sin

fun openAlarm(context: Context, id: String) {
    val intent = Intent(context, AlarmActivity::class.java).apply {
        putExtra("occurrence", id)
        data = Uri.Builder().scheme("renretia").authority("view").appendPath(id).build()
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    context.startActivity(intent)
}

/**
 * The `request` value "TAKEN" or "SKIPPED" opens the matching confirmation dialog straight away;
 * any other value opens none. `close` is called once the dose leaves PENDING and is handed to
 * `vm.snooze`. `home` backs the two "Volver al inicio" buttons.
 */
@Composable
fun AlarmScreen(
    vm: RenretiaViewModel,
    state: UiState,
    id: String,
    request: String,
    close: () -> Unit,
    home: () -> Unit
) {
    // Current time, used only to build the overdue or scheduled text in the pending view.
    val now by vm.now.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // The non-null assertion throws if the system returns no `KeyguardManager`.
    val keyguard = remember(context) { context.getSystemService(KeyguardManager::class.java)!! }
    // Seeded once from the keyguard. After that it changes only through the polling loop below.
    val locked = remember { mutableStateOf(keyguard.isKeyguardLocked) }
    // Restarts whenever `lockPrivacy` changes. With privacy off the loop never runs, and the stale
    // `locked` value is harmless because the check below also requires `lockPrivacy`. The loop is
    // cancelled when the screen leaves composition.
    LaunchedEffect(keyguard, state.preferences.lockPrivacy) {
        if (state.preferences.lockPrivacy) {
            // Poll the keyguard so the screen reveals itself once the phone is unlocked
            while (true) {
                locked.value = keyguard.isKeyguardLocked
                delay(400)
            }
        }
    }
    // The early return hides the occurrence entirely, including its name, dose and both dialogs,
    // until the phone is unlocked.
    if (state.preferences.lockPrivacy && locked.value) {
        Scaffold(topBar = {}, containerColor = Color(0xFF181F35)) { padding ->
            Column(
                Modifier.fillMaxSize().padding(padding).padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                Icon(Icons.Outlined.Lock, null, Modifier.size(48.dp), tint = Mist)
                Text("Tienes un recordatorio pendiente", color = Color.White, style = MaterialTheme.typography.titleLarge)
                Text("Desbloquea el teléfono para ver tu medicación.", color = Mist)
                // `requestDismissKeyguard` takes an Activity, so the cast assumes the
                // composition's context is the hosting Activity.
                MainButton("Desbloquear", onClick = { keyguard.requestDismissKeyguard(context as Activity, null) })
            }
        }
        return
    }

    // Null when the id is not in the loaded occurrences; that selects the not-found view.
    val occurrence = state.occurrences.firstOrNull { it.id == id }
    val snackbar = remember { SnackbarHostState() }
    // Keyed on both `id` and `request`, so opening a different alarm or a different request resets
    // the pending confirmation.
    var doseStatus by remember(id, request) {
        mutableStateOf(
            when (request) {
                "TAKEN" -> DoseStatus.TAKEN
                "SKIPPED" -> DoseStatus.SKIPPED
                else -> null
            }
        )
    }
    // Keyed on `id` so a new occurrence never inherits an open snooze dialog.
    var chooseSnooze by remember(id) { mutableStateOf(false) }
    // `showSnackbar` suspends until the snackbar is dismissed, so messages are shown one after
    // another rather than replacing each other.
    LaunchedEffect(vm) { vm.messages.collect { snackbar.showSnackbar(it) } }
    // Keyed on status. When a dose becomes TAKEN or SKIPPED, the finished badge stays up for 1.4 s
    // before `close`. An occurrence that is already finished on open also closes after 1.4 s. A
    // missing occurrence never closes automatically.
    LaunchedEffect(occurrence?.status) {
        if (occurrence != null && occurrence.status != DoseStatus.PENDING) {
            delay(1400)
            close()
        }
    }
    // `rememberSaveable` keeps the details panel open across configuration changes; it collapses
    // again when the id changes.
    var expanded by rememberSaveable(id) { mutableStateOf(false) }
    // Simple mode passes `enabled = false`, which freezes the motion value at 0.
    val motion = rememberAlarmMotion(!state.preferences.simpleMode)
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF2B3865), Color(0xFF1D2849), Color(0xFF11182C)))),
        contentAlignment = Alignment.TopStart,
    ) {
        // Drawn behind a transparent Scaffold so the rings show through all of its content.
        AlarmWaveBackground(Modifier.fillMaxSize(), motion)
        Scaffold(
            snackbarHost = { SnackbarHost(snackbar) },
            containerColor = Color.Transparent,
            contentWindowInsets = WindowInsets.safeDrawing,
        ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 24.dp, vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Not-found branch; the only way out is the home callback.
            if (occurrence == null) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("No hemos encontrado este recordatorio", style = MaterialTheme.typography.headlineSmall)
                    Spacer(Modifier.height(12.dp))
                    Text("Puede haberse cerrado o quedado fuera del historial visible.")
                    Spacer(Modifier.height(32.dp))
                    MainButton("Volver al inicio", onClick = home)
                }
            } else if (occurrence.status != DoseStatus.PENDING) {
                // Finished branch, shown during the 1.4 s before the auto-close.
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    AlarmPillHero(Modifier.size(150.dp), motion)
                    Spacer(Modifier.height(18.dp))
                    StatusBadge(if (occurrence.status == DoseStatus.TAKEN) "Completado" else "Omitido", occurrence.status)
                }
            } else {
                // Equality counts as due: at exactly `scheduledAt` the text takes the
                // elapsed-minutes form. Only a strictly future time shows "Programada".
                val dueText = if (occurrence.scheduledAt <= now) {
                    "${formatInstant(occurrence.scheduledAt)} · ${minutesSince(occurrence.scheduledAt, now)} minutos"
                } else {
                    "Programada: ${formatInstant(occurrence.scheduledAt)}"
                }
                Spacer(Modifier.height(26.dp))
                // As the only weighted child of the Column, it takes all leftover height whatever
                // the weight value. This centres the hero and pushes the actions toward the
                // bottom.
                Column(
                    Modifier.fillMaxWidth().weight(0.95f),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    AlarmPillHero(Modifier.size(208.dp), motion)
                    Spacer(Modifier.height(24.dp))
                    StatusBadge(dueText, DoseStatus.PENDING)
                    Spacer(Modifier.height(20.dp))
                    Text(
                        occurrence.name,
                        style = MaterialTheme.typography.headlineLarge,
                        textAlign = TextAlign.Center,
                        color = Color.White,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(occurrence.dose, style = MaterialTheme.typography.titleMedium, color = Mist)
                }
                Spacer(Modifier.height(18.dp))
                // Clipping before `clickable` keeps the press ripple inside the round shape.
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.clip(CircleShape).clickable { expanded = !expanded }) {
                    Text("Más detalles", color = Mist, textDecoration = TextDecoration.Underline)
                    Icon(if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore, null, tint = Mist)
                }
                AnimatedVisibility(expanded) {
                    Card(Modifier.fillMaxWidth().padding(top = 10.dp), colors = CardDefaults.cardColors(containerColor = Color.White.copy(alpha = 0.12f))) {
                        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            // The schedule lookup can yield null, and that null is passed on to
                            // `cadenceSummary` unchanged.
                            Text(cadenceSummary(state.schedules.firstOrNull { it.id == occurrence.scheduleId }), color = Color.White)
                            // Blank or whitespace-only notes add no line.
                            occurrence.notes.takeIf { it.isNotBlank() }?.let {
                                Text("Notas: $it", color = Color.White)
                            }
                        }
                    }
                }
                Spacer(Modifier.height(24.dp))
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(18.dp))
                        .background(Color.Black.copy(alpha = 0.28f))
                        .border(1.dp, Color.White.copy(alpha = 0.16f), RoundedCornerShape(18.dp))
                        .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // "Tomar" and "Omitir" only set `doseStatus`. Nothing is recorded until the
                    // dialog below is confirmed.
                    MainButton("Tomar",
                        onClick = { doseStatus = DoseStatus.TAKEN },
                        style = RenretiaButtonStyle.PRIMARY,
                        modifier = Modifier.semantics {
                            contentDescription = "Registrar toma de ${occurrence.name}"
                        }
                    )
                    // Opens the snooze picker; nothing changes until a delay is chosen.
                    MainButton("Posponer", onClick = { chooseSnooze = true }, style = RenretiaButtonStyle.SECONDARY)
                    MainButton("Omitir", onClick = { doseStatus = DoseStatus.SKIPPED }, style = RenretiaButtonStyle.DANGER)
                }
                Spacer(Modifier.height(24.dp))
                // Leaves without recording anything; the occurrence stays PENDING.
                TextButton(onClick = home) {
                    Text("Volver al inicio", color = Color.White.copy(alpha = 0.92f), textDecoration = TextDecoration.Underline)
                }
                Spacer(Modifier.height(24.dp))
            }
        }
        }
    }

    // The dialog appears only while the dose is still PENDING. Once `vm.complete` changes the
    // status, it disappears even if `doseStatus` were still set.
    if (occurrence != null && occurrence.status == DoseStatus.PENDING) {
        // Copying the delegated state into a local allows the smart cast. It also fixes the status
        // that `onConfirm` sends.
        val status = doseStatus
        if (status != null) {
            ConfirmationDialog(occurrence, status, onDismiss = { doseStatus = null }, onConfirm = {
                doseStatus = null
                vm.complete(occurrence.id, status)
            })
        }
    }
    // Offers 5, 10 or 15 minutes. Choosing one closes the picker first, then passes the occurrence
    // id, the minutes and `close` to `vm.snooze`.
    if (chooseSnooze && occurrence != null) {
        AlertDialog(
            onDismissRequest = { chooseSnooze = false },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { chooseSnooze = false }) { CancelLabel() }
            },
            title = { Text("Posponer") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                    listOf(5, 10, 15).forEach { minutes ->
                        MainButton(
                            "En $minutes minutos",
                            onClick = {
                                chooseSnooze = false
                                vm.snooze(occurrence.id, minutes, close)
                            }
                        )
                    }
                }
            }
        )
    }
}

/**
 * Every size is a fraction of the canvas's shorter side, so the drawing scales with the modifier.
 * At 208 dp the pill is about 43.7 × 91.5 dp.
 */
@Composable
private fun AlarmPillHero(modifier: Modifier, motion: State<Float>) {
    Canvas(modifier = modifier) {
        val outer = size.minDimension
        drawCircle(
            brush = Brush.radialGradient(
                listOf(
                    Color(0xFFA7B6FF).copy(alpha = 0.22f),
                    Color(0xFF9FACFA).copy(alpha = 0.03f)
                )
            ),
            radius = outer * 0.48f
        )
        drawCircle(
            color = Color(0xFFD4DCFF).copy(alpha = 0.25f),
            radius = outer * 0.47f,
            style = Stroke(width = outer * 0.006f)
        )
        // Alpha swings between 0.095 and 0.145 once per motion cycle. With motion held at 0 it
        // stays at 0.12.
        val breath = sin(motion.value * 2f * Math.PI.toFloat()) * 0.025f + 0.12f
        drawCircle(
            color = Color(0xFFAFBEFF).copy(alpha = breath),
            radius = outer * 0.36f
        )

        // The corner radius is half the width (0.105 × 2 = 0.21), so the ends are full
        // semicircles.
        val pillW = outer * 0.21f
        val pillH = outer * 0.44f
        val radius = outer * 0.105f
        // Because the width is exactly 2 × radius, `center.x - radius` centres the pill
        // horizontally.
        val left = center.x - radius
        // 0.22 is half of the 0.44 height, so the pill is centred vertically.
        val top = center.y - outer * 0.22f
        // The rotation about the centre applies to every shape drawn in the block, so the pill, its
        // divider and its highlight tilt together.
        rotate(42f, center) {
            drawRoundRect(
                color = Color.White,
                topLeft = Offset(left, top),
                size = Size(pillW, pillH),
                cornerRadius = CornerRadius(radius),
                style = Stroke(width = outer * 0.023f)
            )
            // The divider sits at the pill's vertical centre and spans 0.008 to 0.202 of its 0.21
            // width, so it stays just inside the outline.
            drawLine(
                color = Color.White,
                start = Offset(left + outer * 0.008f, center.y),
                end = Offset(left + outer * 0.202f, center.y),
                strokeWidth = outer * 0.018f
            )
            // The highlight starts where the top rounding ends (`top + radius`) and runs to 0.165
            // below the top, inside the upper half.
            drawLine(
                color = Color.White.copy(alpha = 0.9f),
                start = Offset(center.x, top + radius),
                end = Offset(center.x, top + outer * 0.165f),
                strokeWidth = outer * 0.022f,
                cap = StrokeCap.Round
            )
        }
    }
}

/**
 * Returns a value that climbs linearly from 0 to 1 every 6 s and restarts. It returns a constant 0
 * when disabled, when the system animator duration scale is 0, or when the lifecycle is below
 * STARTED.
 */
@Composable
fun rememberAlarmMotion(enabled: Boolean): State<Float> {
    val context = LocalContext.current
    // Reading the lifecycle as Compose state recomposes this function on every start and stop,
    // which pauses or resumes the animation.
    val lifecycleState by LocalLifecycleOwner.current.lifecycle.currentStateFlow.collectAsState()
    // Re-read whenever the lifecycle state changes, so a change to the animator scale setting is
    // picked up on the next resume. A missing setting defaults to 1, meaning enabled.
    val animationsEnabled = remember(lifecycleState) {
        Settings.Global.getFloat(
            context.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1f,
        ) > 0f
    }
    // The static state is a plain remembered 0. Callers read `.value` either way and need no
    // separate branch.
    if (!enabled || !animationsEnabled || !lifecycleState.isAtLeast(Lifecycle.State.STARTED)) {
        return remember { mutableStateOf(0f) }
    }

    // The transition exists only while animating; it is dropped from composition on the static
    // path.
    val transition = rememberInfiniteTransition(label = "Ondas suaves de alarma")
    return transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 6000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "Expansión de las ondas",
    )
}

/**
 * Draws three expanding rings spaced a third of a cycle apart. Each ring grows from 0.16 to 1.10
 * of the shorter side and fades in and out.
 */
@Composable
private fun AlarmWaveBackground(modifier: Modifier, motion: State<Float>) {
    Canvas(modifier) {
        // Centred horizontally, at 34 % of the height, roughly behind the pill hero.
        val center = Offset(size.width * 0.5f, size.height * 0.34f)
        val maxRadius = size.minDimension
        // The `% 1f` wraps each ring's phase. At motion 0.5 the phases are 0.5, 0.833 and 0.167,
        // giving alphas 0.13, 0.065 and 0.065 and radii 0.63, 0.94 and 0.32.
        repeat(3) { index ->
            val phase = (motion.value + index / 3f) % 1f
            // The sine of π × phase is 0 at phase 0 and 1, so a ring is invisible as it appears
            // and as it wraps back to small. With motion frozen at 0, one ring stays invisible and
            // two sit at about 0.113 alpha.
            val alpha = (sin(Math.PI.toFloat() * phase) * 0.13f)
            drawCircle(
                color = Color(0xFFB7C6FF).copy(alpha = alpha),
                radius = maxRadius * (0.16f + phase * 0.94f),
                center = center,
                style = Stroke(width = 1.2.dp.toPx())
            )
        }
    }
}
