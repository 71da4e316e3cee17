/*
 * Accepts directories and files whose lower-cased extension is bmp, gif, jpg or png, so one filter
 * object can serve both a Swing file chooser and File.listFiles; setting showDirectory(false)
 * makes it reject directories.
 */
package fileupload;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * 图像文件过滤器，用于文件选取对话框。
 */
public class ImageFileFilter extends FileFilter implements java.io.FileFilter {

    /**
     * Every extension sits between pipes, so the lookup "|" + ex + "|" only matches a whole entry:
     * "jp" or "pn" is not found.
     */
    private final String sExtensionList = "|bmp|gif|jpg|png|";
    /**
     * 是否在列表中显示目录项。
     */
    private boolean bShowDirectory = true;

    @Override
    public boolean accept(File f) {
        if (null != f) {
            if (f.isDirectory()) {
                return bShowDirectory;
            }
            String ex = getExtension(f);
            if (null != ex && sExtensionList.indexOf("|" + ex + "|") > -1) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getDescription() {
        return "图像文件（bmp|gif|jpg|png）";
    }

    /**
     * 设置是否显示目录项。
     * @param b true：显示目录项；false：不显示目录项。
     */
    public void showDirectory(boolean b) {
        this.bShowDirectory = b;
    }

    /**
     * 获取文件名的扩展部分（如：txt、html等）。
     *
     * @param f 文件对象。
     * @return 扩展名。
     */
    private String getExtension(File f) {
        if (null != f) {
            String filename = f.getName();
            int i = filename.lastIndexOf('.');
            // A dot at index 0 (".png") or as the last character ("photo.") yields no extension,
            // so such files are rejected.
            if (i > 0 && i < filename.length() - 1) {
                return filename.substring(i + 1).toLowerCase();
            }
        }
        return null;
    }
}
