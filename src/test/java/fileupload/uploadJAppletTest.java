/*
 * Tests the applet's startup and the editing of its file list through AppletHost. A placeholder
 * upload URL is used, since nothing is sent. Each test builds a fresh host and calls init() on the
 * test thread. Files come from a temporary folder via AppletHost.image, and rows are read back as
 * column text in the order index, status, name, size, path.
 */
package fileupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JProgressBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 启动Applet和编辑文件列表（添加文件、添加目录、删除选中、清除列表）的测试。
 */
public class uploadJAppletTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AppletHost started() {
        AppletHost host = new AppletHost("UploadToURL=http://localhost/upload");
        host.applet.init();
        return host;
    }

    @Test
    public void initShowsButtonsTableAndProgressBar() {
        AppletHost host = started();
        for (String sText : new String[]{"添加文件", "添加目录", "删除选中", "清除列表", "开始上传"}) {
            assertTrue(sText, AppletHost.find(host.applet, JButton.class, sText).isVisible());
        }
        List<String> columns = new ArrayList<String>();
        for (int i = 0; i < host.table().getColumnCount(); i++) {
            columns.add(host.table().getColumnName(i));
        }
        assertEquals(Arrays.asList("序号", "状态", "文件名", "大小", "路径"), columns);
        assertNotNull(AppletHost.find(host.applet, JProgressBar.class, null));
    }

    @Test
    public void initReadsPageParameters() throws Exception {
        final AppletHost host = new AppletHost();
        // Without an UploadToURL parameter, init() shows a message dialog, so it runs on another
        // thread while answerMessage waits for the dialog and closes it.
        new Thread(() -> host.applet.init()).start();
        assertEquals("请设置上传地址的参数。", AppletHost.answerMessage());

        AppletHost hidden = new AppletHost("UploadToURL=http://localhost/upload", "ShowUploadButton=false");
        hidden.applet.init();
        assertFalse(AppletHost.find(hidden.applet, JButton.class, "开始上传").isVisible());
    }

    @Test
    public void addFilesAddsEachPathOnce() throws Exception {
        AppletHost host = started();
        File a = AppletHost.image(folder.getRoot(), "a.png", 10);
        File b = AppletHost.image(folder.getRoot(), "b.JPG", 2048);
        host.choose("添加文件", a, b);
        // Indexes start at 1; a size under 1 KB shows in bytes and larger ones in KB, so 10 gives
        // "10 B" and 2048 gives "2 KB".
        assertEquals(Arrays.asList("1", "等待上传", "a.png", "10 B", a.getAbsolutePath()), host.row(0));
        assertEquals(Arrays.asList("2", "等待上传", "b.JPG", "2 KB", b.getAbsolutePath()), host.row(1));

        // Choosing a path already in the list adds no row.
        host.choose("添加文件", a);
        assertEquals(2, host.table().getRowCount());
    }

    @Test
    public void addFolderAddsItsImagesOnly() throws Exception {
        AppletHost host = started();
        AppletHost.image(folder.getRoot(), "c.bmp", 1);
        AppletHost.image(folder.getRoot(), "d.gif", 1);
        AppletHost.image(folder.getRoot(), "e.txt", 1);
        // A subfolder named like an image, holding an image: the expected list has neither, so
        // only image files directly in the chosen folder are added.
        AppletHost.image(folder.getRoot(), "sub.png/f.png", 1);
        host.choose("添加目录", folder.getRoot());
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < host.table().getRowCount(); i++) {
            names.add(host.row(i).get(2));
        }
        // Sorting removes any dependence on the order in which the folder lists its files.
        Collections.sort(names);
        assertEquals(Arrays.asList("c.bmp", "d.gif"), names);
    }

    @Test
    public void deleteSelectedRemovesRowsAndRenumbers() throws Exception {
        AppletHost host = started();
        File a = AppletHost.image(folder.getRoot(), "a.png", 1);
        File b = AppletHost.image(folder.getRoot(), "b.png", 1);
        File c = AppletHost.image(folder.getRoot(), "c.png", 1);
        host.choose("添加文件", a, b, c);
        // Selects only the middle row, b.png.
        host.table().setRowSelectionInterval(1, 1);
        host.click("删除选中");
        assertEquals(Arrays.asList("1", "等待上传", "a.png"), host.row(0).subList(0, 3));
        assertEquals(Arrays.asList("2", "等待上传", "c.png"), host.row(1).subList(0, 3));

        // 删除的文件也离开了上传列表，所以可以再次添加
        host.choose("添加文件", b);
        // Re-adding b.png puts it at the end with index 3, after the two renumbered rows.
        assertEquals(Arrays.asList("3", "等待上传", "b.png"), host.row(2).subList(0, 3));
    }

    @Test
    public void clearEmptiesTheList() throws Exception {
        AppletHost host = started();
        File a = AppletHost.image(folder.getRoot(), "a.png", 1);
        host.choose("添加文件", a, AppletHost.image(folder.getRoot(), "b.png", 1));
        host.click("清除列表");
        assertEquals(0, host.table().getRowCount());

        // After clearing, numbering starts again at 1 and a file from the old list can be added
        // once more.
        host.choose("添加文件", a);
        assertEquals(Arrays.asList("1", "等待上传", "a.png"), host.row(0).subList(0, 3));
    }
}
