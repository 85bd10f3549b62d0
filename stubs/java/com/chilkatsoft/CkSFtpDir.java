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
        return (index < 0 || index >= files.size()) ? null : files.get(index);
    }
}
