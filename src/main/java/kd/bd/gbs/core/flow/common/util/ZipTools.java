/*
 * Writes a list of named input streams into one zip file, each as its own entry in list order.
 */
package kd.bd.gbs.core.flow.common.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 压缩工具
 */
public class ZipTools {

    private ZipTools() {
    }

    /**
     * 压缩条目：文件名和内容流
     */
    public static class ZipParam {
        public boolean isfile;
        public String name;
        public InputStream stream;
    }

    /**
     * 把各条目写入 zip 文件，写完关闭各条目的流
     */
    public static void zipStreams(List<ZipParam> params, File file) throws IOException {
        // try-with-resources closes the zip stream, which finishes the archive, even when an entry
        // fails.
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file))) {
            for (ZipParam param : params) {
                zos.putNextEntry(new ZipEntry(param.name));
                // Each stream is closed after its copy, also when the copy throws; an entry name
                // repeated in the list makes putNextEntry throw ZipException.
                try (InputStream in = param.stream) {
                    in.transferTo(zos);
                }
                zos.closeEntry();
            }
        }
    }
}
