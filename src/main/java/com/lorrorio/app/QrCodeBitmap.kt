/*
 * Turns a text string into a QR Code module matrix and can paint that matrix into an Android
 * Bitmap. encodeMatrix does the work in a fixed order. It UTF-8 encodes the text and picks the
 * smallest table row (version 1–10) that can hold it. It then builds the byte-mode data codewords,
 * splits them into blocks with Reed-Solomon error correction, and interleaves them. Next it draws
 * the fixed patterns, recording them in a parallel isFunction grid, and zigzags the codewords into
 * the remaining cells. Finally it tries all eight masks and keeps the one with the lowest penalty.
 * renderBitmap only scales the resulting matrix to pixels.
 */
package com.lorrorio.app

import android.graphics.Bitmap
import android.graphics.Color
import java.nio.charset.StandardCharsets
import kotlin.math.abs

/**
 * Sinh bitmap mã QR bằng bộ mã hóa QR tự triển khai trong app.
 */
object QrCodeBitmap {

    /**
     * formatBits holds the two error-correction bits that computeFormatBits shifts into the 5-bit
     * format data word.
     */
    enum class ErrorCorrectionLevel(internal val formatBits: Int) {
        L(0b01),
        // QR Code dùng mã format ECC=M với bit thấp là 00.
        M(0b00)
    }

    /**
     * Single-argument form always uses level L, and renderBitmap goes through this path, so
     * rendered bitmaps are always level L.
     */
    fun encodeMatrix(text: String): Array<BooleanArray> {
        return encodeMatrix(text, ErrorCorrectionLevel.L)
    }

    /**
     * Module dark/light ở dạng boolean[row][col]. true = module tối (ink).
     * Tự chọn version nhỏ nhất đủ chứa dữ liệu và chọn mask cho penalty thấp nhất.
     */
    fun encodeMatrix(text: String, ecLevel: ErrorCorrectionLevel): Array<BooleanArray> {
        // Capacity is measured in UTF-8 bytes, not characters, so non-ASCII text fills a version
        // faster.
        val utf8 = text.toByteArray(StandardCharsets.UTF_8)
        val specs = when (ecLevel) {
            ErrorCorrectionLevel.L -> SPECS_L
            ErrorCorrectionLevel.M -> SPECS_M
        }
        // Tables are ordered by version, so the first row whose capacity fits is the smallest
        // usable version. Empty text has 0 bytes and selects version 1. Text longer than the last
        // row throws IllegalArgumentException.
        val spec = specs.firstOrNull { utf8.size <= it.maxByteCapacity }
            ?: throw IllegalArgumentException(
                "Nội dung QR quá dài (${utf8.size} byte UTF-8; " +
                    "tối đa ${specs.last().maxByteCapacity} byte cho Version 10 mức ${ecLevel.name})"
            )
        val data = buildDataCodewords(utf8, spec)
        val codewords = interleaveWithEc(data, spec)
        val size = spec.size

        // baseModules holds the unmasked symbol. isFunction marks cells owned by fixed patterns so
        // that codeword placement and masking skip them.
        val baseModules = Array(size) { BooleanArray(size) }
        val isFunction = Array(size) { BooleanArray(size) }

        // Function patterns must be drawn first, because placeCodewords fills only the cells that
        // isFunction leaves free.
        drawFunctionPatterns(baseModules, isFunction, spec.version)
        placeCodewords(baseModules, isFunction, codewords)

        // Mỗi mask sẽ lặp trên bản sao riêng.
        var bestMask = 0
        // Starting at Int.MAX_VALUE means the first mask with any finite score becomes the current
        // best.
        var bestPenalty = Int.MAX_VALUE
        var bestModules: Array<BooleanArray>? = null
        for (mask in 0 until 8) {
            // Each mask works on a fresh deep copy, because applyMask inverts cells in place and
            // masks must not stack.
            val m = copyMatrix(baseModules)
            applyMask(m, isFunction, mask)
            // Format bits encode the mask number, so they are written before scoring so that their
            // modules count toward the penalty.
            drawFormatBits(m, ecLevel, mask)
            val p = computePenaltyScore(m)
            // Strict less-than keeps the lowest-numbered mask when two masks tie.
            if (p < bestPenalty) {
                bestPenalty = p
                bestMask = mask
                bestModules = m
            }
        }

        // The fallback runs only if no mask scored below Int.MAX_VALUE. In that case it rebuilds
        // the symbol with mask 0.
        return bestModules ?: copyMatrix(baseModules).also {
            applyMask(it, isFunction, bestMask)
            drawFormatBits(it, ecLevel, bestMask)
        }
    }

