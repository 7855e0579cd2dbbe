package com.fenlefen.dwe;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * implementation of ContentSource for which stream access is backed by a file
 */

public class FileContentSource extends ContentSource {
    File file;
    /**
     * The file is only referenced; its content is read on each getInputStream call.
     */
    public FileContentSource(File f) { file=f; }
    @Override
    public void purge() {};
    @Override
    public void buffer() {};
    @Override
    public InputStream getInputStream() throws IOException {
        // Every call opens a new stream, which the caller must close.
        return new FileInputStream(file);
    };
    @Override
    public long getLength() { return file.length();}

}
