/*
 * Decides whether a native library in the app can load on devices whose memory page size is larger
 * than 4096 bytes. The page size comes from sysconf and falls back to 4096. When the page size is
 * larger, the library's ELF file is opened from the app's native library directory. Every PT_LOAD
 * program header must then have an alignment that is a multiple of the page size and no smaller
 * than it. On 4096-byte devices every check passes without reading the file, and any read or parse
 * failure counts as incompatible.
 */
package com.pribenia.flix

import android.content.Context
import android.system.Os
import android.system.OsConstants
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

object NativePageSizeCompat {
    private const val DEFAULT_PAGE_SIZE = 4096L
    private const val PT_LOAD = 1

    /**
     * A non-positive sysconf result or any thrown error yields 4096.
     */
    fun currentPageSize(): Long {
        return try {
            val pageSize = Os.sysconf(OsConstants._SC_PAGESIZE)
            if (pageSize > 0L) pageSize else DEFAULT_PAGE_SIZE
        } catch (_: Throwable) {
            DEFAULT_PAGE_SIZE
        }
    }

    /**
     * For example, a page size of 16384 returns true and one of 4096 returns false.
     */
    fun requiresLargePageAlignment(): Boolean = currentPageSize() > DEFAULT_PAGE_SIZE

    fun nativeLibraryCompatible(context: Context, fileName: String): Boolean {
        if (!requiresLargePageAlignment()) return true
        val nativeLibraryDir = context.applicationInfo.nativeLibraryDir.orEmpty()
        // Reached only on large-page devices, where a missing library directory means the file
        // cannot be checked.
        if (nativeLibraryDir.isBlank()) return false
        return elfCompatibleWithCurrentPageSize(File(nativeLibraryDir, fileName))
    }

    fun elfCompatibleWithCurrentPageSize(file: File): Boolean {
        val pageSize = currentPageSize()
        if (pageSize <= DEFAULT_PAGE_SIZE) return true
        // 64 bytes is the size of a 64-bit ELF header, so shorter files cannot be valid.
        if (!file.isFile || file.length() < 64L) return false

        // Exceptions such as EOF on a truncated file become false.
        return try {
            allLoadSegmentsAligned(file, pageSize)
        } catch (_: Throwable) {
            false
        }
    }

    private fun allLoadSegmentsAligned(file: File, pageSize: Long): Boolean {
        RandomAccessFile(file, "r").use { raf ->
            val ident = ByteArray(16)
            raf.readFully(ident)
            if (
                ident[0] != 0x7f.toByte() ||
                ident[1] != 'E'.code.toByte() ||
                ident[2] != 'L'.code.toByte() ||
                ident[3] != 'F'.code.toByte()
            ) {
                return false
            }

            // Byte 4 is the ELF class (1 is 32-bit, 2 is 64-bit) and byte 5 is the data encoding;
            // any other value rejects the file.
            val elfClass = ident[4].toInt() and 0xff
            val endianness = ident[5].toInt() and 0xff
            val order = when (endianness) {
                1 -> ByteOrder.LITTLE_ENDIAN
                2 -> ByteOrder.BIG_ENDIAN
                else -> return false
            }

            val headerSize = when (elfClass) {
                1 -> 52
                2 -> 64
                else -> return false
            }
            val header = ByteArray(headerSize)
            // The header is re-read from offset 0 so that the buffer offsets match the ELF header
            // field positions.
            raf.seek(0L)
            raf.readFully(header)
            val buffer = ByteBuffer.wrap(header).order(order)

            val phOffset: Long
            val phEntSize: Int
            val phNum: Int

            if (elfClass == 1) {
                // The 32-bit e_phoff is masked to unsigned, and e_phentsize and e_phnum are read
                // as unsigned 16-bit values.
                phOffset = buffer.getInt(28).toLong() and 0xffff_ffffL
                phEntSize = buffer.getShort(42).toInt() and 0xffff
                phNum = buffer.getShort(44).toInt() and 0xffff
            } else {
                phOffset = buffer.getLong(32)
                phEntSize = buffer.getShort(54).toInt() and 0xffff
                phNum = buffer.getShort(56).toInt() and 0xffff
            }

            // Rejects a file with no program header table and caps the entry count at 4096 to
            // bound the loop.
            if (phOffset <= 0L || phEntSize <= 0 || phNum <= 0 || phNum > 4096) return false

            var sawLoadSegment = false
            for (index in 0 until phNum) {
                val entryOffset = phOffset + index.toLong() * phEntSize.toLong()
                // Each entry must lie wholly inside the file before it is read.
                if (entryOffset < 0L || entryOffset + phEntSize > raf.length()) return false

                val phdr = ByteArray(phEntSize)
                raf.seek(entryOffset)
                raf.readFully(phdr)
                val phdrBuffer = ByteBuffer.wrap(phdr).order(order)

                val type = phdrBuffer.getInt(0)
                if (type != PT_LOAD) continue

                val align = if (elfClass == 1) {
                    // An entry too short to hold p_align rejects the file.
                    if (phEntSize < 32) return false
                    phdrBuffer.getInt(28).toLong() and 0xffff_ffffL
                } else {
                    if (phEntSize < 56) return false
                    phdrBuffer.getLong(48)
                }

                // With a page size of 16384, an align of 4096 fails, while 16384 or 65536 passes.
                if (align < pageSize || align % pageSize != 0L) return false
                sawLoadSegment = true
            }

            // A file with no PT_LOAD segment is treated as incompatible.
            return sawLoadSegment
        }
    }
}
