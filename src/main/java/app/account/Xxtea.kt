/*
 * Decrypts XXTEA data: bytes are packed little-endian into 32-bit words, the key is cut or
 * zero-padded to 16 bytes and packed into four words, the rounds are undone in decodeWords, and
 * the last word is read as the plaintext byte length when unpacking. decryptToString adds Base64
 * decoding before and UTF-8 decoding after.
 */
package app.account

import java.io.UnsupportedEncodingException

object Xxtea {
    const val DELTA: Int = -0x61c88647 // Magic value for TEA/XXTEA

    fun decrypt(encoded: ByteArray, key: ByteArray): ByteArray? {
        // Empty input is returned as is, not null.
        if (encoded.size == 0) {
            return encoded
        }
        val encodedInts = toInts(encoded, false)
        val decodedInts = decodeWords(encodedInts, toInts(padKey(key), false))
        // Passing true makes toBytes treat the final word as the plaintext length and return null
        // when it does not fit.
        return toBytes(decodedInts, true)
    }

    /**
     * Returns null on a failed length check; malformed Base64 makes Base64.decode throw
     * IllegalArgumentException, which is not caught here.
     */
    fun decryptToString(encrypted: String, key: ByteArray): String? {
        try {
            val decoded = decrypt(android.util.Base64.decode(encrypted, android.util.Base64.DEFAULT), key)
            return if (decoded != null) String(decoded, charset("UTF-8")) else null
        } catch (e: UnsupportedEncodingException) {
            return null
        }
    }

    fun decodeWords(words: IntArray, key: IntArray): IntArray {
        // n is the last index, and fewer than two words are returned unchanged.
        val n = words.size - 1
        if (n < 1) {
            return words
        }
        // Round count falls as blocks grow: 2 words gives 52/2+6 = 32 rounds, 14 words gives
        // 52/14+6 = 9.
        val rounds = 52 / (n + 1) + 6
        var y = words[0]
        // sum starts at rounds times DELTA, wrapping in Int, and steps back by DELTA each round,
        // reaching zero after exactly that many rounds.
        var sum = rounds * DELTA
        while (sum != 0) {
            val e = (sum ushr 2) and 3
            var p: Int = n
            // Words are undone from last to first, each using its already restored right neighbour
            // y and the not yet restored left neighbour z.
            while (p > 0) {
                val z = words[p - 1]
                words[p] -= mix(sum, y, z, p, e, key)
                y = words[p]
                p--
            }
            val z = words[n]
            // p is 0 here, and z wraps round to the last word.
            words[0] -= mix(sum, y, z, p, e, key)
            y = words[0]
            sum -= DELTA
        }
        return words
    }

    fun padKey(keyBytes: ByteArray): ByteArray {
        // Exactly 16 bytes returns the same array rather than a copy.
        if (keyBytes.size == 16) {
            return keyBytes
        }

        val newKeyBytes = ByteArray(16)
        if (keyBytes.size < 16) {
            System.arraycopy(keyBytes, 0, newKeyBytes, 0, keyBytes.size)
        } else {
            System.arraycopy(keyBytes, 0, newKeyBytes, 0, 16)
        }
        return newKeyBytes
    }

    fun toBytes(v: IntArray, includeLength: Boolean): ByteArray? {
        var length = v.size shl 2
        if (includeLength) {
            val m = v[v.size - 1]
            length = length - 4
            // The stored length must lie at most 3 below the remaining size: with 3 words, length
            // is 12-4 = 8, so m may be 5 to 8.
            if (m < length - 3 || m > length) {
                return null
            }
            length = m
        }
        val bytes = ByteArray(length)

        var i = 0
        while (i < length) {
            // Byte i is byte (i and 3) of word i/4, counting from the low end.
            bytes[i] = (v[i.ushr(2)] ushr ((i and 3) shl 3)).toByte()
            i = i + 1
        }
        return bytes
    }

    fun toInts(str: ByteArray, includeLength: Boolean): IntArray {
        var length = str.size and 3
        // Word count rounds up: 5 bytes gives 2 words.
        length = if (length == 0) str.size ushr 2 else str.size.ushr(2) + 1
        val result: IntArray
        if (includeLength) {
            result = IntArray(length + 1)
            result[length] = str.size
        } else {
            result = IntArray(length)
        }

        var i = 0
        val n = str.size
        while (i < n) {
            // Masking with 255 stops sign extension from setting higher bits when a negative byte
            // is shifted.
            result[i shr 2] = result[i shr 2] or ((str[i].toInt() and 255) shl ((i and 3) shl 3))
            i += 1
        }
        return result
    }

    fun mix(sum: Int, y: Int, z: Int, p: Int, e: Int, key: IntArray): Int {
        return ((sum xor y) + (key[(p and 3) xor e] xor z)) xor (((z ushr 5) xor (y shl 2)) + ((y ushr 3) xor (z shl 4)))
    }
}
