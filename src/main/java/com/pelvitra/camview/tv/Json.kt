/*
 * Recursive descent over one string: a single cursor moves through value(), which picks obj, arr,
 * str, num or a literal from the next non-space character. obj and arr call value() again for each
 * member. Nothing checks that the input ends after the first value, so trailing text is ignored.
 */
package com.pelvitra.camview.tv

/**
 * Tiny lenient JSON parser: objects, arrays, strings, numbers ([Long], else [Double]),
 * booleans and null. Malformed input is skipped over rather than rejected; empty input
 * gives null.
 */
object Json {

    fun parse(s: String): Any? = P(s).value()

    private class P(val s: String) {
        // The cursor is shared by every method, and each one leaves it just past what it consumed.
        var i = 0

        fun ws() {
            while (i < s.length && s[i].isWhitespace()) i++
        }

        fun value(): Any? {
            ws()
            if (i >= s.length) return null
            // Only the first character is checked, so the literal branches skip a fixed length:
            // "nope" gives null and moves the cursor 4.
            return when (s[i]) {
                '{' -> obj()
                '[' -> arr()
                '"' -> str()
                't' -> { i += 4; true }   // true
                'f' -> { i += 5; false }  // false
                'n' -> { i += 4; null }   // null
                else -> num()
            }
        }

        fun obj(): Map<String, Any?> {
            val m = LinkedHashMap<String, Any?>()
            i++ // {
            while (true) {
                ws()
                if (i >= s.length) return m   // truncated
                if (s[i] == '}') { i++; return m }
                if (s[i] == ',') { i++; continue }
                // str() always skips one character as the opening quote, even when the key is
                // unquoted.
                val k = str()
                ws()
                if (i < s.length && s[i] == ':') i++
                m[k] = value()
            }
        }

        fun arr(): List<Any?> {
            val l = ArrayList<Any?>()
            i++ // [
            while (true) {
                ws()
                if (i >= s.length) return l
                if (s[i] == ']') { i++; return l }
                if (s[i] == ',') { i++; continue }
                l += value()
            }
        }

        fun str(): String {
            val sb = StringBuilder()
            i++ // opening quote
            while (i < s.length) {
                val c = s[i++]
                if (c == '"') break
                // A backslash as the last character fails this test and is kept as text.
                if (c == '\\' && i < s.length) {
                    when (val e = s[i++]) {
                        'n' -> sb.append('\n')
                        't' -> sb.append('\t')
                        'r' -> sb.append('\r')
                        'b' -> sb.append('\b')
                        'f' -> sb.append('\u000C')
                        'u' -> {
                            // a truncated \u escape is dropped; one with non-hex digits keeps them as text
                            if (i + 4 <= s.length) {
                                val hex = s.substring(i, i + 4)
                                hex.toIntOrNull(16)?.let { sb.append(it.toChar()); i += 4 }
                            }
                        }
                        else -> sb.append(e)   // " \ /
                    }
                } else sb.append(c)
            }
            return sb.toString()
        }

        fun num(): Any? {
            val start = i
            while (i < s.length && (s[i].isDigit() || s[i] in "+-.eE")) i++
            val token = s.substring(start, i)
            // Consuming one character keeps obj and arr from looping forever on an unexpected
            // character.
            if (token.isEmpty()) { i++; return 0 }   // malformed; skip a char
            // "42" gives 42L, while "-1.5e3" fails as a Long and gives 1500.0; the fallback 0 is
            // an Int.
            return token.toLongOrNull() ?: token.toDoubleOrNull() ?: 0
        }
    }
}
