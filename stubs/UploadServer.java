/*
 * 上传接收端的替身：代替网站上接收上传文件的处理程序（它不属于本项目），仅用于在本机试用和测试Applet。
 * 用法：java stubs/UploadServer.java 端口 保存目录
 */
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class UploadServer {

    /**
     * Applet写入文件名和表单项目值时使用的编码。
     */
    private static final Charset GBK = Charset.forName("GBK");

    public static void main(String[] args) throws IOException {
        int iPort = Integer.parseInt(args[0]);
        final File folder = new File(args[1]);
        folder.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", iPort), 0);
        server.createContext("/", exchange -> receive(exchange, folder));
        server.start();
        System.out.println("接收地址：http://localhost:" + iPort + "/upload，文件保存到：" + folder.getAbsolutePath());
    }

    /**
     * 接收一个上传请求：拆分各部分，保存文件，逐行回复收到的内容。
     */
    private static void receive(HttpExchange exchange, File folder) throws IOException {
        StringBuilder sReply = new StringBuilder();
        String sContentType = exchange.getRequestHeaders().getFirst("Content-Type");
        int i = null == sContentType ? -1 : sContentType.indexOf("boundary=");
        if ("POST".equals(exchange.getRequestMethod()) && i > -1) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            byte[] delimiter = ("\r\n--" + sContentType.substring(i + 9).trim()).getBytes(StandardCharsets.ISO_8859_1);
            // 在正文前补上回车换行，使第一个边界与其余边界的形式相同
            byte[] data = new byte[body.length + 2];
            data[0] = '\r';
            data[1] = '\n';
            System.arraycopy(body, 0, data, 2, body.length);
            int iStart = indexOf(data, delimiter, 0);
            while (iStart > -1) {
                int iPartStart = iStart + delimiter.length + 2; // 跳过边界后的回车换行
                int iEnd = indexOf(data, delimiter, iPartStart);
                if (iEnd < 0) {
                    break; // 结束边界
                }
                sReply.append(receivePart(data, iPartStart, iEnd, folder)).append('\n');
                iStart = iEnd;
            }
        }
        String sCookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (null != sCookie) {
            sReply.append("Cookie: ").append(sCookie).append('\n');
        }
        System.out.print(sReply);
        byte[] reply = sReply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    /**
     * 处理请求中的一个部分：文件保存到目录中，表单项目取出它的值。
     *
     * @return 回复给Applet的一行。
     */
    private static String receivePart(byte[] data, int iStart, int iEnd, File folder) throws IOException {
        int iHeaderEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), iStart);
        String sHeaders = new String(data, iStart, iHeaderEnd - iStart, GBK);
        int iDataStart = iHeaderEnd + 4;
        String sName = getHeaderValue(sHeaders, "name");
        String sFileName = getHeaderValue(sHeaders, "filename");
        if (null == sFileName) {
            return sName + "=" + new String(data, iDataStart, iEnd - iDataStart, GBK);
        }
        File f = new File(folder, new File(sFileName).getName());
        try (OutputStream out = Files.newOutputStream(f.toPath())) {
            out.write(data, iDataStart, iEnd - iDataStart);
        }
        return sName + ": " + f.getName() + " " + (iEnd - iDataStart) + " B";
    }

    /**
     * 取出Content-Disposition中某一项的值（如name="file0"中的file0）。
     */
    private static String getHeaderValue(String sHeaders, String sKey) {
        String sFind = " " + sKey + "=\"";
        int i = sHeaders.indexOf(sFind);
        if (i < 0) {
            return null;
        }
        i += sFind.length();
        return sHeaders.substring(i, sHeaders.indexOf('"', i));
    }

    private static int indexOf(byte[] data, byte[] find, int iFrom) {
        for (int i = iFrom; i <= data.length - find.length; i++) {
            int j = 0;
            while (j < find.length && data[i + j] == find[j]) {
                j++;
            }
            if (j == find.length) {
                return i;
            }
        }
        return -1;
    }
}
