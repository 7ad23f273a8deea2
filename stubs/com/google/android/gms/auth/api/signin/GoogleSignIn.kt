// A plain stand-in for Google's sign-in and consent service (not rebuilt): the device's one
// account and the data types it was granted. Only the members that HealthHubPlugin calls, and
// the user's answer on the consent screen.
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.android.gms.fitness.FitnessOptions
import com.google.android.gms.fitness.data.DataType

class GoogleSignInAccount {
    val grantedTypes = mutableSetOf<DataType>()
}

object GoogleSignIn {
    /** The device's one account. */
    val account = GoogleSignInAccount()
    private var asked: FitnessOptions? = null

    fun getAccountForExtension(context: Context, options: FitnessOptions) = account

    fun hasPermissions(account: GoogleSignInAccount?, options: FitnessOptions) =
        account != null && account.grantedTypes.containsAll(options.dataTypes)

    /** Opens the consent screen as an activity started for result with the request code. */
    fun requestPermissions(activity: Activity, requestCode: Int, account: GoogleSignInAccount?, options: FitnessOptions) {
        asked = options
        activity.startActivityForResult(Intent("consent"), requestCode)
    }

    /** The user's answer on the consent screen: the account gets the asked types only when allowed. */
    fun answerConsent(allowed: Boolean): Int {
        if (allowed) asked?.let { account.grantedTypes.addAll(it.dataTypes) }
        asked = null
        return if (allowed) Activity.RESULT_OK else Activity.RESULT_CANCELED
    }
}
