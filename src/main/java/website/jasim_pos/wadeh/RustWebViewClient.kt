package website.jasim_pos.wadeh

import kotlin.text.Regex

/**
 * Matches a single range with an explicit start, e.g. "bytes=100-" or "bytes=100-199". Suffix
 * forms like "bytes=-500" are excluded.
 */
private val SINGLE_RANGE_WITH_START = Regex("bytes=\\d+-\\d*")
