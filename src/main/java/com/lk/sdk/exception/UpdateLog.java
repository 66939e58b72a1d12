/*
 * Posts a multipart/form-data request and returns the HTTP status code. The request has one text
 * part for each params entry, then one part with the file's raw bytes, and the whole file is read
 * into memory first. Once the connection is open, it is disconnected on every path, including when
 * writing or reading the status throws an IOException, which then goes to the caller.
 */
package com.lk.sdk.exception;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;

/**
 * 以multipart/form-data上传日志文件
 */
public class UpdateLog {

    /**
     * Computed once per class load, so all uploads from one process share this boundary. It must
     * not appear inside any part's content, or the server would split the body there.
     */
    private static final String BOUNDARY = "----lksdk" + Long.toHexString(System.nanoTime());
    private static final String LINE_END = "\r\n";

    public static class Response {
        public final int statusCode;

        Response(int statusCode) {
            this.statusCode = statusCode;
        }
    }

    public static Response uploadFile(String url, Map<String, String> params, String fileName, File file)
            throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            for (Map.Entry<String, String> param : params.entrySet()) {
                out.write(("--" + BOUNDARY + LINE_END
                        + "Content-Disposition: form-data; name=\"" + param.getKey() + "\"" + LINE_END + LINE_END
                        + param.getValue() + LINE_END).getBytes("UTF-8"));
            }
            // fileName is used as both the form field name and the filename, so the server sees a
            // part named after the file.
            out.write(("--" + BOUNDARY + LINE_END
                    + "Content-Disposition: form-data; name=\"" + fileName + "\"; filename=\"" + fileName + "\"" + LINE_END
                    + "Content-Type: application/octet-stream" + LINE_END + LINE_END).getBytes("UTF-8"));
            out.write(Files.readAllBytes(file.toPath()));
            // The CRLF ends the file bytes, and --boundary-- marks the last part.
            out.write((LINE_END + "--" + BOUNDARY + "--" + LINE_END).getBytes("UTF-8"));
            out.close();
            return new Response(conn.getResponseCode());
        } finally {
            conn.disconnect();
        }
    }
}
