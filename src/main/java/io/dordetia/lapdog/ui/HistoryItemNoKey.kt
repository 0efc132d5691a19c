package io.dordetia.lapdog.ui

internal object HistoryItemNoKey : (Any?) -> Any? {
    /**
     * Every item gets null, so no item carries a key of its own.
     */
    override fun invoke(item: Any?): Any? = null
}