    /**
     * Draws dark modules over a light background with a quiet-zone margin, using a whole-number
     * pixel scale per module.
     */
    fun renderBitmap(
        text: String,
        pixelSize: Int = 560,
        quietZoneModules: Int = 4,
        darkColor: Int = Color.BLACK,
        lightColor: Int = Color.WHITE,
    ): Bitmap {
        val matrix = encodeMatrix(text)
        val moduleCount = matrix.size
        // Negative quiet-zone values are clamped to zero.
        val quiet = quietZoneModules.coerceAtLeast(0)
        val totalModules = moduleCount + 2 * quiet
        // The canvas is at least one pixel per module, so a tiny pixelSize is enlarged rather than
        // dropping modules.
        val size = pixelSize.coerceAtLeast(totalModules)
        // Example: version 1 (21 modules) plus 4+4 quiet modules gives 29. With pixelSize 560,
        // scale is 560/29 = 19, actualPx is 551, and offset is (560-551)/2 = 4, centring the
        // leftover pixels.
        val scale = (size / totalModules).coerceAtLeast(1)
        val actualPx = scale * totalModules
        val offset = (size - actualPx) / 2

        // Prefilled with lightColor so that only dark modules need writing. The quiet zone and
        // centring margin stay light.
        val pixels = IntArray(size * size) { lightColor }
        for (y in 0 until moduleCount) {
            val row = matrix[y]
            val py = offset + (y + quiet) * scale
            for (x in 0 until moduleCount) {
                if (!row[x]) continue
                val px = offset + (x + quiet) * scale
                for (sy in 0 until scale) {
                    // base is the index of the first pixel of this module's row in the row-major
                    // pixel array, whose stride is size.
                    val base = (py + sy) * size + px
                    for (sx in 0 until scale) {
                        pixels[base + sx] = darkColor
                    }
                }
            }
        }
        // setPixels copies the whole pixel array with stride equal to the width.
        return Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply {
            setPixels(pixels, 0, size, 0, 0, size, size)
        }
    }

    // =========================================================================
    // Bảng QR Version 1-10
    // =========================================================================

    private data class VersionSpec(
        val version: Int,
        val totalCodewords: Int,
        val dataCodewords: Int,
        val ecPerBlock: Int,
        val group1Blocks: Int,
        val group1DataCodewords: Int,
        val group2Blocks: Int,
        val group2DataCodewords: Int,
    ) {
        /**
         * Side length grows by 4 modules per version: version 1 is 21 and version 10 is 57.
         */
        val size: Int get() = (version - 1) * 4 + 21
        /**
         * Byte mode uses an 8-bit length field up to version 9 and a 16-bit field from version 10.
         */
        val charCountBits: Int get() = if (version <= 9) 8 else 16
        /**
         * Usable payload bytes after the 4-bit mode indicator and the length field. Version 1-L
         * gives (19*8-4-8)/8 = 17, and version 10-L gives (274*8-4-16)/8 = 271.
         */
        val maxByteCapacity: Int get() = (dataCodewords * 8 - 4 - charCountBits) / 8
    }

    // Bảng theo ISO/IEC 18004.
    private val SPECS_L: List<VersionSpec> = listOf(
        // v,  total, data, ecPerBlk, g1n, g1len, g2n, g2len
        VersionSpec(1,  26,   19,   7,   1, 19,   0, 0),
        VersionSpec(2,  44,   34,  10,   1, 34,   0, 0),
        VersionSpec(3,  70,   55,  15,   1, 55,   0, 0),
        VersionSpec(4, 100,   80,  20,   1, 80,   0, 0),
        VersionSpec(5, 134,  108,  26,   1, 108,  0, 0),
        VersionSpec(6, 172,  136,  18,   2, 68,   0, 0),
        VersionSpec(7, 196,  156,  20,   2, 78,   0, 0),
        VersionSpec(8, 242,  194,  24,   2, 97,   0, 0),
        VersionSpec(9, 292,  232,  30,   2, 116,  0, 0),
        VersionSpec(10, 346, 274,  18,   2, 68,   2, 69),
    )

