/*
 * Turns a text string into a square QR code bitmap without an external library. Each public
 * function trims and checks the text, asks the private Encoder for a grid of dark and light
 * modules, then scales that grid to a whole number of pixels per module and paints it centred on
 * an ARGB_8888 canvas. Encoder runs a fixed pipeline: it picks the smallest version from 1 to 10
 * that holds the UTF-8 bytes in byte mode, builds and pads the data codewords, and appends and
 * interleaves the Reed-Solomon codewords. It then lays out the fixed patterns and the data and
 * keeps whichever of the eight masks scores the lowest penalty. The GF(256) tables it shares
 * across calls are filled once in Encoder's init block, before any encoding.
 */
package com.pribenia.flix

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import kotlin.math.max
import kotlin.math.min

/**
 * Holds no mutable state; the two entry points use the same sizing arithmetic and differ only in
 * background and module colours.
 */
object QrCodeHelper {

    /**
     * Margin, in modules, reserved on each side when picking the scale; because the scale is
     * rounded down, the real margin is at least this many modules and also absorbs the leftover
     * pixels.
     */
    private const val QUIET_ZONE = 4

    @JvmStatic
    @JvmOverloads
    fun createBlackWhiteQr(
        text: String,
        imageSize: Int = 512,
    ): Bitmap {
        val payload = text.trim()
        // Surrounding whitespace is dropped first, so an all-whitespace input fails here with
        // IllegalArgumentException instead of encoding an empty payload.
        require(payload.isNotBlank()) { "QR payload vazio" }

        val matrix = Encoder.encode(payload)
        val modulesWide = matrix.size
        // Requests below 128 pixels are raised to 128; larger sizes are used as given, and the
        // bitmap is square.
        val safeImageSize = max(128, imageSize)
        // Scale is floor(size / (modules + 8)); for example, version 1 has 21 modules, so 512 / 29
        // gives 17 pixels per module.
        val pixelsPerModule = max(
            1,
            safeImageSize / (modulesWide + (QUIET_ZONE * 2)),
        )
        val contentSize = modulesWide * pixelsPerModule
        // Centres the code: 21 modules at 17 pixels make 357 pixels of content, leaving (512 -
        // 357) / 2 = 77 on the left and top; an odd remainder puts the spare pixel on the right
        // and bottom.
        val quietZone = (safeImageSize - contentSize) / 2

        val bitmap = Bitmap.createBitmap(safeImageSize, safeImageSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // The white fill supplies the margin and every light module, so only dark modules are
        // drawn below.
        canvas.drawColor(Color.WHITE)

        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = Color.BLACK
        }

        // The matrix is row-major, so y selects the top edge and x the left edge of each square.
        for (y in matrix.indices) {
            for (x in matrix[y].indices) {
                if (!matrix[y][x]) continue
                val left = quietZone + (x * pixelsPerModule)
                val top = quietZone + (y * pixelsPerModule)
                canvas.drawRect(
                    left.toFloat(),
                    top.toFloat(),
                    (left + pixelsPerModule).toFloat(),
                    (top + pixelsPerModule).toFloat(),
                    paint,
                )
            }
        }

        return bitmap
    }

    /**
     * Same layout as createBlackWhiteQr, except that the background is transparent and dark
     * modules are painted white.
     */
    @JvmStatic
    @JvmOverloads
    fun createWhiteTransparentQr(
        text: String,
        imageSize: Int = 512,
    ): Bitmap {
        val payload = text.trim()
        require(payload.isNotBlank()) { "QR payload vazio" }

        val matrix = Encoder.encode(payload)
        val modulesWide = matrix.size
        val safeImageSize = max(128, imageSize)
        val pixelsPerModule = max(
            1,
            safeImageSize / (modulesWide + (QUIET_ZONE * 2)),
        )
        val contentSize = modulesWide * pixelsPerModule
        val quietZone = (safeImageSize - contentSize) / 2

        val bitmap = Bitmap.createBitmap(safeImageSize, safeImageSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Light modules and the margin keep alpha zero.
        canvas.drawColor(Color.TRANSPARENT)

        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = Color.WHITE
        }

        for (y in matrix.indices) {
            for (x in matrix[y].indices) {
                if (!matrix[y][x]) continue
                val left = quietZone + (x * pixelsPerModule)
                val top = quietZone + (y * pixelsPerModule)
                canvas.drawRect(
                    left.toFloat(),
                    top.toFloat(),
                    (left + pixelsPerModule).toFloat(),
                    (top + pixelsPerModule).toFloat(),
                    paint,
                )
            }
        }

        return bitmap
    }

