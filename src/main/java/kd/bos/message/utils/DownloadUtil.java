/*
 * Writes titled text sections to a UTF-8 temporary file and returns its file URI, then records a
 * download grant in a file beside it. The URI from flushTempTxtFile is the form
 * addDownloadPermissionForAllUserApp expects, because that method appends ".grant" and resolves
 * the result back to a path.
 */
package kd.bos.message.utils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import kd.bos.dataentity.Tuple;

/**
 * 下载文件工具类
 */
public class DownloadUtil {

    /**
     * 将各段（标题，内容）写入临时文本文件，返回文件地址
     */
    public String flushTempTxtFile(String fileName, List<Tuple<String, String>> sections) {
        // Each section becomes a title line and then a content line, each ended with CRLF; an
        // empty list gives an empty file.
        StringBuilder text = new StringBuilder();
        for (Tuple<String, String> section : sections) {
            text.append(section.getItem1()).append("\r\n").append(section.getItem2()).append("\r\n");
        }
        try {
            // The JDK adds a generated part after the underscore prefix, so repeated calls with
            // the same name give distinct files.
            Path file = Files.createTempFile(fileName + "_", ".txt");
            Files.write(file, text.toString().getBytes(StandardCharsets.UTF_8));
            return file.toUri().toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 记录用户对该文件的下载权限，写在文件旁
     */
    public void addDownloadPermissionForAllUserApp(String entityNumber, String url, String userId) {
        // url must be a file: URI such as the one flushTempTxtFile returns; the grant is rewritten
        // on every call.
        Path grant = Paths.get(URI.create(url + ".grant"));
        try {
            Files.write(grant, ("entity=" + entityNumber + "\r\nuser=" + userId + "\r\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
