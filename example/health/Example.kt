// The start: does the Flutter host's part for HealthHubPlugin under Robolectric, Android's host
// here, and prints every call with its reply. Its Host is the driver that the tests use as well.
// Input, each word optional: steps=DAYS:STEPS,... minutes=DAYS:MINUTES,... (DAYS back from now)
// start=DAYS (how far back startTime lies) permission=grant|deny consent=allow|cancel
package health

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Looper
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.Field
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Flutter engine's part: attaches the plugin, sends it calls and hands it the user's answers. */
class Host {
    val messenger = BinaryMessenger()
    val plugin = HealthHubPlugin()
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val engine = FlutterPlugin.FlutterPluginBinding(activity.application, messenger)
    val binding = ActivityPluginBinding(activity)

    init {
        // Both are process-wide objects, so readings and grants from an earlier Host would
        // otherwise carry over into this one.
        Fitness.dataPoints.clear()
        GoogleSignIn.account.grantedTypes.clear()
        plugin.onAttachedToEngine(engine)
        plugin.onAttachedToActivity(binding)
    }

    /** Sends a call on the channel that the plugin opened, then runs the main looper. */
    fun call(method: String, arguments: Map<String, Any?> = emptyMap()): Reply {
        val reply = Reply()
        // single() throws unless the plugin registered exactly one channel.
        messenger.send(messenger.handlers.keys.single(), MethodCall(method, arguments), reply)
        // Runs whatever was posted to the main looper, so replies given through listeners are in
        // before the reply is returned.
        shadowOf(Looper.getMainLooper()).idle()
        return reply
    }

    /** Sends requestStepAndExercisePermission and answers the dialog and the consent screen it opens. */
    fun requestPermission(granted: Boolean, allowed: Boolean): Reply {
        val reply = call("requestStepAndExercisePermission")
        // The dialog is answered first; answerConsent does nothing when no consent screen was
        // opened, as after a denial.
        answerPermission(granted)
        answerConsent(allowed)
        return reply
    }

    /** The user answers the runtime permission dialog, if one is open. */
    fun answerPermission(granted: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission ?: return
        // Taking it off the queue lets answerConsent find the consent screen next.
        shadowOf(activity).nextStartedActivityForResult // the dialog, answered now
        // Granted before the result is delivered, so a permission check made while handling it
        // sees the grant.
        if (granted) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        val answer = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        binding.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { answer })
    }

    /** The user answers Google's consent screen, if one is open. */
    fun answerConsent(allowed: Boolean) {
        val screen = shadowOf(activity).nextStartedActivityForResult ?: return
        // When allowed, the account gains the asked types before the plugin hears the result.
        binding.onActivityResult(screen.requestCode, GoogleSignIn.answerConsent(allowed), null)
    }

    /** Puts a reading on Google Fit's history, days back from now. */
    fun record(dataType: DataType, field: Field, daysBack: Long, value: Int) {
        Fitness.dataPoints.add(DataPoint(dataType, daysAgo(daysBack), mapOf(field to value)))
    }
}

/**
 * daysAgo(7) is now minus 604,800,000 ms.
 */
fun daysAgo(days: Long) = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days)

/** What the Dart side gets back: a value, an error's code and message, or "not implemented". */
class Reply : MethodChannel.Result {
    var value: Any? = null
    var errorCode: String? = null
    // Stays "no reply" if the plugin never answered.
    var text = "no reply"

    override fun success(result: Any?) {
        value = result
        text = "$result"
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        this.errorCode = errorCode
        text = "error $errorCode: $errorMessage"
    }

    override fun notImplemented() {
        text = "not implemented"
    }
}

@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        // example.args must be set, or getProperty gives null; words without "=" are dropped and a
        // repeated key keeps its last value.
        val input = System.getProperty("example.args").split(" ").filter { "=" in it }
            .associate { it.substringBefore("=") to it.substringAfter("=") }
        val host = Host()
        for ((key, dataType, field) in listOf(
            Triple("steps", DataType.TYPE_STEP_COUNT_DELTA, Field.FIELD_STEPS),
            Triple("minutes", DataType.TYPE_HEART_POINTS, Field.FIELD_DURATION))) {
            // steps=9:1000,2:500 records 1000 steps nine days back and 500 two days back.
            input[key]?.split(",")?.forEach {
                host.record(dataType, field, it.substringBefore(":").toLong(), it.substringAfter(":").toInt())
            }
        }
        val startTime = input["start"]?.let { mapOf("startTime" to daysAgo(it.toLong())) } ?: emptyMap()
        println("hasStepPermission -> ${host.call("hasStepPermission").text}")
        // Any value but deny grants, any but cancel allows.
        val request = host.requestPermission(input["permission"] != "deny", input["consent"] != "cancel")
        println("requestStepAndExercisePermission -> ${request.text}")
        for (method in listOf("hasStepPermission", "hasExercisePermission", "getWeeklySteps", "getWeeklyMinutes", "getSleep"))
            println("$method -> ${host.call(method, startTime).text}")
    }
}

fun main(args: Array<String>) {
    // JUnitCore builds Example itself, so the arguments reach it through a system property.
    System.setProperty("example.args", args.joinToString(" "))
    val result = JUnitCore().run(Example::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