    /**
     * Same layout as SPECS_L. For each row, totalCodewords should equal the data codewords plus
     * ecPerBlock times the block count, because interleaveWithEc fills exactly totalCodewords
     * bytes.
     */
    private val SPECS_M: List<VersionSpec> = listOf(
        VersionSpec(1,  26,   16,  10,   1, 16,   0, 0),
        VersionSpec(2,  44,   28,  16,   1, 28,   0, 0),
        VersionSpec(3,  70,   44,  26,   1, 44,   0, 0),
        VersionSpec(4, 100,   64,  18,   2, 32,   0, 0),
        VersionSpec(5, 134,   86,  24,   2, 43,   0, 0),
        VersionSpec(6, 172,  108,  16,   4, 27,   0, 0),
        VersionSpec(7, 196,  124,  18,   4, 31,   0, 0),
        VersionSpec(8, 242,  154,  22,   2, 38,   2, 39),
        VersionSpec(9, 292,  182,  22,   3, 36,   2, 37),
        VersionSpec(10, 346, 216,  26,   4, 43,   1, 44),
    )

    // Tọa độ tâm alignment pattern theo version.
    private val ALIGNMENT_CENTERS: Array<IntArray> = arrayOf(
        intArrayOf(),                       // v1: none
        intArrayOf(6, 18),                  // v2
        intArrayOf(6, 22),                  // v3
        intArrayOf(6, 26),                  // v4
        intArrayOf(6, 30),                  // v5
        intArrayOf(6, 34),                  // v6
        intArrayOf(6, 22, 38),              // v7
        intArrayOf(6, 24, 42),              // v8
        intArrayOf(6, 26, 46),              // v9
        intArrayOf(6, 28, 50),              // v10
    )

    // =========================================================================
    // GF(256) cho Reed-Solomon
    // =========================================================================

    private const val GF_POLY = 0x11D // x^8 + x^4 + x^3 + x^2 + 1

    /**
     * 512 entries let gfMul index log(a)+log(b), at most 508, without reducing modulo 255.
     */
    private val GF_EXP: IntArray = IntArray(512)
    /**
     * GF_LOG[0] stays 0 and has no meaning. gfMul never reads it because it returns early on zero
     * operands.
     */
    private val GF_LOG: IntArray = IntArray(256)

    /**
     * Builds the powers of α=2: each step doubles x and reduces by GF_POLY when bit 8 is set, so x
     * always stays within 1..255.
     */
    init {
        var x = 1
        for (i in 0 until 255) {
            GF_EXP[i] = x
            GF_LOG[x] = i
            x = x shl 1
            if ((x and 0x100) != 0) x = x xor GF_POLY
        }
        // The second half repeats the first, since α^255 equals 1.
        for (i in 255 until 512) {
            GF_EXP[i] = GF_EXP[i - 255]
        }
    }

    /**
     * Multiplies by adding logarithms and looking up the exponent. A zero operand must be handled
     * first because zero has no logarithm.
     */
    private fun gfMul(a: Int, b: Int): Int {
        if (a == 0 || b == 0) return 0
        return GF_EXP[GF_LOG[a] + GF_LOG[b]]
    }

    /** Đa thức generator degree-n Reed-Solomon; hệ số xếp từ bậc cao xuống bậc thấp và có coef bậc cao nhất = 1. */
    private fun rsGeneratorPoly(degree: Int): IntArray {
        // Starts from the constant 1 and multiplies by (x + α^i) for i = 0..degree-1, so the
        // result has degree+1 coefficients.
        var poly = intArrayOf(1)
        for (i in 0 until degree) {
            // multiply by (x + α^i)
            val next = IntArray(poly.size + 1)
            val root = GF_EXP[i]
            for (j in poly.indices) {
                // next[j] takes poly[j]*x and next[j+1] takes poly[j]*root, with addition done as
                // XOR in GF(256).
                next[j] = next[j] xor poly[j]
                next[j + 1] = next[j + 1] xor gfMul(poly[j], root)
            }
            poly = next
        }
        return poly
    }

