/*
 * Applet that lets the user collect readable image files into a table and sends each one as its
 * own multipart/form-data request to the address given by the UploadToURL parameter. fileList
 * holds absolute paths in the same order as the table rows, so a row index is also a list index,
 * and the status column (index 1) marks a file as done only when it reads exactly "100%".
 * Uploading runs as a chain: doUpload resets counters and calls uploadNextFile, which starts a
 * thread running uploadFile, whose finally block calls updateProgress, which either finishes or
 * calls uploadNextFile again. A second doUpload call interrupts the worker and sets bIsThreadStop
 * so the chain ends. When ShowUploadButton is not "true", start() runs a thread that waits on its
 * own monitor and calls doUpload each time startUpload or stopUpload notifies it.
 */
package fileupload;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.JApplet;
import javax.swing.JFileChooser;
import javax.swing.table.DefaultTableModel;

/**
 * 简易的文件上传Applet。
 */
@SuppressWarnings("serial")
public class uploadJApplet extends JApplet {

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnDeleteAll;
    private javax.swing.JButton btnDeleteSelected;
    private javax.swing.JButton btnSelectFile;
    private javax.swing.JButton btnSelectFolder;
    private javax.swing.JButton btnUpload;
    private javax.swing.JScrollPane fileListPanel;
    private javax.swing.JTable fileListTable;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JProgressBar progressBar;
    // End of variables declaration//GEN-END:variables

