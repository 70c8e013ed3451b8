/*
 * Reports total RAM in bytes from the MemTotal entry of /proc/meminfo, whose value is in kB, using
 * a byte-level parser over only the first 1024 bytes read from the file. Any read or parse failure
 * gives 0, which is still logged.
 */
package com.netease.nrtc.util.device;

import com.netease.nrtc.trace.OrcTrace;

import java.io.FileInputStream;
import java.io.IOException;

public final class MemInfo {

    public static long getTotalMemory() {
        long memBytes = 0L;
        try {
            FileInputStream fileInputStream = new FileInputStream("/proc/meminfo");
            try {
                long memKB = parseMemInfoValue("MemTotal", fileInputStream);
                // Shifting left by 10 multiplies by 1024, so 3809628 kB becomes 3901059072 bytes,
                // logged as 3720 MB.
                memBytes = memKB << 10;
            } finally {
                fileInputStream.close();
            }
        } catch (IOException e) {
        }
        OrcTrace.logInfo("MemInfo_J", "ram:" + (memBytes / 1048576L) + " MB");
        return memBytes;
    }

    private static int parseMemInfoValue(String key, FileInputStream fileInputStream) {

        byte[] bytes = new byte[1024];
        try {
            int fileSize = fileInputStream.read(bytes);
            int i = 0;
            while (i < fileSize) {
                // A line starts at the first byte or right after a newline (10), and that newline
                // is skipped before matching.
                if (bytes[i] == 10 || i == 0) {
                    if (bytes[i] == 10) {
                        i++;
                    }
                    int j = i;
                    while (j < fileSize) {
                        int nameIndex = j - i;
                        // Compares the line's leading bytes with the key one character at a time;
                        // the first mismatch breaks out so the outer loop moves on to the next
                        // line.
                        if (bytes[j] == key.charAt(nameIndex)) {
                            if (nameIndex == key.length() - 1) {
                                // Once the whole key matches, takes the first run of digits on
                                // that line, so "MemTotal:   3809628 kB" yields 3809628; a line
                                // without digits gives 0.
                                for (int j2 = j; j2 < 1024 && bytes[j2] != 10; j2++) {
                                    if (Character.isDigit(bytes[j2])) {
                                        int valueBegin = j2;
                                        j2++;
                                        while (j2 < 1024 && Character.isDigit(bytes[j2])) {
                                            j2++;
                                        }
                                        return Integer.parseInt(new String(bytes, 0, valueBegin, j2 - valueBegin));
                                    }
                                }
                                return 0;
                            }
                        } else {
                            break;
                        }
                        j++;
                    }
                }
                i++;
            }
            return 0;
        } catch (IOException | NumberFormatException readException) {
        	return 0;
        }
    }

}