    /** Tính phần dư Reed-Solomon của một block dữ liệu. */
    private fun rsComputeRemainder(data: ByteArray, ecLen: Int): ByteArray {
        // The generator is rebuilt on every call. rem acts as an ecLen-byte shift register holding
        // the running remainder.
        val gen = rsGeneratorPoly(ecLen)
        val rem = IntArray(ecLen)
        for (b in data) {
            // factor is the leading coefficient after feeding the next data byte. Polynomial long
            // division subtracts factor times the generator.
            val factor = (b.toInt() and 0xFF) xor rem[0]
            // shift register left
            System.arraycopy(rem, 1, rem, 0, ecLen - 1)
            rem[ecLen - 1] = 0
            if (factor != 0) {
                for (j in 0 until ecLen) {
                    // gen[0] is always 1 and its product only cancels the byte just shifted out,
                    // so the loop uses coefficients 1..ecLen.
                    rem[j] = rem[j] xor gfMul(gen[j + 1], factor)
                }
            }
        }
        // The result is the remainder of data·x^ecLen divided by the generator, which becomes the
        // EC codewords appended to the block.
        return ByteArray(ecLen) { rem[it].toByte() }
    }

    // =========================================================================
    // Mã hóa dữ liệu (mode byte)
    // =========================================================================

    /** Tạo data codewords (chưa có EC); padding đến đúng dataCodewords bằng hai mẫu lặp 0xEC/0x11. */
    private fun buildDataCodewords(utf8: ByteArray, spec: VersionSpec): ByteArray {
        // The bit buffer is exactly the data capacity. The maxByteCapacity check in encodeMatrix
        // keeps appendBits from running past it.
        val totalBits = spec.dataCodewords * 8
        val bits = BooleanArray(totalBits)
        var p = 0
        // Writes value most-significant bit first, taking the low `length` bits.
        fun appendBits(value: Int, length: Int) {
            for (i in length - 1 downTo 0) {
                bits[p++] = (((value ushr i) and 1) != 0)
            }
        }
        // mode byte = 0100
        appendBits(0b0100, 4)
        // char count
        appendBits(utf8.size, spec.charCountBits)
        // payload
        for (b in utf8) appendBits(b.toInt() and 0xFF, 8)
        // terminator (tối đa 4 bit 0)
        val terminatorLen = minOf(4, totalBits - p)
        // Terminator bits need no writing because the BooleanArray already holds false. The
        // terminator shrinks when fewer than 4 bits remain.
        p += terminatorLen
        // Căn byte: thêm bit 0 cho đến khi chiều dài chia hết cho 8.
        val rem = p % 8
        // Because totalBits is a multiple of 8 and p ≤ totalBits, rounding up to a byte boundary
        // never exceeds the buffer.
        if (rem != 0) p += (8 - rem)
        // đệm byte
        val out = ByteArray(spec.dataCodewords)
        var byteIdx = 0
        var bitIdx = 0
        // Packs only the filled bits into bytes, MSB first. Example: version 1-L with 5 bytes uses
        // 4+8+40 = 52 bits, plus 4 terminator bits = 56, which is 7 bytes, leaving 12 pad bytes.
        while (bitIdx + 8 <= p) {
            var v = 0
            for (k in 0 until 8) v = (v shl 1) or (if (bits[bitIdx + k]) 1 else 0)
            out[byteIdx++] = v.toByte()
            bitIdx += 8
        }
        // Pad bytes alternate starting with 0xEC, so 12 pads give EC 11 EC 11 … ending in 11.
        var padToggle = true
        while (byteIdx < out.size) {
            out[byteIdx++] = (if (padToggle) 0xEC else 0x11).toByte()
            padToggle = !padToggle
        }
        return out
    }

    // =========================================================================
    // Block interleaving
    // =========================================================================