    /**
     * Applet初始化。
     */
    @Override
    public void init() {
        // A failure to load the Windows look and feel is only logged; the applet carries on with
        // the default look and feel.
        try {
            javax.swing.UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
        } catch (ClassNotFoundException ex) {
            java.util.logging.Logger.getLogger(uploadJApplet.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(uploadJApplet.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(uploadJApplet.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(uploadJApplet.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }

        this.resize(540, 300);
        try {
            // invokeAndWait builds the components on the event dispatch thread and blocks until
            // that is done, so btnUpload exists before the parameter handling below hides it.
            java.awt.EventQueue.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    initComponents();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // When the parameter is missing, a dialog is shown and init returns early, so
        // ShowUploadButton is never read and the upload button stays visible.
        sUploadToURL = getParameter("UploadToURL");
        if (null == sUploadToURL) {
            javax.swing.JOptionPane.showMessageDialog(this.rootPane, "请设置上传地址的参数。");
            return;
        }

        // Any value other than "true" (case-insensitive) hides the button and switches to
        // notify-driven uploading through start(); an absent parameter keeps the button.
        String sShowUploadButton = getParameter("ShowUploadButton");
        if (sShowUploadButton != null) {
            if (!sShowUploadButton.toLowerCase().equals("true")) {
                btnUpload.setVisible(false);
                bShowUploadButton = false;
            }
        }
    }

    /** This method is called from within the init() method to
     * initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        btnSelectFile = new javax.swing.JButton();
        btnSelectFolder = new javax.swing.JButton();
        btnUpload = new javax.swing.JButton();
        fileListPanel = new javax.swing.JScrollPane();
        fileListTable = new javax.swing.JTable();
        btnDeleteSelected = new javax.swing.JButton();
        btnDeleteAll = new javax.swing.JButton();
        progressBar = new javax.swing.JProgressBar();
        jLabel1 = new javax.swing.JLabel();

        btnSelectFile.setText("添加文件");
        btnSelectFile.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSelectFileActionPerformed(evt);
            }
        });

        btnSelectFolder.setText("添加目录");
        btnSelectFolder.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSelectFolderActionPerformed(evt);
            }
        });

        btnUpload.setText("开始上传");
        btnUpload.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnUploadActionPerformed(evt);
            }
        });

        // None of the five columns is editable; column 1 carries the status text that doUpload and
        // uploadNextFile compare against "100%".
        fileListTable.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "序号", "状态", "文件名", "大小", "路径"
            }
        ) {
            Class[] types = new Class [] {
                java.lang.Integer.class, java.lang.String.class, java.lang.String.class, java.lang.Object.class, java.lang.String.class
            };
            boolean[] canEdit = new boolean [] {
                false, false, false, false, false
            };

            @Override
            public Class getColumnClass(int columnIndex) {
                return types [columnIndex];
            }

            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        fileListPanel.setViewportView(fileListTable);
        // Columns 0 to 3 get fixed maximum widths; the path column has only a preferred width, so
        // it takes up any extra width.
        fileListTable.getColumnModel().getColumn(0).setPreferredWidth(50);
        fileListTable.getColumnModel().getColumn(0).setMaxWidth(50);
        fileListTable.getColumnModel().getColumn(1).setPreferredWidth(80);
        fileListTable.getColumnModel().getColumn(1).setMaxWidth(80);
        fileListTable.getColumnModel().getColumn(2).setPreferredWidth(120);
        fileListTable.getColumnModel().getColumn(2).setMaxWidth(120);
        fileListTable.getColumnModel().getColumn(3).setPreferredWidth(80);
        fileListTable.getColumnModel().getColumn(3).setMaxWidth(80);
        fileListTable.getColumnModel().getColumn(4).setPreferredWidth(200);

        btnDeleteSelected.setText("删除选中");
        btnDeleteSelected.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnDeleteSelectedActionPerformed(evt);
            }
        });

        btnDeleteAll.setText("清除列表");
        btnDeleteAll.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnDeleteAllActionPerformed(evt);
            }
        });

        jLabel1.setText("上传进度：");

        // GroupLayout from the org.jdesktop.layout package; the list pane is fixed at 511 by 231
        // and the progress bar at 387 wide.
        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(layout.createSequentialGroup()
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(btnSelectFile)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(btnSelectFolder)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(btnDeleteSelected)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(btnDeleteAll)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(btnUpload))
                    .add(fileListPanel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 511, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(layout.createSequentialGroup()
                        .add(jLabel1)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(progressBar, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 387, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(btnSelectFile)
                    .add(btnSelectFolder)
                    .add(btnDeleteSelected)
                    .add(btnDeleteAll)
                    .add(btnUpload))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(fileListPanel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 231, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                    .add(progressBar, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(jLabel1))
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * One chooser is shared with the folder button, so selection mode is set again on each click,
     * because the folder handler switches it to directories.
     */
    private void btnSelectFileActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSelectFileActionPerformed
        if (null == fc) {
            fc = new JFileChooser();
        }
        fc.setMultiSelectionEnabled(true);
        fc.setDialogTitle("选择文件..");
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fc.setFileFilter(new ImageFileFilter());
        int iBack = fc.showOpenDialog(null);
        if (iBack == JFileChooser.APPROVE_OPTION) {
            File[] files = fc.getSelectedFiles();
            // New rows are numbered on from the current list size: with 3 files listed, the next
            // added file gets number 4.
            lastFileNumber = fileList.size();
            for (File f : files) {
                addFileToList(f);
            }
        }
    }//GEN-LAST:event_btnSelectFileActionPerformed

    private void btnUploadActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnUploadActionPerformed
        doUpload();
    }//GEN-LAST:event_btnUploadActionPerformed

    /**
     * 开始上传；如果已经开始上传，则停止上传。
     */
    private void doUpload() {
        // Stop branch: the interrupt is seen by uploadFile between chunks, and bIsThreadStop keeps
        // its finally block from calling updateProgress and keeps uploadNextFile from starting
        // another thread.
        if (bIsUploadStart) {
            thread.interrupt();
            bIsThreadStop = true;
            btnSelectFile.setEnabled(true);
            btnSelectFolder.setEnabled(true);
            btnDeleteSelected.setEnabled(true);
            btnDeleteAll.setEnabled(true);
            btnUpload.setText("开始上传");
            bIsUploadStart = false;
            return;
        }

        if (fileList.size() == 0) {
            javax.swing.JOptionPane.showMessageDialog(this.rootPane, "还没有添加文件呢。");
            return;
        }

        DefaultTableModel model = (DefaultTableModel) fileListTable.getModel();
        int iRowCount = model.getRowCount();

        // Only rows reading exactly "100%" count; an in-progress row reads like "43 %" with a
        // space, so a stopped file's row does not match and is sent again from the start.
        iCompletedCount = 0;
        for (int i = 0; i < iRowCount; i++) {
            if (model.getValueAt(i, 1).equals("100%")) {
                iCompletedCount++;
            }
        }

        if (iCompletedCount == fileList.size()) {
            javax.swing.JOptionPane.showMessageDialog(this.rootPane, "所有文件都已经上传完毕。");
            return;
        }

        // Example: 2 of 5 files done gives round(0.4 * 100) = 40.
        int iPersent = Math.round((0.0F + iCompletedCount) / fileList.size() * 100);
        progressBar.setValue(iPersent);
        progressBar.setStringPainted(true);

        // Starts at -1 because uploadNextFile increments before use, so the first look is at row
        // 0.
        iNextFileIndex = -1;
        btnSelectFile.setEnabled(false);
        btnSelectFolder.setEnabled(false);
        btnDeleteSelected.setEnabled(false);
        btnDeleteAll.setEnabled(false);

        btnUpload.setText("停止上传");
        bIsUploadStart = true;
        bIsThreadStop = false;
        uploadNextFile();
    }

    /**
     * Rows are removed from the last one down, so the indices still to be removed stay valid.
     */
    private void btnDeleteAllActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnDeleteAllActionPerformed
        if (fileList.size() > 0) {
            fileList.clear();
            DefaultTableModel model = (DefaultTableModel) fileListTable.getModel();
            for (int i = model.getRowCount() - 1; i >= 0; i--) {
                model.removeRow(i);
            }
            progressBar.setValue(0);
        }
    }//GEN-LAST:event_btnDeleteAllActionPerformed

    /**
     * getSelectedRows returns ascending indices; removing from the end keeps earlier indices
     * valid, and removing the same index from fileList keeps list and rows aligned. Column 0 is
     * then renumbered 1..n.
     */
    private void btnDeleteSelectedActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnDeleteSelectedActionPerformed
        if (fileList.size() > 0) {
            DefaultTableModel model = (DefaultTableModel) fileListTable.getModel();

            int[] selectedRows = fileListTable.getSelectedRows();
            for (int i = selectedRows.length - 1; i >= 0; i--) {
                model.removeRow(selectedRows[i]);
                fileList.remove(selectedRows[i]);
            }
            for (int i = 0; i < model.getRowCount(); i++) {
                model.setValueAt(i + 1, i, 0);
            }

            if (fileList.size() == 0) {
                progressBar.setValue(0);
            }
        }
    }//GEN-LAST:event_btnDeleteSelectedActionPerformed

    /**
     * Only files directly inside the chosen directory are added; the filter hides subdirectories,
     * so they are not descended into.
     */
    private void btnSelectFolderActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSelectFolderActionPerformed
        if (null == fc) {
            fc = new JFileChooser();
        }
        fc.setDialogTitle("选择目录..");
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        int iBack = fc.showOpenDialog(null);
        if (iBack == JFileChooser.APPROVE_OPTION) {
            File folder = fc.getSelectedFile();
            lastFileNumber = fileList.size();
            ImageFileFilter filter = new ImageFileFilter();
            filter.showDirectory(false);
            File[] files = folder.listFiles(filter);
            for (File f : files) {
                addFileToList(f);
            }
        }
    }//GEN-LAST:event_btnSelectFolderActionPerformed
    /**
     * 文件选择对话框。
     */
    JFileChooser fc = null;
    /**
     * 文件列表的最后一个文件的序号，用于为新的文件添加序号。
     */
    private long lastFileNumber = 0;
    /**
     * 回车换行符。
     */
    private final String CrLf = "\r\n";
    /**
     * 用于HTTP请求。
     */
    private String twoHyphens = "--";
    /**
     * 用于HTTP请求。
     */
    private String boundary = null;
    /**
     * 上传文件的最大分片尺寸（256KB）。
     */
    private int iBufferSize = 1024 * 256;
    /**
     * 保存要上传的文件列表。
     */
    private ArrayList<String> fileList = new ArrayList<String>();
    /**
     * 文件上传的接收地址。
     * 将会由init()方法中被赋值。
     */
    private String sUploadToURL = "";
    /**
     * 下一个要上传的文件在文件列表中的下标值。
     */
    private int iNextFileIndex = -1;
    /**
     * 已经成功上传的文件数量。
     * 用于更新进度条。
     */
    private int iCompletedCount;
    /**
     * 上传文件的线程。
     */
    private Thread thread = null;
    /**
     * 标识上传文件的线程是否需要中止。
     */
    private boolean bIsThreadStop = false;
    /**
     * 标识是否已经开始上传了。
     */
    private boolean bIsUploadStart = false;
    /**
     * 上传请求附带的Cookie。格式与浏览器请求标头的Cookie相同。
     */
    private String sCookieLine = "";
    /**
     * 用于存放Form中的其它表单项目（以“名-值”的形式存放）。<p>
     * 表单项目需要在文件上传前加入，才会随上传请求发送。
     */
    private HashMap<String, String> formItemMap = new HashMap<String, String>();
    /**
     * 等待上传通知的线程，仅在隐藏上传按钮时使用。
     */
    private Thread jsUploadThread = null;
    /**
     * 标识是否需要停止Applet线程。
     */
    private boolean bIsAppletStop = false;
    /**
     * 是否显示文件上传按钮。隐藏按钮时，通过startUpload()启动文件上传。
     */
    private boolean bShowUploadButton = true;

