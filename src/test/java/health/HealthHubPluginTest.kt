/*
 * Tests HealthHubPlugin through the Host driver. Each test sends calls over the messenger, answers
 * the permission dialog and the consent screen, puts readings into the history, and then checks
 * the reply's value, error code or text. A call that opens a dialog has to be sent before that
 * dialog is answered.
 */
package health

import android.Manifest.permission.ACTIVITY_RECOGNITION
import android.content.pm.PackageManager.PERMISSION_DENIED
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.fitness.data.DataType.Companion.TYPE_ACTIVITY_SEGMENT
import com.google.android.gms.fitness.data.DataType.Companion.TYPE_HEART_POINTS
import com.google.android.gms.fitness.data.DataType.Companion.TYPE_STEP_COUNT_DELTA
import com.google.android.gms.fitness.data.Field.Companion.FIELD_DURATION
import com.google.android.gms.fitness.data.Field.Companion.FIELD_STEPS
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HealthHubPluginTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own Host, whose init clears
     * the shared history and granted types.
     */
    private val host = Host()

    /**
     * Returns whether any listener registered on this binding handled the answer, which shows
     * which binding the plugin is listening on.
     */
    private fun ActivityPluginBinding.denyPermission() = onRequestPermissionsResult(
        HealthHubPlugin.REQUEST_ACTIVITY_PERMISSION_CODE, arrayOf(ACTIVITY_RECOGNITION), intArrayOf(PERMISSION_DENIED))

    @Test
    fun attachAndDetach() {
        assertEquals(false, host.call("hasStepPermission").value)
        host.plugin.onDetachedFromActivityForConfigChanges()
        val reattached = ActivityPluginBinding(host.activity)
        host.plugin.onReattachedToActivityForConfigChanges(reattached)
        // After reattaching, only the new binding's listener hears answers, and after detaching
        // from the activity none does.
        assertFalse(host.binding.denyPermission())
        assertTrue(reattached.denyPermission())
        host.plugin.onDetachedFromActivity()
        assertFalse(reattached.denyPermission())
        host.plugin.onDetachedFromEngine(host.engine)
        // Detaching from the engine removes the channel's handler from the messenger.
        assertTrue(host.messenger.handlers.isEmpty())
    }

    @Test
    fun requestStepAndExercisePermission() {
        assertEquals(true, host.requestPermission(true, true).value)
        assertEquals(true, host.call("hasStepPermission").value)
        assertEquals(true, host.call("hasExercisePermission").value)
    }

    @Test
    fun requestStepAndExercisePermissionAnswersFalseWhenDeniedCancelledOrInterrupted() {
        val denied = host.call("requestStepAndExercisePermission")
        // A denied dialog answers false, and no consent screen is started after it.
        host.answerPermission(false)
        assertEquals(false, denied.value)
        assertNull(shadowOf(host.activity).nextStartedActivityForResult)
        val interrupted = host.call("requestStepAndExercisePermission")
        // Empty permission and result arrays mean the request was interrupted, and the reply is
        // still false.
        host.binding.onRequestPermissionsResult(HealthHubPlugin.REQUEST_ACTIVITY_PERMISSION_CODE, arrayOf(), intArrayOf())
        assertEquals(false, interrupted.value)
        // When the permission is granted but consent is cancelled, the reply is false.
        assertEquals(false, host.requestPermission(true, false).value)
    }

    @Test
    fun requestStepAndExercisePermissionErrors() {
        val first = host.call("requestStepAndExercisePermission")
        host.call("requestStepAndExercisePermission")
        // A second request sent while the first still waits leaves the first reply with the error
        // code undefined.
        assertEquals("undefined", first.errorCode)
        host.plugin.onDetachedFromActivity()
        assertEquals("undefined", host.call("requestStepAndExercisePermission").errorCode)
    }

    @Test
    fun hasPermissionNeedsTheRuntimePermissionAndItsOwnDataTypes() {
        // Granted data types are not enough without the runtime permission, and the step types do
        // not cover exercise.
        GoogleSignIn.account.grantedTypes.addAll(listOf(TYPE_STEP_COUNT_DELTA, TYPE_ACTIVITY_SEGMENT))
        assertEquals(false, host.call("hasStepPermission").value)
        shadowOf(host.activity.application).grantPermissions(ACTIVITY_RECOGNITION)
        assertEquals(true, host.call("hasStepPermission").value)
        assertEquals(false, host.call("hasExercisePermission").value)
    }

    @Test
    fun getWeeklySteps() {
        host.requestPermission(true, true)
        host.record(TYPE_STEP_COUNT_DELTA, FIELD_STEPS, 9, 1000)
        host.record(TYPE_STEP_COUNT_DELTA, FIELD_STEPS, 8, 2000)
        host.record(TYPE_STEP_COUNT_DELTA, FIELD_STEPS, 2, 500)
        host.record(TYPE_HEART_POINTS, FIELD_DURATION, 2, 40)
        // The start lies 10 days back, so the 7-day buckets are days 10 to 3 back, holding 1000 +
        // 2000 = 3000, and days 3 back to now, holding 500. The heart-points reading is not
        // counted because it is another data type.
        val startTime = daysAgo(10)
        assertEquals(
            listOf(
                mapOf<String, Any>("weekStartDateSeconds" to startTime / 1000, "stepsSum" to 3000),
                mapOf<String, Any>("weekStartDateSeconds" to startTime / 1000 + 7 * 86400, "stepsSum" to 500)),
            host.call("getWeeklySteps", mapOf("startTime" to startTime)).value)
    }

    @Test
    fun getWeeklyStepsErrors() {
        assertEquals("unauthorized", host.call("getWeeklySteps", mapOf("startTime" to daysAgo(10))).errorCode)
        host.requestPermission(true, true)
        // Without a startTime the call errors as undefined, even with permission.
        assertEquals("undefined", host.call("getWeeklySteps").errorCode)
        host.plugin.onDetachedFromActivity()
        assertEquals("undefined", host.call("getWeeklySteps", mapOf("startTime" to daysAgo(10))).errorCode)
    }

    @Test
    fun getWeeklyMinutes() {
        host.requestPermission(true, true)
        host.record(TYPE_HEART_POINTS, FIELD_DURATION, 5, 30)
        host.record(TYPE_HEART_POINTS, FIELD_DURATION, 4, 15)
        // A 6-day range fits in one bucket, which sums 30 + 15 = 45.
        val startTime = daysAgo(6)
        assertEquals(
            listOf(mapOf<String, Any>("weekStartDateSeconds" to startTime / 1000, "minutesSum" to 45)),
            host.call("getWeeklyMinutes", mapOf("startTime" to startTime)).value)
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        // getSleep has no handler case, so the reply is not implemented.
        assertEquals("not implemented", host.call("getSleep").text)
    }
}
