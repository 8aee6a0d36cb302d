// Stand-in for the larger program's directory service: the base dir comes from the system
// property ti.baseDir, read at each call, or is the working directory when it is unset.
package com.ti.utility.filesystem;

public class DirectoryService {
    private static final DirectoryService service = new DirectoryService();

    public static DirectoryService instance() {
        return service;
    }

    public String getBaseDir() {
        return System.getProperty("ti.baseDir", System.getProperty("user.dir"));
    }
}
