/*
 * Hosts the applet under test the way a page and the Java plugin would: it passes name=value
 * parameters through an AppletStub, presses buttons found by their text, drives the applet's file
 * chooser, and reads and closes option-pane messages. Each click is posted to the Swing event
 * thread and followed by an empty invokeAndWait. The caller therefore resumes once the handler has
 * run, or once it has opened a modal dialog. The static helpers find components by a depth-first
 * search and poll a condition every 20 ms, so tests can wait for work done on other threads.
 */
package fileupload;

import static org.junit.Assert.fail;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * 测试用的宿主：像网页和Java插件一样加载Applet，按下它的按钮，并回答它弹出的对话框。
 */
class AppletHost {

    final uploadJApplet applet = new uploadJApplet();
    final HashMap<String, String> paramMap = new HashMap<String, String>();

    /**
     * 以网页的参数（“名称=值”）创建Applet。
     */
    AppletHost(String... params) {
        for (String sParam : params) {
            int i = sParam.indexOf('=');
            paramMap.put(sParam.substring(0, i), sParam.substring(i + 1));
        }
        applet.setStub(new AppletStub() {
            public boolean isActive() {
                return true;
            }

            public URL getDocumentBase() {
                return null;
            }

            public URL getCodeBase() {
                return null;
            }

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
    }

    /**
     * 在Swing事件线程中按下按钮，等到它做完或弹出对话框。
     */
    void click(String sText) throws Exception {
        final AbstractButton button = find(applet, AbstractButton.class, sText);
        // doClick is posted with invokeLater rather than invokeAndWait, so the test thread is not
        // blocked until a modal dialog opened by the click closes. The empty invokeAndWait still
        // returns while such a dialog shows, because the modal loop keeps dispatching events.
        EventQueue.invokeLater(() -> button.doClick());
        EventQueue.invokeAndWait(() -> { });
    }

    /**
     * 按下添加文件或添加目录，在文件选取对话框中选中这些文件并确认。
     */
    void choose(String sButton, File... files) throws Exception {
        click(sButton);
        // The click handler shows the chooser, so this waits until the field is set and its dialog
        // is on screen before touching it.
        waitFor(() -> null != applet.fc && applet.fc.isShowing());
        // Selection and approval run on the event thread while the chooser is open;
        // approveSelection closes it so the click handler can go on with the chosen files.
        EventQueue.invokeAndWait(() -> {
            applet.fc.setSelectedFiles(files);
            applet.fc.approveSelection();
        });
        EventQueue.invokeAndWait(() -> { });
    }

    /**
     * 文件列表中一行的各列文字。
     */
    List<String> row(int iRow) {
        List<String> cells = new ArrayList<String>();
        // Only the first five columns are read, and String.valueOf turns a null cell into the text
        // "null".
        for (int i = 0; i < 5; i++) {
            cells.add(String.valueOf(table().getValueAt(iRow, i)));
        }
        return cells;
    }

    JTable table() {
        // Gives the first JTable in the applet, or null when there is none.
        return find(applet, JTable.class, null);
    }

    /**
     * 在目录中生成一个测试用的文件，内容为各不相同的字节。
     */
    static File image(File folder, String sName, int iSize) throws IOException {
        File f = new File(folder, sName);
        // Missing parent folders are created, so a name such as "sub.png/f.png" makes a subfolder.
        f.getParentFile().mkdirs();
        byte[] data = new byte[iSize];
        for (int i = 0; i < iSize; i++) {
            // Byte i holds i mod 251; for example, byte 300 holds 49.
            data[i] = (byte) (i % 251);
        }
        Files.write(f.toPath(), data);
        return f;
    }

    /**
     * 等待弹出的消息，读出它的文字并关闭它。
     */
    static String answerMessage() throws Exception {
        // A one-element array lets the polling lambda hand back the pane it found.
        final JOptionPane[] pane = new JOptionPane[1];
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                // Any showing dialog that holds a JOptionPane counts; the assignment inside the
                // test keeps the pane of the first such dialog.
                if (w instanceof JDialog && w.isShowing() && null != (pane[0] = find((JDialog) w, JOptionPane.class, null))) {
                    return true;
                }
            }
            return false;
        });
        // The dialog is disposed on the event thread, and the message is then read from the pane
        // object itself.
        EventQueue.invokeAndWait(() -> SwingUtilities.getWindowAncestor(pane[0]).dispose());
        return String.valueOf(pane[0].getMessage());
    }

    /**
     * 在容器中找出某类组件；给出文字时，找出显示这个文字的按钮。
     */
    static <T extends Component> T find(Container container, Class<T> type, String sText) {
        for (Component c : container.getComponents()) {
            // With text given, a match of the wanted type is cast to AbstractButton to read its
            // text, so a non-button type with text throws ClassCastException; the first match in
            // depth-first order wins.
            if (type.isInstance(c) && (null == sText || sText.equals(((AbstractButton) c).getText()))) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T found = find((Container) c, type, sText);
                if (null != found) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * 等待条件成立，最多10秒。
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // 500 tries with 20 ms sleeps make about 10 seconds, plus whatever time the condition
        // itself takes.
        for (int i = 0; i < 500; i++) {
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("等待超时");
    }
}
