// Part of the working replacement of Google Fit's history: a read of one data type's sums in
// time buckets, with only the builder members that HealthHubPlugin calls.
package com.google.android.gms.fitness.request

import com.google.android.gms.fitness.data.DataType
import java.util.concurrent.TimeUnit

class DataReadRequest private constructor(
    val dataType: DataType,
    val bucketMillis: Long,
    val startMillis: Long,
    val endMillis: Long
) {
    class Builder {
        private var dataType: DataType? = null
        private var bucketMillis = 0L
        private var startMillis = 0L
        private var endMillis = 0L

        fun aggregate(dataType: DataType) = apply { this.dataType = dataType }

        fun bucketByTime(duration: Int, unit: TimeUnit) = apply { bucketMillis = unit.toMillis(duration.toLong()) }

        fun setTimeRange(start: Long, end: Long, unit: TimeUnit) = apply {
            startMillis = unit.toMillis(start)
            endMillis = unit.toMillis(end)
        }

        /** The history here is all on the server's side already. */
        fun enableServerQueries() = this

        fun build() = DataReadRequest(dataType!!, bucketMillis, startMillis, endMillis)
    }
}