    private object Encoder {
        /**
         * A run of `blocks` error-correction blocks, each carrying dataCodewords data bytes.
         */
        private data class EcBlock(
            val dataCodewords: Int,
            val blocks: Int,
        )

        /**
         * Capacity of one version: totalCodewords counts data plus check bytes, and every block of
         * the version gets ecCodewordsPerBlock check bytes.
         */
        private data class VersionInfo(
            val version: Int,
            val totalCodewords: Int,
            val ecCodewordsPerBlock: Int,
            val groups: List<EcBlock>,
        ) {
            /**
             * Summed across groups; for version 10 that is 68*2 + 69*2 = 274.
             */
            val dataCodewords: Int
                get() = groups.sumOf { it.dataCodewords * it.blocks }
        }

        /**
         * Kept in ascending version order, which chooseVersion relies on to return the smallest
         * version that fits. In each row, totalCodewords equals the data codewords plus blocks
         * times ecCodewordsPerBlock; for version 6 that is 2*68 + 2*18 = 172.
         */
        private val versions = listOf(
            VersionInfo(1, 26, 7, listOf(EcBlock(19, 1))),
            VersionInfo(2, 44, 10, listOf(EcBlock(34, 1))),
            VersionInfo(3, 70, 15, listOf(EcBlock(55, 1))),
            VersionInfo(4, 100, 20, listOf(EcBlock(80, 1))),
            VersionInfo(5, 134, 26, listOf(EcBlock(108, 1))),
            VersionInfo(6, 172, 18, listOf(EcBlock(68, 2))),
            VersionInfo(7, 196, 20, listOf(EcBlock(78, 2))),
            VersionInfo(8, 242, 24, listOf(EcBlock(97, 2))),
            VersionInfo(9, 292, 30, listOf(EcBlock(116, 2))),
            VersionInfo(10, 346, 18, listOf(EcBlock(68, 2), EcBlock(69, 2))),
        )

        /**
         * Alignment centre coordinates indexed by version - 1, with none for version 1; every
         * pairing of two values from a row is a candidate centre.
         */
        private val alignmentTable = arrayOf(
            intArrayOf(),
            intArrayOf(6, 18),
            intArrayOf(6, 22),
            intArrayOf(6, 26),
            intArrayOf(6, 30),
            intArrayOf(6, 34),
            intArrayOf(6, 22, 38),
            intArrayOf(6, 24, 42),
            intArrayOf(6, 26, 46),
            intArrayOf(6, 28, 50),
        )

        /**
         * Sized 512 so that multiply can index gfLog[x] + gfLog[y], at most 254 + 254 = 508,
         * without reducing modulo 255; entries from 255 onward repeat the first cycle.
         */
        private val gfExp = IntArray(512)
        /**
         * gfLog[0] is never assigned and never read, because multiply returns early on zero.
         */
        private val gfLog = IntArray(256)

        // GF(256) exponent/log tables over the primitive polynomial 0x11D
        init {
            var x = 1
            for (i in 0 until 255) {
                gfExp[i] = x
                gfLog[x] = i
                // Doubling in GF(256): when the shift carries into bit 8, the xor with the
                // polynomial brings the value back below 256.
                x = x shl 1
                if ((x and 0x100) != 0) {
                    x = x xor 0x11D
                }
            }
            for (i in 255 until gfExp.size) {
                gfExp[i] = gfExp[i - 255]
            }
        }

        /**
         * The order of steps matters, because the chosen version fixes the capacity used by
         * padding, the block layout and the matrix size.
         */
        fun encode(text: String): Array<BooleanArray> {
            val dataBytes = text.toByteArray(Charsets.UTF_8)
            val versionInfo = chooseVersion(dataBytes.size)
            val dataCodewords = makeDataCodewords(dataBytes, versionInfo)
            val finalCodewords = addErrorCorrectionAndInterleave(dataCodewords, versionInfo)
            return makeMatrix(versionInfo.version, finalCodewords)
        }

        /**
         * Compares the 4-bit mode indicator, the count field and the payload bits with capacity,
         * smallest version first. For example, 10 bytes need 4 + 8 + 80 = 92 bits and fit version
         * 1's 152. Versions up to 9 hold at most 114 bytes, and version 10, with a 16-bit count,
         * holds up to 271; anything longer throws IllegalArgumentException.
         */
        private fun chooseVersion(dataLen: Int): VersionInfo {
            return versions.firstOrNull { version ->
                val countBits = if (version.version <= 9) 8 else 16
                4 + countBits + (dataLen * 8) <= version.dataCodewords * 8
            } ?: throw IllegalArgumentException("Payload muito grande para QR local")
        }

