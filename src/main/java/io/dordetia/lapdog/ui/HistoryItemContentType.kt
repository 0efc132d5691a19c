/*
 * Turns a per-item content type function into a lookup by list index.
 */
package io.dordetia.lapdog.ui

internal class HistoryItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