    /**
     * 生成HTTP请求分隔边界。
     *
     * @return HTTP请求分隔边界字符串。
     */
    private String createBoundary() {
        // The boundary is a run of dashes followed by the current time in radix 11; uploadFile
        // makes a new one for each request.
        return "---------------------------" + Long.toString(System.currentTimeMillis(), 11);
    }

    /**
     * 上传文件列表中下一个文件。
     */
    private void uploadNextFile() {
        iNextFileIndex++;

        // 跳过已经上传完毕的文件
        DefaultTableModel model = (DefaultTableModel) fileListTable.getModel();
        // Example: rows 0 and 1 at "100%" and row 2 at "出错" move the index from 0 to 2.
        while (iNextFileIndex < fileList.size() && model.getValueAt(iNextFileIndex, 1).equals("100%")) {
            iNextFileIndex++;
        }
        if (iNextFileIndex >= fileList.size()) {
            doUpload(); // 每个文件都已上传过，但有文件出错：停止上传
            return;
        }

        // Final copies are needed so the anonymous thread can capture the file and its row.
        final File f = new File(fileList.get(iNextFileIndex));
        final int iRow = iNextFileIndex;

        // Checked after the index moves, so a stop request started no new thread.
        if (bIsThreadStop) {
            return;
        }
        // Each file gets a fresh thread; the field keeps only the latest one, which is the one
        // doUpload interrupts.
        thread = new Thread() {
            @Override
            public void run() {
                uploadFile(f, iRow);
            }
        };
        thread.start();
    }