        private fun makeDataCodewords(data: ByteArray, versionInfo: VersionInfo): IntArray {
            val bits = mutableListOf<Int>()
            // Byte mode indicator followed by the character count
            appendBits(bits, 0b0100, 4)
            // This count width must match the one in chooseVersion, or a version judged to fit
            // could overflow.
            appendBits(bits, data.size, if (versionInfo.version <= 9) 8 else 16)
            data.forEach { byteValue ->
                appendBits(bits, byteValue.toInt() and 0xFF, 8)
            }

            val capacityBits = versionInfo.dataCodewords * 8
            // Terminator of up to four zero bits, cut short when fewer remain; chooseVersion
            // guarantees the count is not negative.
            repeat(min(4, capacityBits - bits.size)) {
                bits.add(0)
            }
            // Capacity is a whole number of bytes, so rounding up to a byte boundary never passes
            // it.
            while (bits.size % 8 != 0) {
                bits.add(0)
            }

            val codewords = mutableListOf<Int>()
            var index = 0
            // Packs each run of 8 bits, most significant bit first, into one codeword.
            while (index < bits.size) {
                var value = 0
                for (i in 0 until 8) {
                    value = (value shl 1) or bits[index + i]
                }
                codewords.add(value)
                index += 8
            }

            // Fills the remaining capacity with alternating 0xEC and 0x11. For example, 5 bytes at
            // version 1 take 4 + 8 + 40 + 4 = 56 bits, or 7 codewords, and then get 12 pad bytes
            // to reach 19.
            var pad = true
            while (codewords.size < versionInfo.dataCodewords) {
                codewords.add(if (pad) 0xEC else 0x11)
                pad = !pad
            }

            return codewords.toIntArray()
        }

        /**
         * Appends the low `length` bits of value, most significant first; any higher bits of value
         * are ignored.
         */
        private fun appendBits(out: MutableList<Int>, value: Int, length: Int) {
            for (i in length - 1 downTo 0) {
                out.add((value ushr i) and 1)
            }
        }

        /**
         * Cuts the data into blocks in group order, computes each block's check bytes, then reads
         * column by column: byte i of every data block, then byte i of every check block.
         */
        private fun addErrorCorrectionAndInterleave(
            data: IntArray,
            versionInfo: VersionInfo,
        ): IntArray {
            val dataBlocks = mutableListOf<IntArray>()
            val errorBlocks = mutableListOf<IntArray>()

            var dataOffset = 0
            versionInfo.groups.forEach { group ->
                repeat(group.blocks) {
                    val block = data.copyOfRange(dataOffset, dataOffset + group.dataCodewords)
                    dataOffset += group.dataCodewords
                    dataBlocks.add(block)
                    errorBlocks.add(reedSolomonRemainder(block, versionInfo.ecCodewordsPerBlock))
                }
            }

            val interleaved = mutableListOf<Int>()
            val maxDataLen = dataBlocks.maxOf { it.size }
            // Shorter blocks drop out of the last column: version 10 has blocks of 68, 68, 69 and
            // 69 bytes, so column 68 takes bytes only from the two 69-byte blocks.
            for (i in 0 until maxDataLen) {
                dataBlocks.forEach { block ->
                    if (i < block.size) {
                        interleaved.add(block[i])
                    }
                }
            }
            for (i in 0 until versionInfo.ecCodewordsPerBlock) {
                errorBlocks.forEach { block ->
                    interleaved.add(block[i])
                }
            }

            return interleaved.toIntArray()
        }

        /**
         * Polynomial division as a shift register: each input byte xored with the leading
         * remainder byte gives a factor, the remainder shifts left one place, and the generator
         * scaled by that factor is added. The result is `degree` check bytes, highest first.
         */
        private fun reedSolomonRemainder(data: IntArray, degree: Int): IntArray {
            // Rebuilt for every block, although all blocks of one version use the same degree.
            val generator = reedSolomonGenerator(degree)
            val result = IntArray(degree)
            for (b in data) {
                val factor = (b xor result[0]) and 0xFF
                for (i in 0 until degree - 1) {
                    result[i] = result[i + 1]
                }
                result[degree - 1] = 0
                for (i in 0 until degree) {
                    result[i] = result[i] xor multiply(generator[i], factor)
                }
            }
            return result
        }

