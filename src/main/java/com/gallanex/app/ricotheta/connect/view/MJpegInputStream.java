package com.gallanex.app.ricotheta.connect.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The camera's live preview: a multipart MJPEG stream whose parts are JPEG frames, each read in
 * turn by readMJpegFrame.
 */
public class MJpegInputStream extends DataInputStream {
    private static final byte[] SOI_MARKER = {(byte) 0xFF, (byte) 0xD8};
    private static final byte[] EOI_MARKER = {(byte) 0xFF, (byte) 0xD9};
    private static final String CONTENT_LENGTH = "Content-Length";
    /**
     * The mark limit and the search limit are the same, so reset stays valid after any successful
     * search.
     */
    private static final int FRAME_MAX_LENGTH = 10000000;

    public MJpegInputStream(InputStream in) {
        // The buffer gives mark and reset support, which the network stream need not offer.
        super(new BufferedInputStream(in));
    }

    /**
     * Reads the next frame of the stream and decodes it; null when the frame does not decode.
     */
    public Bitmap readMJpegFrame() throws IOException {
        // The part header runs up to the frame's start marker
        mark(FRAME_MAX_LENGTH);
        // The search returns the bytes read up to and including the marker. For 80 header bytes
        // followed by FF D8 it returns 82, so the header is 80 and the frame read starts with FF
        // D8.
        int headerLength = getEndOfSequence(SOI_MARKER) - SOI_MARKER.length;
        reset();
        byte[] header = new byte[headerLength];
        readFully(header);

        byte[] frame;
        // With a length, the frame is read exactly, not scanned for FF D9. Bytes after it, such as
        // the boundary, become part of the next header.
        int contentLength = parseContentLength(header);
        if (contentLength >= 0) {
            frame = new byte[contentLength];
            readFully(frame);
        } else {
            // Without a length the frame runs up to its end marker
            mark(FRAME_MAX_LENGTH);
            // The length includes the FF D9.
            int frameLength = getEndOfSequence(EOI_MARKER);
            reset();
            frame = new byte[frameLength];
            readFully(frame);
        }
        return BitmapFactory.decodeByteArray(frame, 0, frame.length);
    }

    private int getEndOfSequence(byte[] sequence) throws IOException {
        int matched = 0;
        for (int i = 0; i < FRAME_MAX_LENGTH; i++) {
            int c = read();
            if (c == -1) {
                throw new EOFException("end of live preview");
            }
            // After a mismatch, a byte equal to the marker's first byte starts a new match, so FF
            // FF D8 is still found.
            matched = (byte) c == sequence[matched] ? matched + 1 : ((byte) c == sequence[0] ? 1 : 0);
            if (matched == sequence.length) {
                return i + 1;
            }
        }
        throw new IOException("no frame marker in live preview");
    }

    private int parseContentLength(byte[] header) {
        for (String line : new String(header, StandardCharsets.ISO_8859_1).split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(CONTENT_LENGTH)) {
                return Integer.parseInt(line.substring(colon + 1).trim());
            }
        }
        return -1;
    }
}