    private fun interleaveWithEc(dataCodewords: ByteArray, spec: VersionSpec): ByteArray {
        // Blocks are cut from the data codewords in order, first all group 1 blocks and then all
        // group 2 blocks. Each gets its own remainder of ecPerBlock bytes.
        val totalBlocks = spec.group1Blocks + spec.group2Blocks
        val dataBlocks = ArrayList<ByteArray>(totalBlocks)
        val ecBlocks = ArrayList<ByteArray>(totalBlocks)
        var offset = 0
        // Mỗi block được encode RS riêng với ecPerBlock symbol.
        repeat(spec.group1Blocks) {
            val slice = dataCodewords.copyOfRange(offset, offset + spec.group1DataCodewords)
            offset += spec.group1DataCodewords
            dataBlocks.add(slice)
            ecBlocks.add(rsComputeRemainder(slice, spec.ecPerBlock))
        }
        repeat(spec.group2Blocks) {
            val slice = dataCodewords.copyOfRange(offset, offset + spec.group2DataCodewords)
            offset += spec.group2DataCodewords
            dataBlocks.add(slice)
            ecBlocks.add(rsComputeRemainder(slice, spec.ecPerBlock))
        }
        // Interleave data round-robin.
        val result = ByteArray(spec.totalCodewords)
        var outPos = 0
        // Group 2 blocks can be one byte longer. Example: 10-L has two 68-byte and two 69-byte
        // blocks, so index 68 is taken only from the two longer blocks.
        val maxDataLen = maxOf(spec.group1DataCodewords, spec.group2DataCodewords)
        for (i in 0 until maxDataLen) {
            for (block in dataBlocks) {
                if (i < block.size) result[outPos++] = block[i]
            }
        }
        // Interleave EC round-robin.
        for (i in 0 until spec.ecPerBlock) {
            for (block in ecBlocks) result[outPos++] = block[i]
        }
        return result
    }

    // =========================================================================
    // Function patterns: timing, finder, alignment, format-info reserve
    // =========================================================================

    private fun setFunctionModule(
        modules: Array<BooleanArray>,
        isFunction: Array<BooleanArray>,
        r: Int, c: Int,
        isDark: Boolean,
    ) {
        // Every fixed-pattern write also marks the cell as a function module, so later steps never
        // overwrite it.
        modules[r][c] = isDark
        isFunction[r][c] = true
    }

    /**
     * Drawing order matters. Timing lines span the full row and column 6 and are then partly
     * overwritten by the finders. Format cells are reserved before codeword placement.
     */
    private fun drawFunctionPatterns(
        modules: Array<BooleanArray>,
        isFunction: Array<BooleanArray>,
        version: Int,
    ) {
        val size = modules.size
        // Timing patterns on row 6 and column 6 between finder patterns.
        for (i in 0 until size) {
            setFunctionModule(modules, isFunction, 6, i, i % 2 == 0)
            setFunctionModule(modules, isFunction, i, 6, i % 2 == 0)
        }
        // Finder patterns at three corners (with separators).
        drawFinderPattern(modules, isFunction, 3, 3)
        drawFinderPattern(modules, isFunction, 3, size - 4)
        drawFinderPattern(modules, isFunction, size - 4, 3)
        // Alignment patterns (skip those overlapping finders).
        val centers = ALIGNMENT_CENTERS[version - 1]
        for (r in centers) {
            for (c in centers) {
                // Skips the three centre combinations that fall inside the finder corners.
                // Example: version 7 (size 45, centres 6/22/38) skips (6,6), (6,38) and (38,6) and
                // draws the other six.
                if ((r <= 8 && c <= 8) ||
                    (r <= 8 && c >= size - 9) ||
                    (r >= size - 9 && c <= 8)
                ) continue
                drawAlignmentPattern(modules, isFunction, r, c)
            }
        }
        // Format-info reservation (sẽ ghi lại sau mask selection).
        reserveFormatAreas(modules, isFunction)
        // Version info cho version >= 7.
        if (version >= 7) drawVersionBits(modules, isFunction, version)
    }

    /**
     * Draws a 9x9 square around the centre. Distances 0, 1 and 3 are dark and distances 2 and 4
     * are light, so the outer ring forms the separator. Cells outside the symbol are clipped,
     * which leaves the separator only on the inner sides.
     */
    private fun drawFinderPattern(
        modules: Array<BooleanArray>,
        isFunction: Array<BooleanArray>,
        centerR: Int, centerC: Int,
    ) {
        val size = modules.size
        for (dr in -4..4) {
            for (dc in -4..4) {
                val r = centerR + dr
                val c = centerC + dc
                if (r !in 0 until size || c !in 0 until size) continue
                val dist = maxOf(abs(dr), abs(dc))
                val dark = (dist != 2 && dist != 4)
                setFunctionModule(modules, isFunction, r, c, dark)
            }
        }
    }

