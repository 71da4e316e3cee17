/*
 * 网页和浏览器Java插件的替身：代替嵌入Applet的网页（<applet>标记及其<param>参数）、
 * 调用init()、start()、stop()、destroy()的Java插件，以及调用Applet公共方法的网页脚本。
 * 用法（先执行 mvn package）：
 * java -cp "target/classes:target/lib/*" stubs/UploadPage.java UploadToURL=http://localhost:8080/upload [ShowUploadButton=false]
 * 标准输入的每一行是网页脚本的一次调用：setCookieLine 文本、getCookieLine、addFormItem 名称 值、
 * getFormItem 名称、startUpload、stopUpload。
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import fileupload.uploadJApplet;

@SuppressWarnings("removal")
public class UploadPage {

    public static void main(String[] args) throws Exception {
        // 网页中的<param>参数，每个“名称=值”参数为一项
        final HashMap<String, String> paramMap = new HashMap<String, String>();
        for (String sArg : args) {
            int i = sArg.indexOf('=');
            paramMap.put(sArg.substring(0, i), sArg.substring(i + 1));
        }

        final uploadJApplet applet = new uploadJApplet();
        final JFrame frame = new JFrame("uploadJApplet");
        applet.setStub(new AppletStub() {
            // isActive always answers true in this stub, whereas the Java plugin reports true only
            // between start() and stop().
            public boolean isActive() {
                return true;
            }

            // The document base, code base and applet context are all null in this stub, while the
            // Java plugin gives the page URL, the applet's code URL and a context for the page.
            public URL getDocumentBase() {
                return null;
            }

            public URL getCodeBase() {
                return null;
            }

            // Names are looked up case-sensitively in the HashMap, unlike the plugin, where
            // Applet.getParameter ignores the case of the name.
            public String getParameter(String sName) {
                return paramMap.get(sName);
            }

            public AppletContext getAppletContext() {
                return null;
            }

            public void appletResize(int iWidth, int iHeight) {
                applet.setSize(iWidth, iHeight);
            }
        });

        SwingUtilities.invokeAndWait(() -> {
            applet.setPreferredSize(new java.awt.Dimension(540, 300));
            frame.add(applet);
            frame.pack();
            frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            frame.addWindowListener(new java.awt.event.WindowAdapter() {
                @Override
                public void windowClosing(java.awt.event.WindowEvent e) {
                    applet.stop();
                    applet.destroy();
                    System.exit(0);
                }
            });
            frame.setVisible(true);
        });

        // 与Java插件一样，在Swing事件线程之外调用init()和start()
        applet.init();
        applet.validate();
        applet.start();

        // 网页脚本对Applet公共方法的调用
        PrintStream out = new PrintStream(System.out, true, "UTF-8");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String sLine;
        while (null != (sLine = in.readLine())) {
            String[] words = sLine.trim().split(" ", 3);
            String sArgument = words.length > 1 ? sLine.trim().substring(words[0].length() + 1) : "";
            switch (words[0]) {
                case "setCookieLine":
                    applet.setCookieLine(sArgument);
                    break;
                case "getCookieLine":
                    out.println(applet.getCookieLine());
                    break;
                case "addFormItem":
                    applet.addFormItem(words[1], words.length > 2 ? words[2] : "");
                    break;
                case "getFormItem":
                    out.println(applet.getFormItem(sArgument));
                    break;
                case "startUpload":
                    applet.startUpload();
                    break;
                case "stopUpload":
                    applet.stopUpload();
                    break;
                default:
                    out.println("未知的调用：" + sLine);
            }
        }
    }
}