    /**
     * 上传一个文件。
     *
     * @param f 要上传的文件。
     * @param iRow 这个文件在文件列表的行号。
     */
    private void uploadFile(File f, int iRow) {
        DefaultTableModel model = (DefaultTableModel) fileListTable.getModel();
        // The worker thread writes status text straight into the shared table model.
        model.setValueAt("开始上传", iRow, 1);

        DataOutputStream out = null;
        FileInputStream fileIn = null;
        BufferedReader in = null;

        boolean bIsError = false;
        try {
            URL url = new URL(sUploadToURL);
            URLConnection conn = url.openConnection();

            // The boundary goes into a shared field that the body writing below reads, so it must
            // be set before any part is written.
            boundary = createBoundary();
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            // 上传到服务器的Cookie
            if (sCookieLine.length() > 0) {
                // The Cookie header is sent only when setCookieLine was given a non-empty string.
                conn.setRequestProperty("Cookie", sCookieLine);
            }
            // 上传到服务器的Cookie完毕

            conn.setDoOutput(true);
            // Output must be enabled before getOutputStream is called on the next line.
            conn.setDoInput(true);

            out = new DataOutputStream(conn.getOutputStream());

            // 上传Form中其它表单项目
            if (!formItemMap.isEmpty()) {
                // Each form item becomes one part: boundary line, Content-Disposition, blank line,
                // GBK value bytes, CRLF. HashMap iteration gives no fixed part order, and the
                // items go with every file's request.
                Set<Map.Entry<String, String>> entrySet = formItemMap.entrySet();
                for (Map.Entry<String, String> entry : entrySet) {
                    out.writeBytes(twoHyphens);
                    out.writeBytes(boundary);
                    out.writeBytes(CrLf);
                    // writeBytes keeps only the low eight bits of each char, so the name is sent
                    // unchanged only when it is ASCII; the value and the file name are GBK-encoded
                    // instead.
                    out.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey() + "\""); // name为表单项目的名字
                    out.writeBytes(CrLf);
                    out.writeBytes(CrLf);
                    out.write(entry.getValue().getBytes("GBK"));
                    out.writeBytes(CrLf);
                }
            }
            // 表单项目上传完毕

            out.writeBytes(twoHyphens);
            out.writeBytes(boundary);
            out.writeBytes(CrLf);
            // Each part name carries the row index, e.g. row 2 is sent as "file2".
            out.writeBytes("Content-Disposition: form-data; name=\"file" + iRow + "\"; filename=\""); // name为文件控件的标识字符串（不可重复）
            out.write(f.getName().getBytes("GBK")); // filename为要上传的文件名（GBK编码）
            out.writeBytes("\"");
            out.writeBytes(CrLf);
            out.writeBytes("Content-Type: ");
            out.writeBytes(getFileContentType(f.getName()));
            out.writeBytes(CrLf);
            out.writeBytes(CrLf);
            // The part headers are flushed before the file bytes follow.
            out.flush();

            long lTotalSize = f.length();
            float fTransferSize = 0;
            fileIn = new FileInputStream(f);
            // The chunk is the smaller of the bytes available and 256 KB. For a 600 KB file: 256
            // KB, 256 KB, 88 KB, then available() is 0, read of length 0 returns 0 and the loop
            // ends.
            int iTrueBufferSize = Math.min(fileIn.available(), iBufferSize);
            byte[] buffer = new byte[iTrueBufferSize];
            int iBytesRead = fileIn.read(buffer, 0, iTrueBufferSize);
            while (iBytesRead > 0) {
                // The interrupt flag is checked once per chunk; returning here still runs the
                // finally block, which closes the streams and skips updateProgress because
                // bIsThreadStop is set.
                if (Thread.currentThread().isInterrupted()) {
                    model.setValueAt("中止", iRow, 1);
                    bIsThreadStop = true;
                    return;
                }
                out.write(buffer, 0, iBytesRead);
                out.flush();
                fTransferSize += iBytesRead;
                // Example: 256 KB sent of 600 KB gives round(42.67) = 43, shown as "43 %".
                String sPersent = "" + Math.round(fTransferSize / lTotalSize * 100);
                model.setValueAt(sPersent + " %", iRow, 1);
                
                iTrueBufferSize = Math.min(fileIn.available(), iBufferSize);
                iBytesRead = fileIn.read(buffer, 0, iTrueBufferSize);
            }
            fileIn.close();

            out.writeBytes(CrLf);
            // The closing delimiter is the boundary with "--" on both sides.
            out.writeBytes(twoHyphens + boundary + twoHyphens + CrLf);
            out.flush();
            out.close();

            // The row is marked done before the reply is read; this exact "100%" is the completion
            // marker, and an exception while reading the reply later overwrites it with "出错".
            model.setValueAt("100%", iRow, 1);
            in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            // Reply lines are printed to standard output until the stream ends or an empty line is
            // read.
            String s = in.readLine();
            while (null != s && s.length() > 0) {
                System.out.println(s);
                s = in.readLine();
            }
            in.close();
            in = null;
        } catch (IOException ex) {
            ex.printStackTrace();
            // The failed row keeps an error status rather than "100%", so it is tried again on the
            // next start, and bIsError keeps it out of iCompletedCount.
            model.setValueAt("出错", iRow, 1);
            bIsError = true;
        } catch (AccessControlException ace) {
            ace.printStackTrace();
            // Raised when a security manager refuses access to the file or connection.
            model.setValueAt("文件访问出错", iRow, 1);
            bIsError = true;
        } finally {
            // Each close has its own try, so a stream that was never opened (still null) or is
            // already closed throws into an empty handler instead of stopping the other closes.
            try {
                out.close();
                out = null;
            } catch (Exception ex) {
                out = null;
            }
            try {
                fileIn.close();
                fileIn = null;
            } catch (Exception ex) {
                fileIn = null;
            }
            try {
                in.close();
                in = null;
            } catch (Exception ex) {
                in = null;
            }
            // Unless stopped, the finished file is counted only on success and updateProgress
            // continues the chain from this worker thread. A failed file keeps iCompletedCount
            // below the list size, so the chain runs past the last row and uploadNextFile ends it
            // through doUpload.
            if (!bIsThreadStop) {
                if (!bIsError) {
                    iCompletedCount++;
                }
                updateProgress();
            }
        }
    }

    /**
     * 更新上传进度。
     */
    private void updateProgress() {
        // All files done: the dialog blocks until dismissed, then the buttons come back and the
        // bar is reset to 0.
        if (iCompletedCount == fileList.size()) {
            progressBar.setValue(100);
            javax.swing.JOptionPane.showMessageDialog(this.rootPane, "上传完毕。");

            btnSelectFile.setEnabled(true);
            btnSelectFolder.setEnabled(true);
            btnDeleteSelected.setEnabled(true);
            btnDeleteAll.setEnabled(true);

            btnUpload.setText("开始上传");
            bIsUploadStart = false;
            progressBar.setValue(0);
            return;
        }

        // Same percentage as in doUpload, e.g. 3 of 4 gives 75, then the next file starts.
        int iPersent = Math.round((0.0F + iCompletedCount) / fileList.size() * 100);
        progressBar.setValue(iPersent);
        uploadNextFile();
    }

    /**
     * 添加一个文件到列表中。
     *
     * @param f 要添加到文件列表中的文件。
     */
    private void addFileToList(File f) {
        // Unreadable files are skipped without notice, and a path already in the list is not added
        // twice.
        if (f.canRead()) {
            String sFilePath = f.getAbsolutePath();
            if (!fileList.contains(sFilePath)) {
                String sFileName = f.getName();
                long lFileSize = f.length();

                // 添加到文件列表（界面）
                lastFileNumber++;
                // Values follow the column order: number, status, name, size text, path.
                Object[] rowData = new Object[]{
                    lastFileNumber,
                    "等待上传",
                    sFileName,
                    formatFileSize(lFileSize),
                    sFilePath
                };
                DefaultTableModel model = (DefaultTableModel) fileListTable.getModel();
                // The row and the path are appended together, so a row index always equals the
                // list index of its path.
                model.addRow(rowData);

                // 添加到文件列表（内部）
                fileList.add(sFilePath);
            }
        }
    }

    /**
     * 返回带单位（B、KB、MB、GB）的文件大小字符串。
     * 
     * @param fileSize 文件大小（字节）
     * @return 带单位的文件大小
     */
    private String formatFileSize(long fileSize) {
        // Shifts round down: 1536 bytes gives 1 KB, and 5,000,000 bytes gives 4 MB (about 4.77).
        if (fileSize < 1024) {
            return fileSize + " B";
        } else if(fileSize < 1024 * 1024) {
            return (fileSize >> 10) + " KB";
        } else if(fileSize < 1024 * 1024 * 1024){
            return (fileSize >> 20) + " MB";
        } else {
            return (fileSize >> 30) + " GB";
        }
    }
    
    /**
     * 根据文件的扩展名判断文件的内容类型（用于HTTP请求中的content-type字段）。
     *
     * @param sFileName 文件名称
     * @return 文件对应的内容类型字符串
     */
    private String getFileContentType(String sFileName) {
        // Any extension not listed, or a name with no usable dot, falls back to
        // application/octet-stream; matching is case-insensitive, e.g. "A.PNG" gives image/png.
        String sContentType = "application/octet-stream";
        int i = sFileName.lastIndexOf('.');
        if (i > 0 && i < sFileName.length() - 1) {
            String sExtension = sFileName.substring(i + 1).toLowerCase();
            if (sExtension.equals("jpg") || sExtension.equals("jpeg")) {
                sContentType = "image/jpeg";
            } else if (sExtension.equals("gif")) {
                sContentType = "image/gif";
            } else if (sExtension.equals("bmp")) {
                sContentType = "image/bmp";
            } else if (sExtension.equals("png")) {
                sContentType = "image/png";
            }
        }
        return sContentType;
    }

    /**
     * 设置上传请求附带的Cookie。使用方法和浏览器请求标头的Cookie相同。
     * 
     * @param s Cookie字符串
     */
    public void setCookieLine(String s) {
        // A null argument keeps the previous value; an empty string is stored and turns the Cookie
        // header off.
        if (null == s) {
            return;
        }
        this.sCookieLine = s;
    }

    /**
     * 获取当前的Cookie列表（字符串）。
     * 
     * @return Cookie字符串
     */
    public String getCookieLine() {
        return this.sCookieLine;
    }

    /**
    * 加入一个表单项目。<p>
    * 表单项目需要在文件上传前加入。
    * 
    * @param sName 表单项目名称
    * @param sValue 表单项目值
    */
    public void addFormItem(String sName, String sValue) {
        // Null or empty names and null values are ignored; adding an existing name replaces its
        // value.
        if (null == sName || null == sValue) {
            return;
        }
        
        if (sName.length() == 0) {
            return;
        }
        
        formItemMap.put(sName, sValue);
    }

    /**
     * 取得一个Form中的表单项值。
     * 
     * @param sName 表单项目名称
     * @return 上传前表单项目的值，如果无此项目，则返回空字符串
     */
    public String getFormItem(String sName) {
        // A null, empty or unknown name returns "" rather than null.
        if (null == sName || sName.length() == 0) {
            return "";
        }
        
        if (formItemMap.containsKey(sName)) {
            return formItemMap.get(sName);
        }
        
        return "";
    }
    
    /**
     * 通知上传线程开始上传。必须将上传按钮隐藏，文件上传才能执行。
     */
    public void startUpload() {
        // Ignored while an upload runs; otherwise the notify wakes the thread made in start(),
        // which calls doUpload.
        if (bIsUploadStart) {
            return;
        }
        synchronized (jsUploadThread) {
            jsUploadThread.notify();
        }
    }
    
    /**
     * 通知上传线程停止上传。
     */
    public void stopUpload() {
        // Ignored when idle; the woken thread calls doUpload, which stops the upload that is
        // running.
        if (!bIsUploadStart) {
            return;
        }
        synchronized (jsUploadThread) {
            jsUploadThread.notify();
        }
    }
    
    /**
     * 隐藏上传按钮时，启动等待上传通知的线程。
     */
    @Override
    public void start() {
        // The waiting thread exists only in hidden-button mode, and it uses its own Thread object
        // as the monitor shared with startUpload, stopUpload and stop.
        if (!bShowUploadButton) {
            bIsAppletStop = false;
            jsUploadThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!bIsAppletStop) {
                        synchronized (jsUploadThread) {
                            try {
                                // wait returns on a notify; an interrupt is logged and the loop
                                // goes on.
                                jsUploadThread.wait();
                            } catch (InterruptedException ex) {
                                java.util.logging.Logger.getLogger(uploadJApplet.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
                            }
                        }
                        
                        // Checked after waking, so the notify from stop() ends the thread without
                        // starting an upload.
                        if (bIsAppletStop) {
                            return;
                        }
                        
                        // doUpload runs on this waiting thread, not on the event dispatch thread.
                        doUpload();
                    }
                }
            });
            
            jsUploadThread.start();
        }
    }

    /**
     * 隐藏上传按钮时，结束等待上传通知的线程。
     */
    @Override
    public void stop() {
        if (!bShowUploadButton) {
            // The flag is set before the notify, so the woken thread sees it and returns.
            bIsAppletStop = true;
            synchronized (jsUploadThread) {
                jsUploadThread.notify();
            }
        }
    }
}