    /**
     * 5x5 pattern: dark centre, light ring at distance 1, dark outer ring. No bounds check is
     * made, so centres must lie at least 2 modules from an edge.
     */
    private fun drawAlignmentPattern(
        modules: Array<BooleanArray>,
        isFunction: Array<BooleanArray>,
        centerR: Int, centerC: Int,
    ) {
        for (dr in -2..2) {
            for (dc in -2..2) {
                val dist = maxOf(abs(dr), abs(dc))
                setFunctionModule(modules, isFunction, centerR + dr, centerC + dc, dist != 1)
            }
        }
    }

    /**
     * Marks the format cells as function modules so that placement and masking skip them. Their
     * real values are written per mask by drawFormatBits.
     */
    private fun reserveFormatAreas(
        modules: Array<BooleanArray>,
        isFunction: Array<BooleanArray>,
    ) {
        val size = modules.size
        // Duplicate format bit positions around the top-left finder and split halves.
        for (i in 0..8) {
            // Column and row 6 carry the timing pattern, so they are skipped here.
            if (i == 6) continue
            setFunctionModule(modules, isFunction, 8, i, false)
            setFunctionModule(modules, isFunction, i, 8, false)
        }
        for (i in 0..7) {
            setFunctionModule(modules, isFunction, 8, size - 1 - i, false)
        }
        for (i in 0..6) {
            setFunctionModule(modules, isFunction, size - 1 - i, 8, false)
        }
        // Always-dark module at (size - 8, 8).
        setFunctionModule(modules, isFunction, size - 8, 8, true)
    }

    /**
     * BCH generator for the 10-bit format check value.
     */
    private const val FORMAT_BCH_POLY: Int = 0b10100110111 // 0x537
    /**
     * XOR pattern applied to the whole 15-bit format word.
     */
    private const val FORMAT_MASK: Int = 0b101010000010010  // 0x5412

    /** Tính 15-bit format bits cho level chọn trước đó. */
    internal fun computeFormatBits(ecLevel: ErrorCorrectionLevel, mask: Int): Int {
        // The 5-bit data word is the EC bits followed by the 3-bit mask. Example: L (01) with mask
        // 5 gives 0b01101 = 13.
        val data = ((ecLevel.formatBits and 0x3) shl 3) or (mask and 0x7)
        var rem = data
        for (i in 0 until 10) {
            // Each of the 10 steps shifts left and subtracts the generator whenever bit 9 is set,
            // performing polynomial division that produces the 10-bit remainder.
            rem = (rem shl 1) xor ((rem ushr 9) * FORMAT_BCH_POLY)
        }
        return ((data shl 10) or rem) xor FORMAT_MASK
    }

    /**
     * Writes the 15-bit format word twice. It does not touch isFunction, because
     * reserveFormatAreas already claimed these cells.
     */
    private fun drawFormatBits(
        modules: Array<BooleanArray>,
        ecLevel: ErrorCorrectionLevel,
        mask: Int,
    ) {
        val size = modules.size
        val bits = computeFormatBits(ecLevel, mask)
        // First copy: top-left.
        for (i in 0..5) modules[8][i] = ((bits ushr (14 - i)) and 1) != 0
        modules[8][7] = ((bits ushr 8) and 1) != 0
        modules[8][8] = ((bits ushr 7) and 1) != 0
        modules[7][8] = ((bits ushr 6) and 1) != 0
        for (i in 0..5) modules[5 - i][8] = ((bits ushr (5 - i)) and 1) != 0
        // Second copy: top-right + bottom-left.
        for (i in 0..6) {
            // Second copy: bits 14..8 run up column 8 from the bottom row, and bits 7..0 run
            // rightward along row 8 from column size-8.
            modules[size - 1 - i][8] = ((bits ushr (14 - i)) and 1) != 0
        }
        modules[size - 8][8] = true // always dark
        for (i in 0..7) {
            modules[8][size - 8 + i] = ((bits ushr (7 - i)) and 1) != 0
        }
    }

    /** Tính 18-bit version bits cho version >= 7. */
    internal fun computeVersionBits(version: Int): Int {
        // Appends a 12-bit BCH remainder to the 6-bit version number using the same
        // shift-and-subtract loop as the format bits. The result is not XOR-masked.
        var rem = version
        for (i in 0 until 12) {
            rem = (rem shl 1) xor ((rem ushr 11) * VERSION_BCH_POLY)
        }
        return (version shl 12) or rem
    }

