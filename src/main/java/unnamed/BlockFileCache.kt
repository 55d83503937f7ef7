/*
 * Stores a resource's bytes as fixed-size block files, named by block index, in a
 * "<fileName>.blocks" directory, with a "<fileName>.download" file as a whole-file fallback for
 * reads. writeBlocks splits a write at block boundaries and reports each piece as a CacheSpan.
 * read splits a request the same way, and readBlock tries the block file before the download file.
 * Block file handles stay open in an access-ordered map capped by HOT_BLOCK_COUNT and guarded by
 * one lock; closeFiles or clearAll release them.
 */
package unnamed

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

/**
 * 按 block 文件缓存资源数据，读取时可回退到完整下载文件。
 */
internal class BlockFileCache(
    private val cacheDirectory: File,
    private val fileName: String
) {
    companion object {
        /**
         * Every block covers 10485760 bytes, so position 25000000 lies in block 2 at offset
         * 4028480.
         */
        private const val BLOCK_SIZE_BYTES = 10485760

        /**
         * Most block handles kept open at once; when a new handle pushes the map past this, the
         * least recently used one is closed.
         */
        private const val HOT_BLOCK_COUNT = 10

        internal fun blocksFile(
            cacheDirectory: File,
            fileName: String,
        ): File = File(cacheDirectory, "$fileName.blocks")

        /**
         * Splits each range at block boundaries and reports only the pieces whose block file is
         * long enough to cover from the block's start to the piece's end, so the result can be
         * fragmented. Example: range 10485000..10486000 gives 10485000..10485760 if 0.block has at
         * least 10485760 bytes, and 10485760..10486000 if 1.block has at least 240 bytes.
         */
        fun cachedRanges(
            cacheDirectory: File,
            fileName: String,
            ranges: List<ByteRange>
        ): List<ByteRange> {
            // 1. 检查每个范围是否已完全缓存
            val cached = mutableListOf<ByteRange>()
            ranges.forEach { range ->
                var offset = range.start.coerceAtLeast(0L)
                while (offset < range.end) {
                    val blockStart = offset / BLOCK_SIZE_BYTES * BLOCK_SIZE_BYTES
                    val blockEnd = minOf(range.end, blockStart + BLOCK_SIZE_BYTES)
                    val blockFile = File(blocksFile(cacheDirectory, fileName), "${offset / BLOCK_SIZE_BYTES}.block")
                    if (blockFile.isFile && blockFile.length() >= blockEnd - blockStart) {
                        cached.add(ByteRange(offset, blockEnd))
                    }
                    offset = blockEnd
                }
            }
            return cached
        }
    }

    private val blockDirectory = File(cacheDirectory, "$fileName.blocks")

    private val downloadFile = File(cacheDirectory, "$fileName.download")

    private val lock = Any()

    /** LRU 缓存：记住哪些 block 已经打开了文件句柄 */
    private val openFiles = LinkedHashMap<Long, RandomAccessFile>(
        HOT_BLOCK_COUNT, 0.75f, true // accessOrder = true
    )
    fun hasCachedData(): Boolean =
        downloadFile.isFile || blockDirectory.listFiles().orEmpty().any { it.isFile }

    fun closeFiles() {
        synchronized(lock) {
            for (f in openFiles.values) {
                runCatching { f.close() }
            }
            openFiles.clear()
        }
    }

    fun ensureDirectory() {
        blockDirectory.mkdirs()
    }

    /**
     * Handles are closed before deleting, so no open RandomAccessFile still points at a removed
     * block.
     */
    fun clearAll() {
        closeFiles()
        if (blockDirectory.exists()) FileDeleter.deleteRecursively(blockDirectory)
        if (downloadFile.exists()) downloadFile.delete()
    }

    fun blockIndex(position: Long) = position / BLOCK_SIZE_BYTES

    fun blockOffset(position: Long): Int =
        (position % BLOCK_SIZE_BYTES).toInt()

    fun blockFile(index: Long) = File(blockDirectory, "$index.block")

    /**
     * 读取本地缓存数据。
     * 优先从 block 文件读，fallback 到完整下载文件。
     */
    @Throws(IOException::class)
    fun read(
        position: Long,
        buffer: ByteArray,
        length: Int,
        contentLength: Long
    ): Int {
        // Nothing is read past contentLength, and a zero or negative length returns 0 rather than
        // -1.
        if (length <= 0 || position >= contentLength) return 0
        val actualLength = minOf(length.toLong(), contentLength - position).toInt()

        var totalRead = 0
        var currentPosition = position

        while (totalRead < actualLength) {
            val blockOff = blockOffset(currentPosition)
            // Each chunk stops at the current block's end. For example, position 10485750 with
            // length 30 reads 10 bytes from block 0, then 20 bytes from block 1 at offset 0.
            val maxChunk = minOf(actualLength - totalRead, BLOCK_SIZE_BYTES - blockOff)
            val bytesRead = readBlock(currentPosition, buffer, totalRead, maxChunk)
            if (bytesRead <= 0) break
            totalRead += bytesRead
            currentPosition += bytesRead
            // A short chunk ends the loop, so the caller gets the bytes found so far instead of
            // reading across a gap.
            if (bytesRead < maxChunk) break
        }
        return totalRead
    }

    @Throws(IOException::class)
    fun readBlock(
        position: Long,
        buffer: ByteArray,
        bufferOffset: Int,
        length: Int
    ): Int {
        val offset = blockOffset(position)
        val idx = blockIndex(position)
        val blockFile = blockFile(idx)

        // The block file is used only if it holds at least one byte at this offset, and the read
        // is limited to what the file contains.
        if (blockFile.exists() && blockFile.length() > offset) {
            return withBlockFile(idx, blockFile) { raf ->
                raf.seek(offset.toLong())
                val available = minOf(length, (raf.length() - offset).toInt())
                raf.read(buffer, bufferOffset, available)
            }
        }
        // The fallback opens a fresh read-only handle on each call and seeks to the absolute
        // position, because the download file is not split into blocks.
        if (downloadFile.exists() && downloadFile.length() > position) {
            return RandomAccessFile(downloadFile, "r").use { raf ->
                raf.seek(position)
                val available = minOf(length.toLong(), raf.length() - position).toInt()
                raf.read(buffer, bufferOffset, available)
            }
        }
        // read treats this as end of data.
        return -1
    }
    private fun <T> withBlockFile(
        blockIndex: Long,
        file: File,
        action: (RandomAccessFile) -> T
    ): T {
        // Lookup, reopening and the action all run under the lock, so eviction or closeFiles
        // cannot close a handle while it is in use.
        synchronized(lock) {
            // This get also marks the block as most recently used in the access-ordered map.
            var raf = openFiles[blockIndex]
            // 如果缓存中的文件已被外部删除，丢弃旧句柄
            if (raf != null && !file.exists()) {
                runCatching { raf.close() }
                openFiles.remove(blockIndex)
                raf = null
            }
            if (raf == null) {
                // Mode "rw" creates a missing file; writeBlocks makes new blocks this way.
                raf = RandomAccessFile(file, "rw")
                openFiles[blockIndex] = raf
                evictExcessFiles()
            }
            return action(raf)
        }
    }


    /**
     * LRU 淘汰：保留最近使用的 HOT_BLOCK_COUNT 个 block 文件句柄，
     * 多余的关闭文件句柄。
     */
    private fun evictExcessFiles() {
        while (openFiles.size > HOT_BLOCK_COUNT) {
            // LinkedHashMap 的 eldest entry 是最久未访问的
            val it = openFiles.entries.iterator()
            if (!it.hasNext()) break
            val eldest = it.next()
            it.remove()

            // 关闭已淘汰的文件句柄
            runCatching { eldest.value.close() }
        }
    }

    /**
     * 将数据写入 block 文件。
     * 返回 [CacheSpan] 列表，包含所有新写入的 block 信息。
     */
    fun writeBlocks(position: Long, buffer: ByteArray, length: Int): List<CacheSpan> {
        if (length <= 0) return emptyList()
        ensureDirectory()
        val spans = mutableListOf<CacheSpan>()
        var currentPosition = position
        var bufferOffset = 0

        while (bufferOffset < length) {
            val blockOff = blockOffset(currentPosition)
            // Example: position 10485700 with length 100 writes 60 bytes at offset 10485700 of
            // block 0, then 40 bytes at offset 0 of block 1, giving two spans.
            val maxInBlock = minOf(length - bufferOffset, BLOCK_SIZE_BYTES - blockOff)
            val blockIdx = blockIndex(currentPosition)
            val blockBase = blockIdx * BLOCK_SIZE_BYTES
            val blockFile = blockFile(blockIdx)

            // The lock is taken separately for each block, so another thread may interleave
            // between the blocks of one write.
            withBlockFile(blockIdx, blockFile) { raf -> writeAt(raf, blockOff, buffer, bufferOffset, maxInBlock) }

            spans.add(
                CacheSpan(
                    blockIndex = blockIdx,
                    blockStartPos = blockBase,
                    blockSize = BLOCK_SIZE_BYTES.toLong(),
                    positionInTask = currentPosition,
                    blockOffset = blockOff,
                    length = maxInBlock.toLong(),
                    filePath = blockFile.absolutePath
                )
            )
            currentPosition += maxInBlock
            bufferOffset += maxInBlock
        }
        return spans
    }

    private fun writeAt(raf: RandomAccessFile, offset: Int, buffer: ByteArray, bufferOffset: Int, length: Int) {
        raf.seek(offset.toLong())
        raf.write(buffer, bufferOffset, length)
    }
}