        /**
         * Multiplies the polynomial by (x - root) `degree` times, with root running 1, 2, 4 and on
         * through powers of 2; coefficients are stored highest first, without the implied leading
         * 1.
         */
        private fun reedSolomonGenerator(degree: Int): IntArray {
            val result = IntArray(degree)
            result[degree - 1] = 1
            var root = 1
            for (i in 0 until degree) {
                for (j in 0 until degree) {
                    result[j] = multiply(result[j], root)
                    if (j + 1 < degree) {
                        result[j] = result[j] xor result[j + 1]
                    }
                }
                root = multiply(root, 0x02)
            }
            return result
        }

        /**
         * Adds the logarithms and looks up the power; zero has no logarithm and is handled first.
         * For example, 2 * 2 = gfExp[1 + 1] = 4.
         */
        private fun multiply(x: Int, y: Int): Int {
            if (x == 0 || y == 0) return 0
            return gfExp[gfLog[x] + gfLog[y]]
        }

        private fun makeMatrix(version: Int, codewords: IntArray): Array<BooleanArray> {
            // Side length grows by 4 modules per version: 21 for version 1 and 57 for version 10.
            val size = (version * 4) + 17
            val modules = Array(size) { BooleanArray(size) }
            // Marks modules that belong to fixed patterns so that placeData skips them; after
            // drawFunctionPatterns it only receives writes to cells that are already marked.
            val function = Array(size) { BooleanArray(size) }

            // Format areas are reserved here with placeholder bits, which each mask trial then
            // overwrites.
            drawFunctionPatterns(modules, function, version)

            // Try every mask and keep the one with the lowest penalty
            var bestScore = Int.MAX_VALUE
            var bestModules = modules
            for (mask in 0 until 8) {
                // Each trial starts from a row-by-row copy of the base, so masks never see one
                // another's data.
                val trial = Array(size) { y -> modules[y].clone() }
                placeData(trial, function, codewords, mask)
                drawFormatBits(trial, function, mask)
                if (version >= 7) drawVersionBits(trial, function, version)
                val score = penaltyScore(trial)
                // Strict less-than keeps the lower mask number on a tie.
                if (score < bestScore) {
                    bestScore = score
                    bestModules = trial
                }
            }

            return bestModules
        }

        private fun drawFunctionPatterns(
            modules: Array<BooleanArray>,
            function: Array<BooleanArray>,
            version: Int,
        ) {
            val size = modules.size
            // Finder centres sit 3 modules in from the top-left, top-right and bottom-left
            // corners.
            drawFinder(modules, function, 3, 3)
            drawFinder(modules, function, size - 4, 3)
            drawFinder(modules, function, 3, size - 4)

            // Timing lines run along row 6 and column 6 between the finders and are dark at even
            // indices.
            for (i in 8 until size - 8) {
                setFunction(modules, function, 6, i, i % 2 == 0)
                setFunction(modules, function, i, 6, i % 2 == 0)
            }

            val alignmentPositions = alignmentTable.getOrElse(version - 1) { intArrayOf() }
            for (row in alignmentPositions) {
                for (col in alignmentPositions) {
                    // Skips the three candidates that land on finder corners; the one at (size-7,
                    // size-7) is still drawn.
                    val hitsFinder = (row == 6 && col == 6) ||
                        (row == 6 && col == size - 7) ||
                        (row == size - 7 && col == 6)
                    if (!hitsFinder) {
                        drawAlignment(modules, function, col, row)
                    }
                }
            }

            // Mask 0 here only claims the format cells in function; every mask trial rewrites them
            // with its own bits.
            drawFormatBits(modules, function, 0)
            if (version >= 7) {
                drawVersionBits(modules, function, version)
            }
            // A single dark module beside the lower-left finder that stays dark under every mask.
            setFunction(modules, function, 8, size - 8, true)
        }

        private fun drawFinder(
            modules: Array<BooleanArray>,
            function: Array<BooleanArray>,
            cx: Int,
            cy: Int,
        ) {
            // Covers a 9x9 square: rings at Chebyshev distance 0, 1 and 3 are dark, while ring 2
            // and the separator ring 4 are light; cells outside the grid are skipped.
            for (dy in -4..4) {
                for (dx in -4..4) {
                    val x = cx + dx
                    val y = cy + dy
                    if (x !in modules.indices || y !in modules.indices) continue
                    val dist = max(kotlin.math.abs(dx), kotlin.math.abs(dy))
                    setFunction(modules, function, x, y, dist == 3 || dist <= 1)
                }
            }
        }

