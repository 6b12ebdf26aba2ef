/*
 * Reads and writes whole UTF-8 text files on the device, either at a full path or by name under a
 * root directory. The root is passed in, taken from a Context's internal files directory, or set
 * later. It is the only shared state, and the name-based methods resolve against it. Text reads go
 * through loadFileTextStream and writes through writeFileTextStream. Each opens, streams and
 * closes the file and prints any exception instead of throwing it, so callers get empty text or an
 * unwritten file rather than an error.
 */
package com.lornerex.solution.android;

import android.content.Context;
import android.util.Log;

import com.lornerex.solution.util.IStorageAccess;
import com.lornerex.solution.util.TextHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;

public class DeviceFileStorageAccess implements IStorageAccess {
    /**
     * Log tag for the existence check in openRootFile.
     */
    private final String TAG = DeviceFileStorageAccess.class.getSimpleName();
    private File fileRootDir;

    public DeviceFileStorageAccess(){
        //default
    }
    public DeviceFileStorageAccess(File fileRootDir){
        this.fileRootDir = fileRootDir;
    }
    public DeviceFileStorageAccess(Context context){
        // Roots name-based files in the app's private files directory.
        this(context.getFilesDir());
    }

    @Override
    public String getLabel(){
        // The label is the simple name of java.io.File, which is "File".
        return File.class.getSimpleName();
    }

    @Override
    public File getFileRootDir() {
        return fileRootDir;
    }

    @Override
    public void setFileRootDir(File fileRootDir){
        this.fileRootDir = fileRootDir;
    }

    @Override
    public String readFileText(String filePath) {
        String text = "";
        File f = new File(filePath);
        // A missing path yields an empty string rather than an exception, so callers cannot tell a
        // missing file from an empty one.
        if(f.exists()){
            text = loadFileTextStream(f);
        }
        return text;
    }

    @Override
    public void writeFileText(String filePath, String text){
        // An empty path or empty text writes nothing, so an empty string never truncates an
        // existing file through this method.
        if(TextHelper.isEmpty(filePath) == false && TextHelper.isEmpty(text) == false){
            File f = new File(filePath);
            writeFileTextStream(f,text);
        }
    }

    @Override
    public void writeTextStream(String fileName, String text) {
        // There is no emptiness check here, so empty text still opens the file and truncates it to
        // zero length.
        File f = openRootFile(fileName);
        writeFileTextStream(f,text);
    }

    @Override
    public String readTextStream(String fileName){
        String text = "";

        File f = openRootFile(fileName);
        // A directory with the given name is skipped and reads as empty text.
        if(f.exists() && f.isDirectory() == false){
            text = loadFileTextStream(f);
        }
        return text;
    }

    @Override
    public int writeObjects(File file, Object[] object) {
        return 0;
    }
    @Override
    public int writeObjects(ObjectOutputStream out, Object[] object) {
        return 0;
    }
    @Override
    public Object[] readObjects( File object,int size) {
        return new Object[0];
    }
    @Override
    public Object[] readObjects( ObjectInputStream in,int size) {
        return new Object[0];
    }
    @Override
    public int readInteger(ObjectInputStream ois){
        return 0;
    }
    @Override
    public void writeInteger(ObjectOutputStream ots, int val){ }


    private File openRootFile(String filename){
        // With no root set, the parent is null and the name resolves as a path on its own.
        File f = new File(getFileRootDir(),filename);

        Log.v(TAG,filename + " file.exists:"+f.exists());

        return f;
    }

    private String loadFileTextStream(File f){
        String text = "";
        // Each read fills up to this many chars, not bytes; a 5000-char file takes reads of 2048,
        // 2048 and 904.
        final int READBLOCK = 2048;  // chars

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(f);
            InputStreamReader isr = new InputStreamReader(fis,"UTF-8");
            BufferedReader br = new BufferedReader(isr);
            char[] decodeBuffer = new char[READBLOCK];
            StringBuilder sb = new StringBuilder();

            int count = 0;
            // The loop ends when a read returns nothing or the reader reports no more input ready
            // without blocking.
            do {
                count = br.read(decodeBuffer);
                if (count > 0) {
                    sb.append(decodeBuffer,0,count);
                }
            }
            while (count > 0 && br.ready());

            // Text is set only after the loop finishes, so an exception during reading returns ""
            // rather than partial text.
            text = sb.toString();

            br.close();
            isr.close();
            fis.close();

        } catch (Exception e){
            e.printStackTrace();
        } finally {
            // Releases the file handle when an exception skips the closes above.
            closeQuietly(fis);
        }
        return text;
    }

    private void writeFileTextStream(File f, String text){
        FileOutputStream fos = null;
        try {
            // Opening a FileOutputStream replaces any existing content of the file.
            fos = new FileOutputStream(f);
            OutputStreamWriter osw = new OutputStreamWriter(fos,"UTF-8");
            BufferedWriter bw = new BufferedWriter(osw);
            bw.write(text);
            bw.close();
            osw.close();
            fos.close();
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            // Releases the handle if writing or encoding throws before the closes run.
            closeQuietly(fos);
        }
    }

    /** Releases the file handle on every path; closing a stream again does nothing. */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
