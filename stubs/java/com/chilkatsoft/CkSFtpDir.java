// Stand-in for Chilkat's CkSFtpDir (not served by any registry): an SFTP directory listing.
package com.chilkatsoft;

import java.util.List;

public class CkSFtpDir {
    private final List<CkSFtpFile> files;

    CkSFtpDir(List<CkSFtpFile> files) {
        this.files = files;
    }

    public int get_NumFilesAndDirs() {
        return files.size();
    }

    public CkSFtpFile GetFileObject(int index) {
        if (index >= 0 && index < files.size()) return files.get(index);
        CkSFtp.lastError.set("No entry at index " + index + " of " + files.size());
        return null;
    }
}
