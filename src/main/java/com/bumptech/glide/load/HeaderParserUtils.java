/*
 * Asks a list of image header parsers, in order, for an image's orientation or type and returns
 * the first answer that is not unknown. Each public method wraps its data source (a file
 * descriptor rewinder, an input stream or a byte buffer) in a callback. The two private loops call
 * that callback once per parser. Before each parser runs, descriptors are rewound and streams are
 * reset to a mark, so every parser reads from the start of the data.
 */
package com.bumptech.glide.load;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;

import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;

public final class HeaderParserUtils {


    /**
     * Each parser gets a new buffered stream over the descriptor, rewound to its start, and that
     * stream is closed after the parser finishes.
     */
    public static int getOrientation(List<ImageHeaderParser> parsers,
                                     final ParcelFileDescriptorRewinder rewinder,
                                     final ArrayPool byteArrayPool)
            throws IOException {
        return runOrientationParsers(parsers, new OrientationParser() {
            @Override
            public int parse(ImageHeaderParser parser) throws IOException {
                InputStream is = null;
                try {
                    is =
                            new RecyclableBufferedInputStream(
                                    new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()),
                                    byteArrayPool);

                    return parser.getOrientation(is, byteArrayPool);
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException ignored) {
                            // Ignored.
                        }
                    }
                    // The descriptor is rewound again even after an exception, so the next parser
                    // or the caller finds it at the start.
                    rewinder.rewindAndGet();
                }
            }
        });
    }


    public static int getOrientation(
            List<ImageHeaderParser> parsers, final InputStream is,
            final ArrayPool byteArrayPool)
            throws IOException {
        // A null stream returns UNKNOWN_ORIENTATION without calling any parser.
        if (is == null) {
            return ImageHeaderParser.UNKNOWN_ORIENTATION;
        }

        final InputStream toRestore;
        // A stream without mark support is wrapped in a buffered stream that supports it, so reset
        // can replay the bytes. The mark limit below is 5 * 1024 * 1024 = 5,242,880 bytes, and by
        // the InputStream contract reset may fail with IOException once a parser reads past it.
        if (!is.markSupported()) {
            toRestore = new RecyclableBufferedInputStream(is, byteArrayPool);
        } else {
            toRestore = is;
        }

        // Mark the stream so we can reset it later
        toRestore.mark(5 * 1024 * 1024);

        return runOrientationParsers(parsers, new OrientationParser() {
            @Override
            public int parse(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.getOrientation(toRestore, byteArrayPool);
                } finally {
                    // Reset the stream so the next reader will read from the beginning.
                    toRestore.reset();
                }
            }
        });
    }

    private static int runOrientationParsers(
            List<ImageHeaderParser> parsers, OrientationParser parser) throws IOException {
        // Starting at unknown makes an empty list return UNKNOWN_ORIENTATION. For parsers [A, B,
        // C], where A returns unknown and B returns a known value, B's value is returned and C is
        // never called.
        int result = ImageHeaderParser.UNKNOWN_ORIENTATION;
        for (int i = 0, size = parsers.size(); i < size; i++) {
            ImageHeaderParser imageHeaderParser = parsers.get(i);
            result = parser.parse(imageHeaderParser);
            if (result != ImageHeaderParser.UNKNOWN_ORIENTATION) {
                break;
            }
        }
        return result;
    }


    /**
     * Runs the same rewind, read, close and rewind cycle as the descriptor orientation method, but
     * asks each parser only for the image type.
     */
    public static ImageHeaderParser.ImageType getType(
            List<ImageHeaderParser> parsers,
            final ParcelFileDescriptorRewinder rewinder,
            final ArrayPool byteArrayPool)
            throws IOException {
        return runTypeParsers(parsers, new TypeParser() {
            @Override
            public ImageHeaderParser.ImageType parse(ImageHeaderParser parser) throws IOException {
                InputStream is = null;
                try {
                    is =
                            new RecyclableBufferedInputStream(
                                    new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()),
                                    byteArrayPool);

                    return parser.getType(is);
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException ignored) {
                            // Ignored.
                        }
                    }
                    rewinder.rewindAndGet();
                }
            }
        });
    }


    public static ImageHeaderParser.ImageType getType(
            List<ImageHeaderParser> parsers, final InputStream is,
            final ArrayPool byteArrayPool)
            throws IOException {
        // A null stream returns UNKNOWN without calling any parser.
        if (is == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }

        final InputStream toRestore;
        if (!is.markSupported()) {
            toRestore = new RecyclableBufferedInputStream(is, byteArrayPool);
        } else {
            toRestore = is;
        }

        // Mark the stream so we can reset it later
        toRestore.mark(5 * 1024 * 1024);

        return runTypeParsers(parsers, new TypeParser() {
            @Override
            public ImageHeaderParser.ImageType parse(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.getType(toRestore);
                } finally {
                    // Reset the stream so the next reader will read from the beginning.
                    toRestore.reset();
                }
            }
        });
    }

    /**
     * No mark or reset is done here. The same buffer goes to every parser, so any position change
     * one parser makes is seen by the next.
     */
    public static ImageHeaderParser.ImageType getType(
            List<ImageHeaderParser> parsers, final ByteBuffer byteBuffer)
            throws IOException {
        if (byteBuffer == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }

        return runTypeParsers(parsers, new TypeParser() {
            @Override
            public ImageHeaderParser.ImageType parse(ImageHeaderParser parser) throws IOException {
                return parser.getType(byteBuffer);
            }
        });
    }

    private static ImageHeaderParser.ImageType runTypeParsers(
            List<ImageHeaderParser> parsers, TypeParser parser) throws IOException {
        // An empty list returns UNKNOWN. Otherwise the loop stops at the first parser whose type
        // is known.
        ImageHeaderParser.ImageType type = ImageHeaderParser.ImageType.UNKNOWN;
        for (int i = 0, size = parsers.size(); i < size; i++) {
            ImageHeaderParser imageHeaderParser = parsers.get(i);
            type = parser.parse(imageHeaderParser);
            if (type != ImageHeaderParser.ImageType.UNKNOWN) {
                break;
            }
        }
        return type;
    }

    /**
     * Binds one data source to a type lookup, so runTypeParsers can stop at the first known answer
     * whatever the source.
     */
    private interface TypeParser {
        ImageHeaderParser.ImageType parse(ImageHeaderParser parser) throws IOException;
    }

    /**
     * Binds one data source to an orientation lookup, for the same reuse in runOrientationParsers.
     */
    private interface OrientationParser {
        int parse(ImageHeaderParser parser) throws IOException;
    }
}
