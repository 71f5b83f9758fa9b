/*
 * Where a my-phone record's cosmetic photos live: one folder per record under the app's files
 * dir, listed oldest first (then by name), the order in which ApiClient attaches them.
 */
package com.lorrorio.app

import android.content.Context
import java.io.File

object MyPhonePhotoStore {

    private const val DIR_NAME = "myphone_photos"

    private fun photoDir(ctx: Context, recordId: String): File = File(File(ctx.filesDir, DIR_NAME), recordId)

    fun listPhotoFiles(ctx: Context, recordId: String): List<File> =
        photoDir(ctx, recordId).listFiles { f -> f.isFile }.orEmpty()
            .sortedWith(ThenByNameComparator(ByLastModifiedComparator()))
}
