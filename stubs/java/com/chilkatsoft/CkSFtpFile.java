// Stand-in for Chilkat's CkSFtpFile (not served by any registry): one entry of an SFTP directory listing.
package com.chilkatsoft;

import com.jcraft.jsch.ChannelSftp;

import java.util.Calendar;

public class CkSFtpFile {
    private final ChannelSftp.LsEntry entry;

    CkSFtpFile(ChannelSftp.LsEntry entry) {
        this.entry = entry;
    }

    public boolean get_IsDirectory() {
        return entry.getAttrs().isDir();
    }

    public boolean get_Filename(CkString out) {
        out.str = entry.getFilename();
        return true;
    }

    public int get_Size32() {
        return (int) entry.getAttrs().getSize();
    }

    public boolean get_LastModifiedTime(SYSTEMTIME out) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(entry.getAttrs().getMTime() * 1000L);
        out.set(c);
        return true;
    }
}
