// A small working replacement of Google Fit's history: it keeps data points and sums them into
// time buckets. Only the members that HealthHubPlugin calls, and the list that data is put in.
package com.google.android.gms.fitness

import android.app.Activity
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.fitness.data.Bucket
import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.DataSet
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.request.DataReadRequest
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object Fitness {
    /** The history that reads are computed from. */
    val dataPoints = mutableListOf<DataPoint>()

    fun getHistoryClient(activity: Activity, account: GoogleSignInAccount) = HistoryClient(account)
}

class HistoryClient(private val account: GoogleSignInAccount) {
    /** Buckets of the asked length from the range's start, each summing its points field by field. */
    fun readData(request: DataReadRequest): Task<DataReadResponse> {
        if (request.dataType !in account.grantedTypes)
            return Tasks.forException(ApiException(Status(CommonStatusCodes.SIGN_IN_REQUIRED)))
        val buckets = (request.startMillis until request.endMillis step request.bucketMillis).map { start ->
            val end = minOf(start + request.bucketMillis, request.endMillis)
            val sums = Fitness.dataPoints
                .filter { it.dataType == request.dataType && it.timeMillis >= start && it.timeMillis < end }
                .flatMap { it.values.entries }
                .groupBy({ it.key }, { it.value })
                .mapValues { it.value.sum() }
            Bucket(start, listOf(DataSet(listOf(DataPoint(request.dataType, start, sums)))))
        }
        return Tasks.forResult(DataReadResponse(buckets))
    }
}

class DataReadResponse(val buckets: List<Bucket>)

class FitnessOptions private constructor(val dataTypes: Set<DataType>) {
    class Builder {
        private val dataTypes = mutableSetOf<DataType>()

        /**
         * The access is ignored here, unlike Google Fit, whose options keep read and write access
         * apart.
         */
        fun addDataType(dataType: DataType, access: Int) = apply { dataTypes.add(dataType) }

        fun build() = FitnessOptions(dataTypes.toSet())
    }

    companion object {
        const val ACCESS_READ = 0

        fun builder() = Builder()
    }
}
