package ixveria.com.br.meupoema.util

import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * Calendar and date formatting utilities.
 */
class DateHelper {

    /** Returns a fresh [Calendar] instance set to the current time. */
    fun currentCalendar(): Calendar = Calendar.getInstance()

    /**
     * Formats [timeInMillis] using the given [pattern] and the device's default time zone.
     *
     * @param timeInMillis UTC epoch milliseconds to format.
     * @param pattern [SimpleDateFormat] pattern string (e.g. `"dd/MM/yyyy"`).
     */
    fun formatTimestamp(timeInMillis: Long, pattern: String?): String {
        // Uses the default locale and time zone, and a null or invalid pattern throws.
        val format = SimpleDateFormat(pattern)
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = timeInMillis
        return format.format(calendar.time)
    }

    /**
     * Converts a date string from `"yyyy-MM-dd"` format to `"dd/MM/yyyy"`.
     *
     * @param source Date string in `yyyy-MM-dd` format.
     */
    fun reformatDate(source: String): String {
        // "2023-04-09" gives "09/04/2023". Input with fewer than three parts throws
        // IndexOutOfBounds.
        val components = Regex("-").split(source, 0)
        return "${components[2]}/${components[1]}/${components[0]}"
    }

    /**
     * Returns the number of years elapsed between [creationYear] and the current year.
     *
     * @param creationYear Four-digit year in which the content was originally created.
     */
    fun yearsSince(creationYear: Int): Int = currentYear() - creationYear

    /** Returns the current month (1-based, e.g. January = 1). */
    fun currentMonth(): Int = currentCalendar().get(Calendar.MONTH) + 1

    /** Returns the current four-digit year. */
    fun currentYear(): Int = currentCalendar().get(Calendar.YEAR)
}
