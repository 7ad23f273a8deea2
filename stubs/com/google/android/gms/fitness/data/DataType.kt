// Part of the working replacement of Google Fit's history: its data types, fields, points,
// data sets and buckets, with only the members that HealthHubPlugin and the history use.
package com.google.android.gms.fitness.data

import java.util.concurrent.TimeUnit

class DataType private constructor(val name: String) {
    companion object {
        val TYPE_STEP_COUNT_DELTA = DataType("step_count")
        val TYPE_ACTIVITY_SEGMENT = DataType("activity_segment")
        val TYPE_HEART_POINTS = DataType("heart_points")
        val TYPE_MOVE_MINUTES = DataType("move_minutes")
    }
}

class Field private constructor(val name: String) {
    companion object {
        val FIELD_STEPS = Field("steps")
        val FIELD_DURATION = Field("duration")
    }
}

/** One reading of a data type at a time, in ms since the epoch. */
class DataPoint(val dataType: DataType, val timeMillis: Long, val values: Map<Field, Int>) {
    /**
     * Any field answers here; Google Fit rejects fields outside the type.
     */
    fun getValue(field: Field) = Value(values[field] ?: 0)
}

class Value(private val value: Int) {
    fun asInt() = value
}

class DataSet(val dataPoints: List<DataPoint>)

class Bucket(private val startMillis: Long, val dataSets: List<DataSet>) {
    fun getStartTime(unit: TimeUnit) = unit.convert(startMillis, TimeUnit.MILLISECONDS)
}
