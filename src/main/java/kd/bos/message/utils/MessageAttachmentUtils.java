/*
 * Deletes attachment files given as either file: URIs or plain paths; entries already gone are
 * skipped quietly.
 */
package kd.bos.message.utils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * 消息附件工具类
 */
public class MessageAttachmentUtils {

    /**
     * 删除附件文件（文件地址或路径）
     */
    public static void deleteAttachmentData(List<String> urls) {
        for (String url : urls) {
            try {
                // A file: prefix is resolved as a URI and anything else as a filesystem path; the
                // first I/O failure ends the loop, so later entries are not deleted.
                Files.deleteIfExists(url.startsWith("file:") ? Paths.get(URI.create(url)) : Paths.get(url));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