        private fun drawAlignment(
            modules: Array<BooleanArray>,
            function: Array<BooleanArray>,
            cx: Int,
            cy: Int,
        ) {
            // 5x5 pattern with a dark centre and a dark outer ring around a light ring at distance
            // 1.
            for (dy in -2..2) {
                for (dx in -2..2) {
                    val dist = max(kotlin.math.abs(dx), kotlin.math.abs(dy))
                    setFunction(modules, function, cx + dx, cy + dy, dist != 1)
                }
            }
        }

        /**
         * Writes the 15 format bits twice. The first copy runs up column 8 and along row 8 around
         * the top-left finder, passing over the timing cells at index 6. The second copy puts bits
         * 0 to 7 on row 8 at the right edge and bits 8 to 14 on column 8 at the bottom.
         */
        private fun drawFormatBits(
            modules: Array<BooleanArray>,
            function: Array<BooleanArray>,
            mask: Int,
        ) {
            val size = modules.size
            val bits = formatBits(mask)
            for (i in 0..5) {
                setFunction(modules, function, 8, i, getBit(bits, i))
            }
            setFunction(modules, function, 8, 7, getBit(bits, 6))
            setFunction(modules, function, 8, 8, getBit(bits, 7))
            setFunction(modules, function, 7, 8, getBit(bits, 8))
            for (i in 9..14) {
                setFunction(modules, function, 14 - i, 8, getBit(bits, i))
            }

            for (i in 0..7) {
                setFunction(modules, function, size - 1 - i, 8, getBit(bits, i))
            }
            for (i in 8..14) {
                setFunction(modules, function, 8, size - 15 + i, getBit(bits, i))
            }
            setFunction(modules, function, 8, size - 8, true)
        }

        private fun drawVersionBits(
            modules: Array<BooleanArray>,
            function: Array<BooleanArray>,
            version: Int,
        ) {
            // Twelve shift-and-reduce steps leave the 12-bit remainder; the final 18-bit word
            // holds the version in its top 6 bits.
            var rem = version
            repeat(12) {
                rem = (rem shl 1) xor ((rem ushr 11) * 0x1F25)
            }
            val bits = (version shl 12) or (rem and 0xFFF)
            val size = modules.size
            // Lays the 18 bits out as a block 3 wide and 6 tall next to the top-right finder and,
            // by swapping the coordinates, its transpose above the bottom-left finder.
            for (i in 0 until 18) {
                val bit = getBit(bits, i)
                val a = size - 11 + (i % 3)
                val b = i / 3
                setFunction(modules, function, a, b, bit)
                setFunction(modules, function, b, a, bit)
            }
        }

        // Zig-zag placement in two-column strips from the right, skipping the vertical timing column
        private fun placeData(
            modules: Array<BooleanArray>,
            function: Array<BooleanArray>,
            codewords: IntArray,
            mask: Int,
        ) {
            val size = modules.size
            var bitIndex = 0
            var upward = true
            var x = size - 1
            while (x > 0) {
                // Column 6 holds the vertical timing line; stepping past it shifts every remaining
                // strip one column left.
                if (x == 6) x--
                for (vert in 0 until size) {
                    val y = if (upward) size - 1 - vert else vert
                    for (dx in 0..1) {
                        val xx = x - dx
                        // Function modules are skipped without using up a bit.
                        if (function[y][xx]) continue

                        // Bits are read most significant first; cells left over after the last
                        // codeword get a light bit, which the mask may still turn dark.
                        val codewordBit = if (bitIndex < codewords.size * 8) {
                            val value = codewords[bitIndex / 8]
                            ((value ushr (7 - (bitIndex % 8))) and 1) != 0
                        } else {
                            false
                        }
                        val masked = codewordBit xor maskBit(mask, xx, y)
                        modules[y][xx] = masked
                        bitIndex++
                    }
                }
                upward = !upward
                x -= 2
            }
        }

        /**
         * Returns true where the mask flips a module; any mask number above 6 uses the last rule.
         */
        private fun maskBit(mask: Int, x: Int, y: Int): Boolean {
            return when (mask) {
                0 -> (x + y) % 2 == 0
                1 -> y % 2 == 0
                2 -> x % 3 == 0
                3 -> (x + y) % 3 == 0
                4 -> ((x / 3) + (y / 2)) % 2 == 0
                5 -> ((x * y) % 2) + ((x * y) % 3) == 0
                6 -> ((((x * y) % 2) + ((x * y) % 3)) % 2) == 0
                else -> ((((x + y) % 2) + ((x * y) % 3)) % 2) == 0
            }
        }

