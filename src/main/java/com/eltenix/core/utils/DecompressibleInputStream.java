package com.eltenix.core.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.zip.GZIPInputStream;

/**
 * Reads an object from a file that IOUtils wrote compressed.
 */
public class DecompressibleInputStream extends ObjectInputStream {

    public DecompressibleInputStream(InputStream in) throws IOException {
        super(new GZIPInputStream(in));
    }
}
