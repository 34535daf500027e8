package codec.base64;

import java.util.Arrays;

/**
 * Shared buffer handling for block-based encoders and decoders.
 */
public abstract class BlockCodec {

    /**
     * Returns whether the given byte array contains the padding character or at least one byte of the decoding alphabet.
     *
     * @param arrayOctet byte array to test
     * @return {@code true} if any byte is the padding character or a valid alphabet character; {@code false} otherwise
     */
    public boolean hasEncodedData(final byte[] arrayOctet) {
        // Bytes are signed, so the v >= 0 check keeps negative values from indexing the table. An
        // empty array returns false.
        for (final byte v : arrayOctet) {
            // 61 is the '=' padding character
            if (61 == v || v >= 0 && v < DecodeAlphabet.decodeTable.length && DecodeAlphabet.decodeTable[v] != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Block size, rounded down to a whole number of units; 0 when disabled.
     */
    public final int blockSize;

    /**
     * Working state of an encode or decode operation.
     */
    public static class CodecContext {
        /**
         * Place holder for the bytes we're dealing with for our based logic. Bitwise operations store and extract the
         * encoding or decoding from this variable.
         */
        public int ibitWorkArea;

        /**
         * Buffer holding the encoded or decoded bytes.
         */
        public byte[] buffer;
        /**
         * The position in the buffer that is accessible to read data for the next read operation.
         */
        public int readPos;

        /**
         * Whether the end of the input has been reached.
         */
        public boolean eof;

        /**
         * Position within the current line.
         */
        public int currentLinePos;
        /**
         * A variable used in assembly/decode logic to indicate how many bytes are being dealt with.
         */
        public int modulus;
        /**
         * The position in the buffer that data should be written to next.
         */
        public int pos;

        @Override
        public String toString() {
            return String.format("%s[buffer=%s, currentLinePos=%s, eof=%s, ibitWorkArea=%s, lbitWorkArea=%s, "
                            + "modulus=%s, pos=%s, readPos=%s]", CodecContext.class.getSimpleName(), Arrays.toString(buffer),
                    currentLinePos, eof, ibitWorkArea, 0L, modulus, pos, readPos);
        }
    }

    /**
     * Makes sure the context buffer has room for {@code size} more bytes, creating it or doubling its length.
     *
     * @param size        The number of bytes that must fit after {@link CodecContext#pos}.
     * @param context the context to be used
     * @return The context's buffer.
     */
    public byte[] ensureBuffer(final int size, final CodecContext context) {
        // A missing buffer gets 8192 bytes, or size when more. A full one is doubled, e.g. 8192 to
        // 16384, or grown to pos + size when doubling is not enough.
        if (context.buffer == null || context.buffer.length < context.pos + size) {
            // A new buffer starts with read and write positions at 0. A null buffer means any
            // earlier contents were fully read.
            if (null == context.buffer) {
                context.buffer = new byte[Math.max(size, 8192)];
                context.pos = 0;
                context.readPos = 0;
            } else {
                final byte[] b = new byte[Math.max(context.buffer.length * 2, context.pos + size)];
                // Copying the whole old buffer keeps pos and readPos valid in the larger one.
                System.arraycopy(context.buffer, 0, b, 0, context.buffer.length);
                context.buffer = b;
            }
        }
        return context.buffer;
    }

    /**
     * Reads results from the {@link CodecContext#buffer} buffer to the given array.
     *
     * <p>
     * The buffer is reset to {@code null} when the last byte is read.
     * </p>
     *
     * @param b       The byte array to fill with data from the buffer.
     * @param offset  The starting offset into {@code b}.
     * @param size The maximum number of bytes to read.
     * @param context the context to be used
     * @return The number of bytes read, or {@code -1} at end of input, or {@code 0} when nothing is buffered yet.
     */
    public int readBuffered(final byte[] b, final int offset, final int size, final CodecContext context) {
        if (context.buffer != null) {
            final int len = Math.min(context.pos - context.readPos, size);
            System.arraycopy(context.buffer, context.readPos, b, offset, len);
            context.readPos += len;
            // Dropping the buffer once drained makes the next ensureBuffer start fresh at position
            // 0 instead of growing.
            if (context.readPos >= context.pos) {
                context.buffer = null; // everything has been read
            }
            return len;
        }
        // With no buffer, -1 is returned only after end of input. Before that, 0 means "nothing
        // yet, call again".
        return context.eof ? -1 : 0;
    }

    /**
     * Creates a new codec.
     *
     * @param unitEncoded    not used by this constructor.
     * @param unitDecoded    the unit the block size is rounded down to.
     * @param inputSize      the requested block size; 0 or less disables blocks.
     * @param defaultBufferSize must be greater than zero, otherwise the block size is 0.
     */
    public BlockCodec(final int unitEncoded, final int unitDecoded, final int inputSize, final int defaultBufferSize) {
        // Rounds down to a whole number of units, e.g. 78 with a unit of 4 gives 19 * 4 = 76. If
        // both sizes are positive, unitDecoded must not be 0, or the division throws
        // ArithmeticException.
        this.blockSize = inputSize <= 0 || defaultBufferSize <= 0 ? 0 : inputSize / unitDecoded * unitDecoded;
    }

}
