/*
 * Stand-in for the native 7z library, which is not served: extracts every entry of a 7z archive in
 * the assets into a folder, with commons-compress (SevenZFile) and xz.
 */
package com.hzy.lib7z;

import android.content.Context;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Un7Zip {

    public static void extractAssets(Context context, String assetName, String outDir) throws IOException {
        byte[] archive;
        try (InputStream in = context.getAssets().open(assetName)) {
            archive = IOUtils.toByteArray(in);
        }
        try (SevenZFile sevenZFile = SevenZFile.builder().setByteArray(archive).get()) {
            SevenZArchiveEntry entry;
            while ((entry = sevenZFile.getNextEntry()) != null) {
                File file = new File(outDir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                try (InputStream in = sevenZFile.getInputStream(entry);
                     OutputStream out = new FileOutputStream(file)) {
                    IOUtils.copy(in, out);
                }
            }
        }
    }
}
