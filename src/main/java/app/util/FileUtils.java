/*
 * Static file helpers: recursive deletion, creating directories and files, splitting and joining
 * paths with '/', listing a directory's entries through a name Filter, moving a file aside to a
 * timestamped backup, and reading or writing whole files as UTF-8 text with optional Base64. Most
 * failures are logged and reported as false or null rather than thrown.
 */
package app.util;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;

import app.stats.Filter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 *  Utility to handle files.
 */

public class FileUtils {
    /**
     * Delete path file or directory
     *
     * @param path file path or directory path
     * @return delete success true,fail false
     */
    public static boolean deletePath(String path) {
        // A missing path returns false. An existing file goes to deleteFile, and anything else
        // goes to deleteDirectory.
        File file = new File(path);
        if (!file.exists()) {
            Logger.info("FileUtils", "delete :" + path + " not exist！");
            return false;
        }

        if (file.isFile()) {
            return deleteFile(path);
        }

        return deleteDirectory(path);
    }

    /**
     * Delete a directory together with everything in it.
     *
     * @param directoryPath directory path
     * @return delete success true,fail false
     */
    public static boolean deleteDirectory(String directoryPath) {
        String separator = File.separator;
        if (!directoryPath.endsWith(separator)) {
            directoryPath = directoryPath + separator;
        }
        String msg = "";
        File dirFile = new File(directoryPath);
        if (dirFile.exists() && dirFile.isDirectory()) {
            boolean flag = true;
            // listFiles returns null when the directory cannot be read. That counts as a failure,
            // and the directory itself is kept.
            File[] files = dirFile.listFiles();
            if (null == files) {
                flag = false;
            }

            if (files != null) {
                // Delete all files in the folder
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isFile()) {
                        flag = deleteFile(files[i].getAbsolutePath());
                        if (!flag)
                            break;
                    } else if (files[i].isDirectory()) {
                        flag = deleteDirectory(files[i].getAbsolutePath());
                        if (!flag)
                            break;
                    }
                }
            }
            String msgTemp;
            if (flag) {
                // The directory can only be removed once it is empty, so this runs after the loop.
                // If it still fails, false is returned without a log entry.
                if (dirFile.delete()) {
                    msgTemp = "delete: " + directoryPath + " success！";
                    Logger.info("FileUtils", msgTemp);
                    return true;
                }
                return false;
            } else {
                // delete fail
                msg += " delete fail! ";
            }
        } else {
            String msgTemp1 = "delete: " + directoryPath + " not exist！";
            msg += msgTemp1;
        }
        Logger.info("FileUtils", msg);
        return false;
    }

    /**
     * Delete a single file.
     *
     * @param filePath file path
     * @return delete sucess true,fail false
     */
    public static boolean deleteFile(String filePath) {
        File file = new File(filePath);
        String msg = "";
        // Returns false for a missing path and also for a directory, which this method never
        // removes.
        if (file.exists() && file.isFile()) {
            if (file.delete()) {
                String msgTemp = "delete: " + filePath + " success！";
                Logger.info("FileUtils", msgTemp);
                return true;
            }
            msg += "delete: " + filePath + " fail！";
        } else {
            msg += "delete: " + filePath + " not exist！";
        }
        Logger.info("FileUtils", msg);
        return false;
    }
    /**
     * Ensure that the directory is existed.
     *
     * @param dir target directory
     * @return the directory is existed.
     */
    public static boolean ensureDirectory(File dir) {
        if (dir == null) {
            return false;
        }
        // A plain file occupying the path is deleted first so that the directory can be made in
        // its place.
        if (dir.exists() && !dir.isDirectory()) {
            boolean deleted = dir.delete();
            if (!deleted)
                return false;
        }
        boolean success = dir.mkdirs();
        // mkdirs returns false when the directory already exists, so in that case isDirectory
        // decides the result.
        return success || dir.isDirectory();
    }

    /**
     * create the file if it doesn't exist.
     */
    public static boolean createFileIfAbsent(File f) {
        if (f == null) {
            return false;
        }
        boolean status = true;
        // An existing path returns true without any check that it is a regular file. createNewFile
        // returns false if the file already exists by the time it runs.
        if (!f.exists()) {
            try {
                status = f.createNewFile();
            } catch (IOException e) {
                Logger.warn("FileUtils", "create saveFile IOException!", e);
                return false;
            }
        }
        return status;
    }

    /**
     * Gets the extension of a file name.
     * Example: photo.jpg will return jpg
     *
     * @return The extension for the file name.
     */
    public static String getFileExtension(String filename) {
        if (filename == null) {
            return null;
        }

        // The last dot wins, so "archive.tar.gz" yields "gz". A name with no dot yields "", and so
        // does "name.".
        int extensionPos = filename.lastIndexOf(".");

        String extension;

        if (extensionPos >= 0) {
            extension = filename.substring(extensionPos + 1);
        } else {
            extension = "";
        }

        return extension;
    }

    public static String getFileName(String path){
        // Only '/' is treated as a separator. With none, lastIndexOf gives -1 and the whole path
        // is returned; a trailing slash gives "".
        int separatorPos = path.lastIndexOf('/');
        String fileName = path.substring(separatorPos + 1);
        return fileName;
    }

    /**
     * 过滤列出目录中的文件路径列表
     *
     * @param path        目录路径
     * @param fileFilter  文件名过滤器，为null时不过滤
     * @return 目录路径为空则返回null，否则返回路径列表
     */
    public static List<String> listFilePaths(String path, Filter fileFilter) {
        // A null or empty path returns null. A path that is not a readable directory returns an
        // empty list, because list gives null there. The filter sees bare entry names, and each
        // accepted name is joined onto path.
        List<String> pathList = null;

        if (!TextUtils.isEmpty(path)) {
            pathList = new ArrayList<String>();
            File parent = new File(path);
            String[] nameList = parent.list();
            if (nameList != null && nameList.length > 0) {
                for (int i = 0; i < nameList.length; i++) {
                    boolean pass = true;
                    if (fileFilter != null) {
                        pass = fileFilter.accept(nameList[i]);
                    }
                    if (pass) {
                        String filePath = joinPath(nameList[i], path);
                        pathList.add(filePath);
                        Logger.info("FileUtils", " File Path: " + filePath);
                    }
                }
            }
        }
        return pathList;
    }

    /**
     * 将目录路径和子目录/文件名合并为完整路径，如：
     * name=app.jpg  path=/storage/app = /storage/app/app.jpg
     *
     * @param name 子目录/文件名，如可以是文件夹名，如可以是文件名
     * @param path 目录路径
     * @return 合并后的完整路径
     */
    public static String joinPath(String name, String path) {
        // The name comes first and the directory second, the reverse of the order in which they
        // are joined.
        String separator = "/";
        return path + separator + name;
    }

    /**
     * Returns true both for a null or empty path and for a directory whose entries the filter
     * rejects.
     */
    public static boolean isDirectoryEmpty(String path, Filter fileFilter) {
        boolean empty = true;
        List<String> pathList = listFilePaths(path, fileFilter);
        if (pathList != null && !pathList.isEmpty()) {
            empty = false;
        }
        return empty;
    }

    public static boolean renameToBackup(File root, File what, String type) {
        // The backup is named like "log_<millis>.bak" for type "log". If that name is taken, one
        // retry uses the clock read again plus one. The rename result is returned as it is.
        File tempFile = new File(root, (type + "_" + System.currentTimeMillis()) + ".bak");
        if (tempFile.exists()) {
            tempFile = new File(root, (type + "_" + String.valueOf(System.currentTimeMillis() + 1L)) + ".bak");
        }
        return what.renameTo(tempFile);
    }

    public static String readFileToString(File file, boolean base64Decoding) {
        if (file == null)
            return null;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        FileInputStream is = null;
        try {
            is = new FileInputStream(file);
            // available() is 0 for an empty file, so an empty file returns null, not an empty
            // string.
            if (is.available() > 0) {
                InputStream dataInputStream = is;
                if (base64Decoding) {
                    // Base64.DEFAULT matches what writeStringToFile uses.
                    dataInputStream = new Base64InputStream(is, Base64.DEFAULT);
                }

                byte[] buff = new byte[1024];
                int len = -1;
                while ((len = dataInputStream.read(buff)) > 0) {
                    os.write(buff, 0, len);
                }
                byte[] bytes = os.toByteArray();
                String data = new String(bytes, "utf-8");
                // A leading byte order mark U+FEFF is dropped so that callers see only the text.
                if (data.startsWith("\ufeff")) {
                    data = data.substring(1);
                }
                return data;
            }
        } catch (FileNotFoundException e) {
            Logger.warn("FileUtils", "create FileInputStream from saved file FileNotFoundException!", e);
        } catch (IOException e) {
            Logger.warn("FileUtils", "read FileInputStream from saved file FileNotFoundException!", e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Logger.warn("FileUtils", "close FileInputStream IOException!", e);
                }
            }
        }
        return null;
    }


    /**
     * Any existing content is overwritten, since FileOutputStream opens without append. A null
     * file or null data does nothing.
     */
    public static void writeStringToFile(File file, String data, boolean base64Encoding) {
        if (file == null || data == null) {
            return;
        }

        OutputStream os = null;
        try {
            os = new FileOutputStream(file);
            if (base64Encoding) {
                os = new Base64OutputStream(os, Base64.DEFAULT);
            }
            os.write(data.getBytes("utf-8"));
            os.flush();
        } catch (FileNotFoundException e) {
            Logger.warn("FileUtils", "writeAllDataToFile, create OutputStream , FileNotFoundException!", e);
        } catch (IOException e) {
            Logger.warn("FileUtils", "writeAllDataToFile, write data , IOException!", e);
        } finally {
            // Closing the outer stream also closes the file stream. When Base64 is on, it also
            // writes the encoder's final padded bytes.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    Logger.warn("FileUtils", "writeAllDataToFile, close os , IOException!", e);
                }
            }
        }
    }

}
