/*
 * Offers two static helpers over java.io.File: a depth-first delete of a path with everything
 * below it, and a listing of a folder's direct entries in a stable, write-order sequence.
 */
package com.garsalix.ofd.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 文件工具类
 */
public class FileUtil {

    /**
     * 删除文件夹及其下所有文件
     */
    public static void deleteFolder(String path) {
        delete(new File(path));
    }

    private static void delete(File file) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion
        // there.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // Runs only after the children, because File.delete removes a directory only when it is
        // empty.
        file.delete();
    }

    /**
     * 获取文件夹下的文件，按写入先后（修改时间，其次文件名长度、文件名）排序
     */
    public static List<File> getFileSort(String path) {
        File[] files = new File(path).listFiles();
        // A missing or non-directory path yields an empty list instead of null.
        List<File> list = files == null ? new ArrayList<File>() : new ArrayList<File>(Arrays.asList(files));
        Collections.sort(list, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Equal modification times fall back to name length, then to name order; a_10 and
                // a_9 with equal times come out a_9, a_10.
                int c = Long.compare(a.lastModified(), b.lastModified());
                if (c == 0) {
                    c = Integer.compare(a.getName().length(), b.getName().length());
                }
                return c != 0 ? c : a.getName().compareTo(b.getName());
            }
        });
        return list;
    }
}
