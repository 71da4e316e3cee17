/*
 * Tests uploading end to end against an in-process HttpServer on a free localhost port. Its
 * handler stores each request body as ISO-8859-1 text, records the Cookie header, and then blocks
 * on the hold latch before replying, so a test can keep a request in flight. Tests drive the
 * applet through AppletHost and compare the stored bodies with multipart parts built by filePart.
 * Thread stack inspection tells whether the applet's waiting thread is alive and whether an upload
 * is running.
 */
package fileupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.swing.JButton;
import javax.swing.JProgressBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/**
 * 上传文件的测试：接收端在本机的空闲端口上记下每个请求的正文和Cookie，可以暂缓回复。
 */
public class UploadTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    /**
     * Synchronized lists, because the server's thread adds to them while the test thread reads
     * them.
     */
    private final List<String> bodies = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> cookies = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Volatile, so the handler thread sees a latch swapped in by a test; a count of 0 lets replies
     * go out at once.
     */
    private volatile CountDownLatch hold = new CountDownLatch(0);
    private String sUploadToURL;

    @Before
    public void startReceiver() throws Exception {
        // Port 0 asks the system for a free port; the port actually bound is read back to build
        // the upload URL.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            // Reads to the end of the body; ISO-8859-1 maps each byte to exactly one char, so
            // bodies can be matched byte for byte against strings built the same way.
            for (int b = in.read(); b >= 0; b = in.read()) {
                body.write(b);
            }
            bodies.add(body.toString("ISO-8859-1"));
            cookies.add(exchange.getRequestHeaders().getFirst("Cookie"));
            try {
                hold.await();
            } catch (InterruptedException ex) {
                // An interrupted handler returns without sending any reply.
                return;
            }
            byte[] reply = "收到\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        sUploadToURL = "http://localhost:" + server.getAddress().getPort() + "/upload";
    }

    @After
    public void stopReceiver() {
        // Releases any handler still held by a latch, so its thread can finish when the server
        // stops.
        hold.countDown();
        server.stop(0);
    }

    /**
     * 请求正文中一个文件部分应有的样子（按字节，一个字节一个字符）。
     */
    private static String filePart(int iRow, File f, String sContentType) throws Exception {
        // The file name is expected as GBK bytes and the content as raw bytes, both shown as
        // ISO-8859-1 chars to match the stored body; the part must end with CRLF and the start of
        // the next boundary. Row 0 gives name="file0".
        return "Content-Disposition: form-data; name=\"file" + iRow + "\"; filename=\""
                + new String(f.getName().getBytes("GBK"), "ISO-8859-1") + "\"\r\nContent-Type: " + sContentType + "\r\n\r\n"
                + new String(Files.readAllBytes(f.toPath()), "ISO-8859-1") + "\r\n--";
    }

    @Test
    public void uploadPostsEachFileInTurn() throws Exception {
        AppletHost host = new AppletHost("UploadToURL=" + sUploadToURL);
        host.applet.init();
        // A 300 KB file with a Chinese name checks both the GBK file name and a larger body.
        File a = AppletHost.image(folder.getRoot(), "春天.png", 300 * 1024);
        File b = AppletHost.image(folder.getRoot(), "b.GIF", 10);
        host.choose("添加文件", a, b);
        host.click("开始上传");
        assertEquals("上传完毕。", AppletHost.answerMessage());
        assertEquals(2, bodies.size());
        assertTrue(bodies.get(0).contains(filePart(0, a, "image/png")));
        assertTrue(bodies.get(1).contains(filePart(1, b, "image/gif")));
        // No cookie line was set, so the request carries no Cookie header.
        assertNull(cookies.get(0));
        assertEquals("100%", host.row(0).get(1));
        assertEquals("100%", host.row(1).get(1));

        final JProgressBar progressBar = AppletHost.find(host.applet, JProgressBar.class, null);
        AppletHost.waitFor(() -> 0 == progressBar.getValue());
        // Once every row is done, a second start must report that all files are uploaded; after
        // clearing, it must report that no files were added.
        host.click("开始上传");
        assertEquals("所有文件都已经上传完毕。", AppletHost.answerMessage());
        host.click("清除列表");
        host.click("开始上传");
        assertEquals("还没有添加文件呢。", AppletHost.answerMessage());
    }

    @Test
    public void failedRequestMarksItsRow() throws Exception {
        // Opening and then closing a server socket yields a local port with no listener, so each
        // request fails to connect.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        AppletHost host = new AppletHost("UploadToURL=http://localhost:" + closed.getLocalPort() + "/upload");
        host.applet.init();
        host.choose("添加文件", AppletHost.image(folder.getRoot(), "a.png", 1), AppletHost.image(folder.getRoot(), "b.png", 1));
        host.click("开始上传");
        // 出错后接着上传下一个文件；都上传过后停止上传
        final JButton btnSelectFile = AppletHost.find(host.applet, JButton.class, "添加文件");
        // The add-file button being enabled again is the sign used here that the upload has ended.
        AppletHost.waitFor(() -> "出错".equals(host.row(0).get(1)) && "出错".equals(host.row(1).get(1)) && btnSelectFile.isEnabled());
    }

    @Test
    public void formItemsAndCookieGoWithTheUpload() throws Exception {
        AppletHost host = new AppletHost("UploadToURL=" + sUploadToURL);
        host.applet.init();
        host.applet.addFormItem("title", "春天");
        // An item with an empty name is expected to be left out of the body, as checked below.
        host.applet.addFormItem("", "空");
        host.applet.setCookieLine("sid=42");
        // An item that was never added reads as an empty string, not null.
        assertEquals("", host.applet.getFormItem("author"));
        host.choose("添加文件", AppletHost.image(folder.getRoot(), "a.png", 1));
        host.click("开始上传");
        assertEquals("上传完毕。", AppletHost.answerMessage());

        String sBody = bodies.get(0);
        // The title value is matched as GBK bytes and must come before the first file part.
        int iItem = sBody.indexOf("Content-Disposition: form-data; name=\"title\"\r\n\r\n"
                + new String("春天".getBytes("GBK"), "ISO-8859-1") + "\r\n--");
        assertTrue(iItem > -1 && iItem < sBody.indexOf("name=\"file0\""));
        assertFalse(sBody.contains("name=\"\""));
        assertEquals("sid=42", cookies.get(0));
    }

    /**
     * 找出start()启动的、正在等待上传通知的线程。
     */
    private static Thread waitingThread() throws Exception {
        final Thread[] found = new Thread[1];
        // Looks for a WAITING thread that has a run frame in one of the applet's nested or
        // anonymous classes (names starting "fileupload.uploadJApplet$"), retrying through waitFor
        // for up to 10 seconds.
        AppletHost.waitFor(() -> {
            for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
                for (StackTraceElement e : entry.getValue()) {
                    if (entry.getKey().getState() == Thread.State.WAITING
                            && e.getClassName().startsWith("fileupload.uploadJApplet$") && e.getMethodName().equals("run")) {
                        found[0] = entry.getKey();
                        return true;
                    }
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * 是否有线程正在上传文件。
     */
    private static boolean isUploading() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : stack) {
                // Any thread whose stack contains a method named uploadFile counts, whatever its
                // class.
                if (e.getMethodName().equals("uploadFile")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void pageScriptStartsAndStopsTheUpload() throws Exception {
        // ShowUploadButton=false hides the start button, so uploads are driven only through
        // startUpload and stopUpload, as a page script would do.
        AppletHost host = new AppletHost("UploadToURL=" + sUploadToURL, "ShowUploadButton=false");
        host.applet.init();
        host.applet.start();
        final Thread waiting = waitingThread();
        host.choose("添加文件", AppletHost.image(folder.getRoot(), "a.png", 1), AppletHost.image(folder.getRoot(), "b.png", 1));

        // 没有上传时停止上传、上传时开始上传，都不改变上传的状态
        final JButton btnSelectFile = AppletHost.find(host.applet, JButton.class, "添加文件");
        host.applet.stopUpload();
        // The 300 ms pauses give a wrongly started upload time to show in the button state before
        // the check.
        Thread.sleep(300);
        assertTrue(btnSelectFile.isEnabled());

        // 接收端暂缓回复第一个文件时停止上传：第二个文件不再上传
        hold = new CountDownLatch(1);
        host.applet.startUpload();
        AppletHost.waitFor(() -> 1 == bodies.size() && waiting.getState() == Thread.State.WAITING);
        // A second startUpload during an upload must leave it running, so the add-file button
        // stays disabled.
        host.applet.startUpload();
        Thread.sleep(300);
        assertFalse(btnSelectFile.isEnabled());
        // stopUpload must re-enable the button while the reply is still held; after release, no
        // uploadFile frame remains, only one body arrived, and row 1 is still pending.
        host.applet.stopUpload();
        AppletHost.waitFor(() -> btnSelectFile.isEnabled());
        hold.countDown();
        AppletHost.waitFor(() -> !isUploading());
        assertEquals(1, bodies.size());
        assertEquals("等待上传", host.row(1).get(1));

        // Starting again sends only the remaining row, whose part is named file1.
        host.applet.startUpload();
        assertEquals("上传完毕。", AppletHost.answerMessage());
        assertEquals(2, bodies.size());
        assertTrue(bodies.get(1).contains("name=\"file1\""));

        // stop() must end the waiting thread within 10 seconds.
        host.applet.stop();
        waiting.join(10000);
        assertFalse(waiting.isAlive());

        // 再次显示网页时，start()启动新的等待线程
        host.applet.start();
        waitingThread();
        host.applet.stop();
    }
}
