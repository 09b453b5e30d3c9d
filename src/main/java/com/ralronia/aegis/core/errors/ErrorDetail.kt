/*
 * Holds an error category and problem text, renders them as {"category":"c","problem":"p"} and
 * compares by both fields.
 */
package com.ralronia.aegis.core.errors

internal class ErrorDetail(
    private val category: String,
    private val problem: String
) {

    override fun toString(): String {
        return "{\"category\":" + "\"" + category + "\"" + "," + "\"problem\":" + "\"" + problem + "\"" + "}"
    }

    override fun hashCode(): Int {
        // Combines both fields, as equals does, so equal details hash alike.
        return category.hashCode() * 31 + problem.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ErrorDetail) return false
        if (category != other.category) return false
        if (problem != other.problem) return false

        return true
    }
}
