package com.lornerex.solution.util;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Reads and writes text and objects in files, by full path or by name under a root folder.
 */
public interface IStorageAccess {
    String getLabel();

    File getFileRootDir();

    void setFileRootDir(File fileRootDir);

    String readFileText(String filePath);

    void writeFileText(String filePath, String text);

    void writeTextStream(String fileName, String text);

    String readTextStream(String fileName);

    int writeObjects(File file, Object[] object);

    int writeObjects(ObjectOutputStream out, Object[] object);

    Object[] readObjects(File file, int size);

    Object[] readObjects(ObjectInputStream in, int size);

    int readInteger(ObjectInputStream ois);

    void writeInteger(ObjectOutputStream ots, int val);
}