    /**
     * Runs only for version ≥ 7 and writes two mirrored copies of the 18 version bits as function
     * modules.
     */
    private fun drawVersionBits(
        modules: Array<BooleanArray>,
        isFunction: Array<BooleanArray>,
        version: Int,
    ) {
        val size = modules.size
        val bits = computeVersionBits(version)
        for (i in 0 until 18) {
            val bit = ((bits ushr i) and 1) != 0
            // Bit i lands at row size-11+i%3, column i/3, forming a 3x6 block near the
            // bottom-left. The swapped coordinates give the 6x3 block near the top-right. Example:
            // size 45 uses rows 34..36 and columns 0..5.
            val a = size - 11 + (i % 3)
            val b = i / 3
            setFunctionModule(modules, isFunction, a, b, bit)
            setFunctionModule(modules, isFunction, b, a, bit)
        }
    }

    /**
     * BCH generator for the 12-bit version check value.
     */
    private const val VERSION_BCH_POLY: Int = 0b1111100100101 // 0x1F25

    // =========================================================================
    // Codeword placement (zigzag từ góc dưới-phải)
    // =========================================================================

    private fun placeCodewords(
        modules: Array<BooleanArray>,
        isFunction: Array<BooleanArray>,
        codewords: ByteArray,
    ) {
        // Walks two-column strips from the right edge, alternating upward and downward. Within
        // each row it fills the right column before the left one.
        val size = modules.size
        val totalBits = codewords.size * 8
        var bitIdx = 0
        var upward = true
        var colPair = size - 1
        while (colPair >= 1) {
            // Column 6 holds the vertical timing pattern, so the strip shifts left by one.
            // Example: size 21 visits strip starts 20, 18, …, 8, then 5, 3, 1.
            if (colPair == 6) colPair-- // Bỏ qua cột timing dọc.
            for (vert in 0 until size) {
                val row = if (upward) size - 1 - vert else vert
                for (dx in 0..1) {
                    val c = colPair - dx
                    if (isFunction[row][c]) continue
                    // Free cells left after all codeword bits are placed are set light.
                    val bit = if (bitIdx < totalBits) {
                        val byte = (codewords[bitIdx ushr 3].toInt()) and 0xFF
                        (((byte ushr (7 - (bitIdx and 7))) and 1) != 0)
                    } else false
                    modules[row][c] = bit
                    bitIdx++
                }
            }
            upward = !upward
            colPair -= 2
        }
    }

    // =========================================================================
    // Mask patterns
    // =========================================================================

    private fun shouldInvert(mask: Int, r: Int, c: Int): Boolean = when (mask) {
        // Conditions use r as the row and c as the column. Any mask number outside 0..7 inverts
        // nothing.
        0 -> (r + c) % 2 == 0
        1 -> r % 2 == 0
        2 -> c % 3 == 0
        3 -> (r + c) % 3 == 0
        4 -> (r / 2 + c / 3) % 2 == 0
        5 -> ((r * c) % 2 + (r * c) % 3) == 0
        6 -> (((r * c) % 2 + (r * c) % 3) % 2) == 0
        7 -> (((r + c) % 2 + (r * c) % 3) % 2) == 0
        else -> false
    }

    /**
     * Inverts data cells in place wherever the mask condition holds. Function modules are never
     * changed.
     */
    private fun applyMask(
        modules: Array<BooleanArray>,
        isFunction: Array<BooleanArray>,
        mask: Int,
    ) {
        val size = modules.size
        for (r in 0 until size) {
            for (c in 0 until size) {
                if (isFunction[r][c]) continue
                if (shouldInvert(mask, r, c)) modules[r][c] = !modules[r][c]
            }
        }
    }

    /**
     * Deep copy: each row array is duplicated, so changes to the copy never reach src.
     */
    private fun copyMatrix(src: Array<BooleanArray>): Array<BooleanArray> =
        Array(src.size) { src[it].copyOf() }

    // =========================================================================
    // Penalty computation
    // =========================================================================

