/*
 * Public external-storage directories for transferred files and apps, resolved once when the class
 * loads; these lines do not create them.
 */
package com.zenlerio.jio.jiocore;

import android.os.Environment;

import java.io.File;

public class StoragePaths {
    public static final File transferDir = Environment.getExternalStoragePublicDirectory("JioSwitch/transfer");
    public static final File appsDir = Environment.getExternalStoragePublicDirectory("JioSwitch/apps");
}
