/*
 * Connects a Flutter method channel to Google Fit so the app can check permissions, request them
 * and read weekly totals. A permission request runs in two stages: on Android Q and later the
 * runtime ACTIVITY_RECOGNITION permission comes first, then the Google Fit consent screen. Each
 * stage keeps the caller's Result in a pending field until the matching activity callback answers
 * it. The context comes from engine attachment and the activity binding from activity attachment.
 * Requests and reads fail with an error unless both are present, and permission checks need the
 * context.
 */
package health

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.FitnessOptions
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.request.DataReadRequest
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.PluginRegistry
import java.util.concurrent.TimeUnit
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/** HealthHubPlugin */
class HealthHubPlugin : FlutterPlugin, MethodCallHandler, ActivityAware,
    PluginRegistry.ActivityResultListener, PluginRegistry.RequestPermissionsResultListener {

    /**
     * Created in onAttachedToEngine and dropped in onDetachedFromEngine; this instance is its only
     * call handler.
     */
    private var channel: MethodChannel? = null
    /**
     * Application context, null before engine attachment and after detachment; every entry point
     * checks it before use.
     */
    private var context: Context? = null
    /**
     * Current activity binding; both result listeners are registered on it, and it is null while
     * no activity is attached.
     */
    private var activityBinding: ActivityPluginBinding? = null
    /**
     * Result of a requestStepAndExercisePermission call that is waiting for the runtime permission
     * dialog; completed and cleared in onRequestPermissionsResult.
     */
    private var pendingPermissionResult: MethodChannel.Result? = null
    /**
     * Result waiting for the Google Fit consent screen; completed and cleared in onActivityResult.
     */
    private var pendingActivityResult: MethodChannel.Result? = null

    companion object {
        /**
         * The callbacks match only these codes and return false for any other, leaving those
         * results to other listeners.
         */
        const val REQUEST_ACTIVITY_RESULT_CODE: Int = 80048005
        const val REQUEST_ACTIVITY_PERMISSION_CODE: Int = 80048004
        private val activityRecognitionPermissions: Array<String> =
            arrayOf(Manifest.permission.ACTIVITY_RECOGNITION)
        /**
         * Below API 29 ACTIVITY_RECOGNITION is not a runtime permission, so the dialog stage is
         * skipped.
         */
        private val requiresRuntimeActivityPermission: Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        /**
         * Used for hasStepPermission and for every account lookup.
         */
        private val stepFitnessOptions: FitnessOptions = FitnessOptions.builder()
            .addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
            .addDataType(DataType.TYPE_ACTIVITY_SEGMENT, FitnessOptions.ACCESS_READ)
            .build()

        private val exerciseFitnessOptions: FitnessOptions = FitnessOptions.builder()
            .addDataType(DataType.TYPE_HEART_POINTS, FitnessOptions.ACCESS_READ)
            .addDataType(DataType.TYPE_MOVE_MINUTES, FitnessOptions.ACCESS_READ)
            .build()

        /**
         * Union of both sets, requested in a single consent screen so one grant satisfies both the
         * step check and the exercise check.
         */
        private val stepAndExerciseFitnessOptions: FitnessOptions = FitnessOptions.builder()
            .addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
            .addDataType(DataType.TYPE_ACTIVITY_SEGMENT, FitnessOptions.ACCESS_READ)
            .addDataType(DataType.TYPE_HEART_POINTS, FitnessOptions.ACCESS_READ)
            .addDataType(DataType.TYPE_MOVE_MINUTES, FitnessOptions.ACCESS_READ)
            .build()

        /**
         * Turns a failed history read into a channel error.
         */
        private fun handleAuthFailure(result: MethodChannel.Result, e: Exception) {
            // a message starting with "4:" (status code 4) is reported as the user not being signed in
            if (e.message?.startsWith("4:") == true)
                result.error("unauthorized", "HealthHub#user is not signed in", e)
            else
                result.error("undefined", "HealthHub#Error: ${e.message}", e)
        }

        /**
         * Used when the history read task is cancelled.
         */
        private fun handleAuthCancelled(result: MethodChannel.Result) {
            result.error("undefined", "HealthHub#GoogleFit Cancelled", null)
        }
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        attachActivity(binding)
    }

    override fun onDetachedFromActivity() {
        // Clean up references.
        detachActivity()
    }

    /**
     * Pending results are not cleared here, so a call can still be answered after
     * onReattachedToActivityForConfigChanges binds the new activity.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        // Clean up references.
        detachActivity()
    }

    /**
     * Returning true marks the consent result as handled by this plugin.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?): Boolean {
        if (requestCode == REQUEST_ACTIVITY_RESULT_CODE) {
            // forward the result of the Google Fit permission request to the pending call
            try {
                // resultCode is Activity.RESULT_OK when access was granted
                pendingActivityResult?.success(resultCode == Activity.RESULT_OK)
                // A Flutter Result may be answered only once, so the field is cleared to stop a
                // later callback from replying again.
                pendingActivityResult = null
                return true
            } catch (e: Throwable) {
                pendingActivityResult?.error("undefined", "HealthHub#onActivityResult failed", e)
                pendingActivityResult = null
                return false
            }
        }
        return false
    }

    /**
     * On a grant this moves on to the Google Fit stage with the same Result, so the Dart call
     * finishes only after consent is resolved.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ): Boolean {
        if (requestCode == REQUEST_ACTIVITY_PERMISSION_CODE) {
            try {
                if (permissions.isEmpty() || permissions.contains(Manifest.permission.ACTIVITY_RECOGNITION)) {
                    val permissionIndex = permissions.indexOf(Manifest.permission.ACTIVITY_RECOGNITION)
                    // permissions may list ACTIVITY_RECOGNITION without a matching grant entry, or
                    // both arrays are empty when the dialog is interrupted; the index check keeps
                    // the lookup from throwing and counts either case as a denial.
                    if (permissionIndex in grantResults.indices && grantResults[permissionIndex] == PackageManager.PERMISSION_GRANTED) {
                        // The pending Result may move into pendingActivityResult here; clearing
                        // pendingPermissionResult below does not affect it.
                        this.requestGoogleFitPermission(pendingPermissionResult)
                    } else
                        pendingPermissionResult?.success(false)
                    pendingPermissionResult = null
                    return true
                }
            } catch (e: Throwable) {
                pendingPermissionResult?.error("undefined", "HealthHub#onRequestPermissionsResult failed", e)
                pendingPermissionResult = null
            }
        }
        return false
    }


    /**
     * Reads totals for dataType from the caller's startTime up to now, grouped into 7-day buckets,
     * and returns one map per bucket. For example, a startTime exactly 21 days ago gives three
     * buckets, each with its start in seconds and the value under fieldName.
     */
    private fun getWeeklyAggregate(
        dataType: DataType,
        field: Field,
        call: MethodCall,
        result: MethodChannel.Result,
        fieldName: String
    ) {
        try {
            val activity: Activity? = activityBinding?.activity
            if (activity == null || context == null) {
                result.error("undefined", "HealthHub#getStepsForTimespan: context not available", "a: ${activity == null} c: ${context == null}")
                return
            }

            // startTime must be a number of milliseconds; if it is missing, the !! throws and the
            // outer catch reports the error.
            val startTimeMillis = (call.argument<Number>("startTime")!!).toLong()
            val endTimeMillis = System.currentTimeMillis()

            val readRequest = DataReadRequest.Builder()
                .aggregate(dataType) // Use the passed dataType
                .bucketByTime(7, TimeUnit.DAYS)
                .setTimeRange(startTimeMillis, endTimeMillis, TimeUnit.MILLISECONDS)
                .enableServerQueries()
                .build()

            val googleSigninAccount = GoogleSignIn.getAccountForExtension(context!!, stepFitnessOptions)

            val historyClient = Fitness.getHistoryClient(activity, googleSigninAccount)

            // The read is asynchronous, and each listener answers the Result, either as an error
            // or with the weekly list.
            historyClient.readData(readRequest)
                .addOnFailureListener { e -> handleAuthFailure(result, e) }
                .addOnCanceledListener { handleAuthCancelled(result) }
                .addOnSuccessListener { response ->
                    try {

                        // A bucket with no data set or no data point reports 0. If there are no
                        // buckets at all, the reply is a list with one empty map rather than an
                        // empty list.
                        val weeklyData = response.buckets.takeIf { it.isNotEmpty() }?.map { bucket ->
                            // Take the field's value from the bucket's first data point
                            val value = bucket.dataSets.firstOrNull()?.dataPoints?.firstOrNull()?.getValue(field)?.asInt() ?: 0
                            mapOf(
                                "weekStartDateSeconds" to bucket.getStartTime(TimeUnit.SECONDS),
                                fieldName to value
                            )
                        } ?: listOf(hashMapOf<String, Any>()) // Return a list holding one empty map

                        result.success(weeklyData)
                    } catch (e: Throwable) {
                        result.error("undefined", "HealthHub#getWeeklyStatistics for${dataType.name} processing failed", e)
                    }
                }
        } catch (e: Throwable) {
            result.error("undefined", "HealthHub#getWeeklyStatistics for ${dataType.name} processing failed", e)
        }
    }

    /**
     * Five method names are handled; any other name answers notImplemented, and an exception
     * thrown while dispatching is reported as an error.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            when(call.method) {
                "requestStepAndExercisePermission" -> this.requestStepAndExercisePermission(result)
                "hasStepPermission" -> this.hasPermission(result, fitnessOptions = stepFitnessOptions)
                "getWeeklySteps" -> getWeeklyAggregate(DataType.TYPE_STEP_COUNT_DELTA, Field.FIELD_STEPS, call, result, "stepsSum")
                "hasExercisePermission" -> this.hasPermission(result, fitnessOptions = exerciseFitnessOptions)
                "getWeeklyMinutes" -> getWeeklyAggregate(DataType.TYPE_HEART_POINTS, Field.FIELD_DURATION, call, result, "minutesSum")
                else -> result.notImplemented()
            }
        } catch (e: Throwable) {
            result.error("undefined", "HealthHub#onMethodCall failed",e)
        }
    }

    /**
     * The handler on any earlier channel is detached first, so a repeated attachment does not
     * leave two channels routed to this instance.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        context = flutterPluginBinding.applicationContext
        channel?.setMethodCallHandler(null)
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "ch.swica.benevita2.HealthHub")
        channel!!.setMethodCallHandler(this)
    }

    /**
     * Answers false when the runtime permission is needed and missing, without asking Google Fit.
     * Otherwise it answers whether the account holds every type in fitnessOptions.
     */
    private fun hasPermission(result: MethodChannel.Result, fitnessOptions: FitnessOptions) {
        try {
            if (context == null)
                return result.error("undefined", "HealthHub#hasExercisePermission: context not available", null)
            if (requiresRuntimeActivityPermission)
                if (ContextCompat.checkSelfPermission(
                        context!!,
                        Manifest.permission.ACTIVITY_RECOGNITION
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    return result.success(false)
                }
            val googleSigninAccount = GoogleSignIn.getAccountForExtension(context!!, fitnessOptions)
            result.success(
                GoogleSignIn.hasPermissions(
                    googleSigninAccount,
                    fitnessOptions
                )
            )
        } catch (e: Throwable) {
            result.error("undefined", "HealthHub#hasStepPermission failed", e)
        }
    }

    /**
     * The Result is nullable because onRequestPermissionsResult passes its pending field. If
     * consent is already held the answer is true at once; otherwise the consent screen opens and
     * onActivityResult answers.
     */
    private fun requestGoogleFitPermission(result: MethodChannel.Result?) {
        try {
            val activity: Activity? = activityBinding?.activity
            if (activity == null || context == null) {
                result?.error("undefined", "HealthHub#hasStepPermission: context not available", "a: ${activity == null} c: ${context == null}")
                return
            }
            // The account is looked up with the step options but checked and requested with the
            // combined options.
            val googleSigninAccount = GoogleSignIn.getAccountForExtension(context!!, stepFitnessOptions)
                // Consent is requested for the step and the exercise data types together.
                if (!GoogleSignIn.hasPermissions(googleSigninAccount, stepAndExerciseFitnessOptions)) {
                    // An earlier Google Fit result still pending is failed rather than left waiting
                    // forever.
                    pendingActivityResult?.error("undefined", "HealthHub#new requestGoogleFitPermission started, old is still running", null)
                    pendingActivityResult = result
                    GoogleSignIn.requestPermissions(
                        activity,
                        REQUEST_ACTIVITY_RESULT_CODE,
                        googleSigninAccount,
                        stepAndExerciseFitnessOptions)
                } else {
                     result?.success(true)
                }

        } catch (e: Throwable) {
            result?.error("undefined", "HealthHub#requestGoogleFitPermission failed", e)
        }
    }

    /**
     * First stage of the request. An older call still waiting on the dialog is failed and
     * replaced. If the runtime permission is needed and not granted, the Result is stored and the
     * dialog is shown; otherwise it goes straight to the Google Fit stage.
     */
    private fun requestStepAndExercisePermission(result: MethodChannel.Result) {
        try {
            val activity: Activity? = activityBinding?.activity
            if (activity == null || context == null) {
                return result.error("undefined", "HealthHub#requestStepAndExercisePermission: context or activity not available", "a: ${activity == null} c: ${context == null}")
                }
            if (pendingPermissionResult != null) {
                pendingPermissionResult?.error("undefined", "HealthHub#new requestStepAndExercisePermission started, old is still running", null)
                pendingPermissionResult = null
            }
            if (requiresRuntimeActivityPermission && ContextCompat.checkSelfPermission(context!!, Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
                pendingPermissionResult = result
                ActivityCompat.requestPermissions(activity, activityRecognitionPermissions, REQUEST_ACTIVITY_PERMISSION_CODE)
                return
            }

            this.requestGoogleFitPermission(result)

        } catch (e: Throwable) {
            result.error("undefined", "HealthHub#requestStepPermission failed", e)
            // Keeps a failed request from leaving a Result that a later dialog callback would
            // answer a second time.
            pendingPermissionResult = null
        }
    }

    /**
     * Removes both listeners before the binding is dropped, so callbacks for a released activity
     * no longer reach this instance; pending results are left untouched.
     */
    private fun detachActivity() {
        activityBinding?.removeActivityResultListener(this)
        activityBinding?.removeRequestPermissionsResultListener(this)
        activityBinding = null
    }

    /**
     * Detaching first means the listeners are never registered on two bindings at once.
     */
    private fun attachActivity(binding: ActivityPluginBinding) {
        detachActivity()
        binding.addActivityResultListener(this)
        binding.addRequestPermissionsResultListener(this)
        activityBinding = binding
    }

    /**
     * Clearing the context makes later entry points answer with an error instead of touching a
     * released engine.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = null
        channel?.setMethodCallHandler(null)
        channel = null
    }

    /**
     * Registers the listeners on the recreated activity's binding.
     */
    override fun onReattachedToActivityForConfigChanges(activityPluginBinding: ActivityPluginBinding) {
        attachActivity(activityPluginBinding)
    }
}
