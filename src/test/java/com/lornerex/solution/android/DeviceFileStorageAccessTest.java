/*
 * Checks on a temporary folder that DeviceFileStorageAccess round-trips text under its root, both
 * by name and by full path.
 */
package com.lornerex.solution.android;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DeviceFileStorageAccessTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesTextUnderItsRootAndReadsItBack() throws IOException {
        DeviceFileStorageAccess access = new DeviceFileStorageAccess(tmp.getRoot());
        // The é checks that non-ASCII text survives the write and the read.
        access.writeTextStream("notes.txt", "héllo\nworld");
        assertEquals("héllo\nworld", access.readTextStream("notes.txt"));
        assertEquals("héllo\nworld", access.readFileText(new File(tmp.getRoot(), "notes.txt").getPath()));

        String path = new File(tmp.getRoot(), "kept.txt").getPath();
        access.writeFileText(path, "first");
        // An empty write leaves the earlier content in place, so the read still gives "first".
        access.writeFileText(path, "");
        assertEquals("first", access.readFileText(path));
        // A file that doesn't exist reads as an empty string instead of throwing.
        assertEquals("", access.readTextStream("missing.txt"));
    }
}
