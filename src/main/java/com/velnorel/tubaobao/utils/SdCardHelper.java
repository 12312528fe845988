/*
 * Resolves the app's storage folder and reads and writes files under it. getAppDir picks external
 * storage when it is mounted and the app's internal files directory otherwise, creating the folder
 * on each call. The file helpers build paths as appDir/dirName/fileName on top of it. Write
 * failures are logged and reported as a null return instead of an exception.
 */
package com.velnorel.tubaobao.utils;

import android.util.Log;

import com.velnorel.tubaobao.activity.WiseApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class SdCardHelper {

    /**
     * Folder appended to the chosen storage root by getAppDir and by the external branch of
     * getDataDir.
     */
    private static String folderName = "NorthwindApp";

    //sdcard App Dir
    public static String getAppDir() {
        String strDirPath = null;
        File dir;
        // The mounted check runs on every call, so the returned root can change between calls as
        // storage is mounted or removed.
        if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
            strDirPath = android.os.Environment.getExternalStorageDirectory().getAbsolutePath()//get external storage root dir
                    + File.separator +
                    folderName;//folser name
            dir = new File(strDirPath);//new folder fo files
            if (!dir.exists()) {
                dir.mkdirs();//create folder
            }
        } else {
            strDirPath = WiseApplication.getInstance().getApplicationContext().getFilesDir().getAbsolutePath() + File.separator + folderName;
            dir = new File(strDirPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }
        return strDirPath;
    }

    public static String getDataDir() {
        String dataPath = null;
        File dir;
        if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
            dataPath = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + folderName + File.separator + "data";
            dir = new File(dataPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        } else {
            // Without mounted storage the data path is the internal files directory itself, with
            // no folder name, "data" suffix or mkdirs.
            dataPath = WiseApplication.getInstance().getApplicationContext().getFilesDir().getAbsolutePath();
        }
        return dataPath;
    }

    public static Boolean fileExists(String dirName, String fileName) {
        File file2 = new File(getAppDir() + File.separator + dirName, fileName);

        return file2.exists();
    }


    public static String getExistingFilePath(String dirName, String tempAttachPath) {

        // The regex matches one backslash, so "a\\b\\c.jpg" becomes "a/b/c.jpg", and the text
        // after the last slash, "c.jpg", is the name; without any slash lastIndexOf gives -1 and
        // the whole string is kept.
        String key = tempAttachPath.replaceAll("\\\\", "/");//convert to /
        key = key.substring(key.lastIndexOf("/") + 1);//get name

        // Only the file name is looked up in dirName, so any folders in the original path are
        // ignored.
        if (fileExists(dirName, key)) {
            return getAppDir() + File.separator + dirName + File.separator + key;
        } else {
            return null;
        }
    }


    public static String getTempAttachmentPath(String tempAttachPath) {

        String key = tempAttachPath.replaceAll("\\\\", "/");//convert to /
        key = key.substring(key.lastIndexOf("/") + 1);//get name
        // Only builds the path: neither the "tempAttachment" folder nor the file is checked or
        // created.
        String path = SdCardHelper.getAppDir() + File.separator + "tempAttachment" + File.separator + key;
        return path;
    }

    //if dir not exists then create new directory
    public static Boolean existsOrCreateDir(String dirName, boolean isCreated) {
        // Reports whether the folder existed before the call, so it returns false even when it has
        // just created it.
        boolean isExists = false;
        File myDir = new File(getAppDir() + File.separator + dirName);//dir path
        if (myDir.exists()) {
            isExists = true;
        } else {
            if (isCreated) {
                myDir.mkdirs();
            }
        }
        return isExists;
    }

    public static String loadTextFile(String dirName, String fileName) {
        String resultstring = null;
        try {
            File file2 = new File(getAppDir() + File.separator + dirName,
                    fileName);
            // A missing file throws FileNotFoundException, an IOException, so the method returns
            // null.
            InputStream inputStream = new FileInputStream(file2);
            try {
                // Reads with the platform default charset in 1024-character chunks until read
                // returns -1.
                InputStreamReader reader = new InputStreamReader(inputStream);
                char[] buffer = new char[1024];
                int len = 0;
                StringBuilder builder = new StringBuilder();

                while ((len = reader.read(buffer)) != -1) {
                    builder.append(buffer, 0, len);
                }
                resultstring = builder.toString();
            } finally {
                inputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("SDCardHelper::loadTextFileFromSDCard", e.getMessage());
        }

        return resultstring;
    }

    public static String saveTextFile(String dirName, String fileName, String fileContent) {
        File destDir = new File(getAppDir() + File.separator + dirName);
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        File destFile = new File(destDir, fileName);
        try {
            // An existing file of that name is overwritten.
            FileOutputStream fos = new FileOutputStream(destFile);
            try {
                String itemDetails = fileContent;

                // Encodes with the platform default charset, so loadTextFile decodes it back the
                // same way on one device.
                byte[] b = itemDetails.getBytes();

                fos.write(b);
            } finally {
                fos.close();
            }

            // Returns the full path written; on an IOException it falls through to return null.
            return destDir + File.separator + fileName;

        } catch (IOException e) {
            e.printStackTrace();
            Log.e("SDCardHelper::saveTextFileToSDCard", e.getMessage());
        }

        return null;
    }

    public static String saveBinaryFile(String dirName, String fileName, byte[] fileContent) {
        String destDir = getAppDir() + File.separator + dirName;
        return saveBinaryFileToDir(destDir, fileName, fileContent);
    }

    /**
     * Creates destDir if needed, overwrites any existing file, and returns destDir/fileName, or
     * null on an IOException.
     */
    public static String saveBinaryFileToDir(String destDir, String fileName, byte[] fileContent) {
        File destDirectory = new File(destDir);
        if (!destDirectory.exists()) {
            destDirectory.mkdirs();
        }
        File destFile = new File(destDir, fileName);
        try {
            FileOutputStream fos = new FileOutputStream(destFile);
            try {
                fos.write(fileContent);
            } finally {
                fos.close();
            }

            return destDir + File.separator + fileName;

        } catch (IOException e) {
            e.printStackTrace();
            Log.e("SDCardHelper::saveBinaryFileToSDCard", e.getMessage());
        }

        return null;
    }

}
