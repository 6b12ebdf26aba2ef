/*
 * Declares a single callback, onFileFound, that receives a File object.
 */
package com.lornerex.solution.util;

import java.io.File;

public interface IFileScanObserver {
    void onFileFound(File file);
}
