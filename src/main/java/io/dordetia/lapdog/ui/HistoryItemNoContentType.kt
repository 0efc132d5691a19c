package io.dordetia.lapdog.ui

internal object HistoryItemNoContentType : (Any?) -> Any? {
    /**
     * Every item gets null, so no item carries a content type of its own.
     */
    override fun invoke(item: Any?): Any? = null
}
