/*
 * Tests the buffering helpers of BlockCodec through an anonymous subclass. hasEncodedData is
 * checked against the DecodeAlphabet table. The tests also cover how ensureBuffer creates, reuses
 * and grows the buffer held in a CodecContext. Finally, they check how readBuffered hands out
 * queued bytes, drops the buffer once it is drained and reports end of stream.
 */
package codec.base64

import java.nio.charset.StandardCharsets
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class BlockCodecTest {
    /**
     * The last constructor argument shows up as the size ensureBuffer starts with, which the tests
     * assert as 8192.
     */
    private val codec = object : BlockCodec(4, 3, 76, 8192) {}

    /**
     * ISO-8859-1 turns each char into exactly one byte, so the test strings map byte for byte.
     */
    private fun bytes(s: String) = s.toByteArray(StandardCharsets.ISO_8859_1)

    @Test
    fun readmeExampleQueuesAndHandsOutTheBytes() {
        val ctx = BlockCodec.CodecContext()
        val input = "SGVsbG8=".toByteArray(StandardCharsets.US_ASCII)
        assertTrue(codec.hasEncodedData(input))
        val buffer = codec.ensureBuffer(input.size, ctx)
        System.arraycopy(input, 0, buffer, ctx.pos, input.size)
        ctx.pos += input.size
        val out = ByteArray(16)
        // readBuffered copies the eight queued bytes unchanged. Once they are all read, the buffer
        // is released.
        assertEquals(8, codec.readBuffered(out, 0, out.size, ctx))
        assertArrayEquals(input, out.copyOf(8))
        assertNull(ctx.buffer)
        ctx.eof = true
        // Only end of stream with no buffer left gives -1.
        assertEquals(-1, codec.readBuffered(out, 0, out.size, ctx))
    }

    @Test
    fun hasEncodedDataFindsAnyAlphabetByteOrPadding() {
        for (s in listOf("A", "Z", "a", "z", "0", "9", "+", "/", "-", "_", "=", "!!Q", "  =")) {
            assertTrue(s, codec.hasEncodedData(bytes(s)))
        }
        // None of these bytes has a table entry: "@[`{" sit next to the alphabet ranges, while '~'
        // and DEL lie past 'z', where the table ends.
        for (s in listOf("", "!", " \n\t", "@[`{", "~\u007f", "*.:,")) {
            assertFalse(s, codec.hasEncodedData(bytes(s)))
        }
        // Negative bytes fall outside the table and are skipped rather than rejected. A single 'x'
        // after them is enough for true.
        assertFalse(codec.hasEncodedData(byteArrayOf(-1, -128, -61, 0)))
        assertTrue(codec.hasEncodedData(byteArrayOf(-1, -128, 'x'.code.toByte())))
    }

    @Test
    fun ensureBufferCreatesThenDoublesKeepingContents() {
        // Positions left over from before are reset to 0 when a new buffer is created.
        val ctx = BlockCodec.CodecContext().apply { pos = 5; readPos = 3 }
        val created = codec.ensureBuffer(10, ctx)
        assertEquals(8192, created.size)
        assertEquals(0, ctx.pos)
        assertEquals(0, ctx.readPos)

        for (i in 0 until 8000) created[i] = i.toByte()
        ctx.pos = 8000
        ctx.readPos = 100
        // 8000 plus 192 fills the 8192 bytes exactly, so the same array comes back. One byte more
        // forces a doubling to 16384, keeping the contents and both positions.
        assertSame(created, codec.ensureBuffer(192, ctx))
        val grown = codec.ensureBuffer(193, ctx)
        assertEquals(16384, grown.size)
        assertArrayEquals(created, grown.copyOf(8192))
        assertEquals(8000, ctx.pos)
        assertEquals(100, ctx.readPos)
    }

    @Test
    fun ensureBufferHoldsARequestLargerThanTheDefaultOrADoubling() {
        val ctx = BlockCodec.CodecContext()
        // A first request larger than the default gets exactly its own size.
        val created = codec.ensureBuffer(10_000, ctx)
        assertEquals(10_000, created.size)
        ctx.pos = 8000
        created[7999] = 7
        val grown = codec.ensureBuffer(20_000, ctx)
        // 8000 used plus 20_000 asked for needs 28_000, which is more than doubling to 20_000
        // would give, so the exact sum is used.
        assertEquals(28_000, grown.size)
        assertEquals(7, grown[7999].toInt())
    }

    @Test
    fun readBufferedHandsOutPartsThenReleasesThenReportsEof() {
        val ctx = BlockCodec.CodecContext()
        val out = ByteArray(10)
        // With no buffer and no end of stream, the result is 0, not -1.
        assertEquals(0, codec.readBuffered(out, 0, 4, ctx))

        val buffer = codec.ensureBuffer(6, ctx)
        bytes("abcdef").copyInto(buffer)
        ctx.pos = 6
        assertEquals(4, codec.readBuffered(out, 2, 4, ctx))
        assertEquals("abcd", String(out, 2, 4, StandardCharsets.ISO_8859_1))
        assertSame(buffer, ctx.buffer)
        assertEquals(2, codec.readBuffered(out, 0, 10, ctx))
        assertEquals("ef", String(out, 0, 2, StandardCharsets.ISO_8859_1))
        assertNull(ctx.buffer)
        assertEquals(0, codec.readBuffered(out, 0, 10, ctx))

        // A released buffer starts again from position 0 instead of growing.
        assertEquals(8192, codec.ensureBuffer(1, ctx).size)
        assertEquals(0, ctx.pos)
        ctx.eof = true
        // End of stream alone still gives 0 while a buffer is held; -1 needs the buffer to be gone
        // as well.
        assertEquals(0, codec.readBuffered(out, 0, 10, ctx))
        ctx.buffer = null
        assertEquals(-1, codec.readBuffered(out, 0, 10, ctx))
    }
}
