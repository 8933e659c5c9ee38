/*
 * Splits content provider work into fixed-size pieces so that no single applyBatch call or SQL
 * statement grows too large. Operation lists go to the resolver in chunks of BATCH_SIZE, with
 * results collected in order. forEachChunk hands any list of items to a caller in pieces of
 * MAX_SQL_PARAMS.
 */
package app.contacts

import android.content.ContentProviderOperation
import android.content.ContentProviderResult
import android.content.ContentResolver
import android.content.OperationApplicationException
import android.os.RemoteException

internal object BatchOperations {

    const val BATCH_SIZE = 200
    private const val MAX_SQL_PARAMS = 900
    private const val BATCH_SIZE_MODULUS = 100

    @Throws(OperationApplicationException::class, RemoteException::class)
    fun applyInBatches(
        contentResolver: ContentResolver,
        authority: String,
        operations: List<ContentProviderOperation>,
    ) {
        if (operations.isEmpty()) return
        // Each chunk is a separate applyBatch call, so if one throws, the chunks already applied
        // stay applied; 450 operations go as 200, 200 and 50.
        for (chunk in operations.chunked(BATCH_SIZE)) {
            contentResolver.applyBatch(authority, ArrayList(chunk))
        }
    }

    @Throws(OperationApplicationException::class, RemoteException::class)
    fun applyInBatchesForResults(
        contentResolver: ContentResolver,
        authority: String,
        operations: List<ContentProviderOperation>,
    ): List<ContentProviderResult> {
        if (operations.isEmpty()) return emptyList()
        val results = mutableListOf<ContentProviderResult>()
        for (chunk in operations.chunked(BATCH_SIZE)) {
            val chunkResults = contentResolver.applyBatch(authority, ArrayList(chunk))
            results.addAll(chunkResults.toList())
        }
        return results
    }

    fun <T> forEachChunk(items: List<T>, action: (List<T>) -> Unit) {
        if (items.isEmpty()) return
        for (chunk in items.chunked(MAX_SQL_PARAMS)) {
            action(chunk)
        }
    }

    fun isBatchBoundary(index: Int): Boolean {
        // True for indices 99, 199, 299 and so on.
        return (index + 1) % BATCH_SIZE_MODULUS == 0
    }
}