        private fun setFunction(
            modules: Array<BooleanArray>,
            function: Array<BooleanArray>,
            x: Int,
            y: Int,
            dark: Boolean,
        ) {
            // Coordinates off the grid are ignored, so callers may draw patterns that overhang the
            // edge.
            if (x !in modules.indices || y !in modules.indices) return
            modules[y][x] = dark
            function[y][x] = true
        }

        /**
         * Sums four scores: long same-colour runs in rows and columns, 2x2 same-colour squares, a
         * finder-like sequence, and imbalance between dark and light.
         */
        private fun penaltyScore(modules: Array<BooleanArray>): Int {
            val size = modules.size
            var penalty = 0

            for (y in 0 until size) {
                var runColor = modules[y][0]
                var runLen = 1
                for (x in 1 until size) {
                    if (modules[y][x] == runColor) {
                        runLen++
                    } else {
                        // A run of 5 costs 3, and each module beyond that adds 1, so a run of 7
                        // costs 5.
                        if (runLen >= 5) penalty += 3 + (runLen - 5)
                        runColor = modules[y][x]
                        runLen = 1
                    }
                }
                // Scores the run that ends at the grid edge, which the loop never closes.
                if (runLen >= 5) penalty += 3 + (runLen - 5)
            }

            for (x in 0 until size) {
                var runColor = modules[0][x]
                var runLen = 1
                for (y in 1 until size) {
                    if (modules[y][x] == runColor) {
                        runLen++
                    } else {
                        if (runLen >= 5) penalty += 3 + (runLen - 5)
                        runColor = modules[y][x]
                        runLen = 1
                    }
                }
                if (runLen >= 5) penalty += 3 + (runLen - 5)
            }

            for (y in 0 until size - 1) {
                for (x in 0 until size - 1) {
                    val color = modules[y][x]
                    // Every 2x2 square counts on its own, so overlapping squares each add 3.
                    if (color == modules[y][x + 1] && color == modules[y + 1][x] && color == modules[y + 1][x + 1]) {
                        penalty += 3
                    }
                }
            }

            // Dark, light, three dark, light, dark, then four light; each match in a row or a
            // column adds 40.
            val pattern1 = booleanArrayOf(true, false, true, true, true, false, true, false, false, false, false)
            for (y in 0 until size) {
                for (x in 0..size - 11) {
                    if (matchesPattern(modules, x, y, true, pattern1)) {
                        penalty += 40
                    }
                }
            }
            for (x in 0 until size) {
                for (y in 0..size - 11) {
                    if (matchesPattern(modules, x, y, false, pattern1)) {
                        penalty += 40
                    }
                }
            }

            val dark = modules.sumOf { row -> row.count { it } }
            val total = size * size
            // Counts whole 5% steps away from half dark. For example, a 21x21 grid with 264 dark
            // modules gives |5280 - 4410| / 441 = 1, which adds 10.
            val percent = (kotlin.math.abs((dark * 20) - (total * 10))) / total
            penalty += percent * 10
            return penalty
        }

        private fun matchesPattern(
            modules: Array<BooleanArray>,
            x: Int,
            y: Int,
            horizontal: Boolean,
            pattern: BooleanArray,
        ): Boolean {
            for (i in pattern.indices) {
                // Callers keep the start within size - 11, so all 11 cells stay inside the grid.
                val moduleValue = if (horizontal) modules[y][x + i] else modules[y + i][x]
                if (moduleValue != pattern[i]) return false
            }
            return true
        }

        // Error correction level L (bits 01) combined with the mask, BCH-encoded and XOR-masked
        private fun formatBits(mask: Int): Int {
            // Level L is encoded as 01 in the two bits above the 3 mask bits, so mask 2 gives
            // 0b01010.
            val data = (1 shl 3) or mask
            var rem = data
            repeat(10) {
                // Ten steps leave the 10-bit remainder of the data shifted up by ten places.
                rem = (rem shl 1) xor ((rem ushr 9) * 0x537)
            }
            return (((data shl 10) or (rem and 0x3FF)) xor 0x5412)
        }

        private fun getBit(value: Int, index: Int): Boolean {
            // Index 0 is the least significant bit.
            return ((value ushr index) and 1) != 0
        }
    }
}