    private fun computePenaltyScore(modules: Array<BooleanArray>): Int {
        // Sums four penalty rules. A lower score is better, and encodeMatrix keeps the mask with
        // the minimum.
        val size = modules.size
        var penalty = 0

        // Rule 1: horizontal runs >= 5 of same color.
        for (r in 0 until size) {
            var runColor = modules[r][0]
            var runLen = 1
            for (c in 1 until size) {
                if (modules[r][c] == runColor) {
                    runLen++
                } else {
                    // A same-colour run of length n ≥ 5 costs 3 + (n-5). A run of 7 costs 5. A run
                    // is scored when the colour changes and again at the end of the row.
                    if (runLen >= 5) penalty += 3 + (runLen - 5)
                    runColor = modules[r][c]
                    runLen = 1
                }
            }
            if (runLen >= 5) penalty += 3 + (runLen - 5)
        }
        // Vertical runs.
        for (c in 0 until size) {
            var runColor = modules[0][c]
            var runLen = 1
            for (r in 1 until size) {
                if (modules[r][c] == runColor) {
                    runLen++
                } else {
                    if (runLen >= 5) penalty += 3 + (runLen - 5)
                    runColor = modules[r][c]
                    runLen = 1
                }
            }
            if (runLen >= 5) penalty += 3 + (runLen - 5)
        }

        // Rule 2: 2x2 block of same color cho mỗi block.
        for (r in 0 until size - 1) {
            for (c in 0 until size - 1) {
                val a = modules[r][c]
                // Overlapping 2x2 windows are counted separately, so a solid 3x3 area adds 4 × 3 =
                // 12.
                if (modules[r][c + 1] == a &&
                    modules[r + 1][c] == a &&
                    modules[r + 1][c + 1] == a
                ) {
                    penalty += 3
                }
            }
        }

        // Rule 3: patterns giống finder xuất hiện ở mọi vị trí trên row/col.
        // Pattern: 1011101 0000 | 0000 1011101
        for (r in 0 until size) {
            // Windows are 11 modules long, so the last start is size-11 and start+10 stays inside
            // the row.
            for (c in 0..size - 11) {
                if (matchesFinderLikeHorizontal(modules[r], c)) penalty += 40
            }
        }
        for (c in 0 until size) {
            for (r in 0..size - 11) {
                if (matchesFinderLikeVertical(modules, r, c)) penalty += 40
            }
        }

        // Rule 4: tỷ lệ module tối gần 50%.
        var dark = 0
        for (r in 0 until size) for (c in 0 until size) if (modules[r][c]) dark++
        val total = size * size
        // Integer division truncates at both steps. Example: 441 modules with 260 dark gives pct
        // 58, then |58-50|/5 = 1, which adds 10.
        val pct = dark * 100 / total
        val k = abs(pct - 50) / 5
        penalty += k * 10

        return penalty
    }

    /**
     * Checks two fixed 11-module sequences starting at start, the first being
     * dark-light-dark-dark-dark-light-dark followed by four light modules. It returns true if
     * either matches.
     */
    private fun matchesFinderLikeHorizontal(row: BooleanArray, start: Int): Boolean {
        val p1 = row[start] && !row[start + 1] && row[start + 2] &&
            row[start + 3] && row[start + 4] && !row[start + 5] &&
            row[start + 6] && !row[start + 7] && !row[start + 8] &&
            !row[start + 9] && !row[start + 10]
        if (p1) return true
        return !row[start] && !row[start + 1] && !row[start + 2] &&
            !row[start + 3] && row[start + 4] && !row[start + 5] &&
            row[start + 6] && row[start + 7] && row[start + 8] &&
            !row[start + 9] && row[start + 10]
    }

    /**
     * Applies the same two 11-module sequence tests as the horizontal check, reading down column c
     * from startR.
     */
    private fun matchesFinderLikeVertical(
        modules: Array<BooleanArray>,
        startR: Int, c: Int,
    ): Boolean {
        val p1 = modules[startR][c] && !modules[startR + 1][c] &&
            modules[startR + 2][c] && modules[startR + 3][c] &&
            modules[startR + 4][c] && !modules[startR + 5][c] &&
            modules[startR + 6][c] && !modules[startR + 7][c] &&
            !modules[startR + 8][c] && !modules[startR + 9][c] &&
            !modules[startR + 10][c]
        if (p1) return true
        return !modules[startR][c] && !modules[startR + 1][c] &&
            !modules[startR + 2][c] && !modules[startR + 3][c] &&
            modules[startR + 4][c] && !modules[startR + 5][c] &&
            modules[startR + 6][c] && modules[startR + 7][c] &&
            modules[startR + 8][c] && !modules[startR + 9][c] &&
            modules[startR + 10][c]
    }
}
