/*
 * Robolectric tests check Glide's HeaderParserUtils reading image type and Exif orientation
 * through a single DefaultImageHeaderParser. The sources are streams, ByteBuffers and file
 * descriptors. png() and jpeg() build minimal headers, unmarkable hides mark support so the
 * utility has to buffer the stream itself, and rewinder opens a new descriptor for each call.
 */
package com.bumptech.glide.load;

import static org.junit.Assert.assertEquals;

import android.os.ParcelFileDescriptor;

import com.bumptech.glide.load.ImageHeaderParser.ImageType;
import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;
import com.bumptech.glide.load.engine.bitmap_recycle.LruArrayPool;
import com.bumptech.glide.load.resource.bitmap.DefaultImageHeaderParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HeaderParserUtilsTest {

    /**
     * One parser list and one array pool are shared by every call in a test, and the pool lends
     * the buffers used for stream reads.
     */
    private final List<ImageHeaderParser> parsers = Collections.singletonList(new DefaultImageHeaderParser());
    private final LruArrayPool pool = new LruArrayPool();

    /** PNG signature and IHDR of a 1x1 RGB image (colour type 2, no alpha). */
    static byte[] png() {
        return new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13, 'I', 'H', 'D', 'R',
                0, 0, 0, 1, 0, 0, 0, 1, 8, 2, 0, 0, 0};
    }

    /** JPEG whose APP1 Exif segment holds Orientation = 6 (rotate 90). */
    static byte[] jpeg() {
        return new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE1, 0, 34,
                'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8,
                0, 1, 0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0,
                (byte) 0xFF, (byte) 0xD9};
    }

    /** A stream without mark support, so HeaderParserUtils wraps it in Glide's buffered stream. */
    private static InputStream unmarkable(byte[] bytes) {
        // Going through a channel drops the mark support that ByteArrayInputStream has.
        return Channels.newInputStream(Channels.newChannel(new ByteArrayInputStream(bytes)));
    }

    @Test
    public void pngStreamGivesPngAndNoOrientation() throws Exception {
        // Each call gets its own stream, since reading the header consumes it.
        assertEquals(ImageType.PNG, HeaderParserUtils.getType(parsers, unmarkable(png()), pool));
        // A PNG has no Exif data, so the orientation is UNKNOWN_ORIENTATION.
        assertEquals(ImageHeaderParser.UNKNOWN_ORIENTATION,
                HeaderParserUtils.getOrientation(parsers, unmarkable(png()), pool));
    }

    @Test
    public void jpegStreamGivesJpegAndExifOrientation() throws Exception {
        InputStream is = unmarkable(jpeg());
        assertEquals(6, HeaderParserUtils.getOrientation(parsers, is, pool));
        // A ByteArrayInputStream supports mark, so this call reads it without the extra buffering.
        assertEquals(ImageType.JPEG, HeaderParserUtils.getType(parsers, new ByteArrayInputStream(jpeg()), pool));
    }

    @Test
    public void byteBufferGivesType() throws Exception {
        assertEquals(ImageType.JPEG, HeaderParserUtils.getType(parsers, ByteBuffer.wrap(jpeg())));
        // A null buffer gives UNKNOWN rather than an exception.
        assertEquals(ImageType.UNKNOWN, HeaderParserUtils.getType(parsers, (ByteBuffer) null));
    }

    /** On the JVM closing the stream also closes the descriptor (Android keeps it), so each call gets its own. */
    private static ParcelFileDescriptorRewinder rewinder(File file) throws Exception {
        return new ParcelFileDescriptorRewinder(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
    }

    @Test
    public void fileDescriptorGivesTypeAndOrientation() throws Exception {
        // The temporary file holds the same JPEG bytes, so the descriptor path must give the same
        // type and orientation as the stream path.
        File file = File.createTempFile("header", ".jpg");
        Files.write(file.toPath(), jpeg());
        assertEquals(ImageType.JPEG, HeaderParserUtils.getType(parsers, rewinder(file), pool));
        assertEquals(6, HeaderParserUtils.getOrientation(parsers, rewinder(file), pool));
    }
}
