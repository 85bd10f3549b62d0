// Stand-in for Chilkat's CkFtp2 (not served by any registry): FTP on Apache Commons Net's FTPClient,
// with the members that IDFTP calls. Failures answer false and set lastErrorText().
// UnlockComponent makes and accepts no key: it returns false and unlocks nothing.
package com.chilkatsoft;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Calendar;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

public class CkFtp2 {
    private final FTPClient client = new FTPClient();
    private String hostname, username, password, lastError = "";
    private int port = 21;
    private boolean passive = true;
    private FTPFile[] listing;

    /**
     * Unlike Chilkat, where any string starts a trial and the call returns true, this always
     * fails.
     */
    public boolean UnlockComponent(String code) {
        lastError = "No unlock code is accepted";
        return false;
    }

    public String lastErrorText() { return lastError; }

    public boolean get_Passive() { return passive; }

    public void put_Passive(boolean mode) {
        passive = mode;
        if (client.isConnected()) applyMode();
    }

    public boolean get_IsConnected() { return client.isConnected(); }
    public void put_Hostname(String host) { hostname = host; }
    public void put_Username(String user) { username = user; }
    public void put_Password(String pw) { password = pw; }
    public void put_ConnectTimeout(int seconds) { client.setConnectTimeout(seconds * 1000); }
    public void put_Port(int p) { port = p; }

    public boolean Connect() {
        try {
            client.connect(hostname, port);
            if (!client.login(username, password)) {
                lastError = "Login failed: " + client.getReplyString();
                client.disconnect();
                return false;
            }
            applyMode();
            return client.setFileType(FTP.BINARY_FILE_TYPE) || failed();
        } catch (Exception e) {
            return failed(e);
        }
    }

    public boolean Disconnect() {
        try {
            listing = null;
            client.logout();
            client.disconnect();
            return true;
        } catch (Exception e) {
            return failed(e);
        }
    }

    public int get_NumFilesAndDirs() {
        listing = null;
        return list() == null ? -1 : listing.length;
    }

    public boolean GetIsDirectory(int index) {
        FTPFile f = file(index);
        return f != null && f.isDirectory();
    }

    public boolean GetFilename(int index, CkString out) {
        FTPFile f = file(index);
        if (f == null) return false;
        out.str = f.getName();
        return true;
    }

    public int GetSize(int index) {
        FTPFile f = file(index);
        return f == null ? -1 : (int) f.getSize();
    }

    public boolean GetLastModifiedTime(int index, SYSTEMTIME out) {
        FTPFile f = file(index);
        if (f == null || f.getTimestamp() == null) return false;
        Calendar local = Calendar.getInstance();   // MLSD gives UTC: read the fields in local time, as for SFTP
        local.setTimeInMillis(f.getTimestamp().getTimeInMillis());
        out.set(local);
        return true;
    }

    public boolean RenameRemoteFile(String from, String to) {
        try {
            return client.rename(from, to) || failed();
        } catch (Exception e) {
            return failed(e);
        }
    }

    public boolean PutFile(String localPath, String remotePath) {
        try (InputStream in = new FileInputStream(localPath)) {
            return client.storeFile(remotePath, in) || failed();
        } catch (Exception e) {
            return failed(e);
        }
    }

    public boolean GetFile(String remotePath, String localPath) {
        File part = new File(localPath + ".part");   // the local file changes only when the download is whole
        try {
            try (OutputStream out = new FileOutputStream(part)) {
                if (!client.retrieveFile(remotePath, out)) return failed();
            }
            Files.move(part.toPath(), new File(localPath).toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception e) {
            return failed(e);
        } finally {
            part.delete();
        }
    }

    public boolean SetTypeAscii() {
        try {
            return client.setFileType(FTP.ASCII_FILE_TYPE) || failed();
        } catch (Exception e) {
            return failed(e);
        }
    }

    public boolean SetTypeBinary() {
        try {
            return client.setFileType(FTP.BINARY_FILE_TYPE) || failed();
        } catch (Exception e) {
            return failed(e);
        }
    }

    public boolean DeleteRemoteFile(String path) {
        try {
            return client.deleteFile(path) || failed();
        } catch (Exception e) {
            return failed(e);
        }
    }

    public boolean ChangeRemoteDir(String dir) {
        try {
            listing = null;
            return client.changeWorkingDirectory(dir) || failed();
        } catch (Exception e) {
            return failed(e);
        }
    }

    public boolean SendCommand(String command, CkString out) {
        try {
            int reply = client.sendCommand(command);
            out.str = client.getReplyString().trim();
            return reply < 400 || failed();
        } catch (Exception e) {
            return failed(e);
        }
    }

    public boolean CreateRemoteDir(String dir) {
        try {
            return client.makeDirectory(dir) || failed();
        } catch (Exception e) {
            return failed(e);
        }
    }

    public boolean RemoveRemoteDir(String dir) {
        try {
            return client.removeDirectory(dir) || failed();
        } catch (Exception e) {
            return failed(e);
        }
    }

    private void applyMode() {
        if (passive) client.enterLocalPassiveMode(); else client.enterLocalActiveMode();
    }

    private FTPFile[] list() {
        try {
            // MLSD, which the MLST feature announces, gives times to the second; LIST often only to the day or minute
            if (listing == null) listing = client.hasFeature("MLST") ? client.mlistDir() : client.listFiles();
        } catch (Exception e) {
            failed(e);
        }
        return listing;
    }

    private FTPFile file(int index) {
        FTPFile[] files = list();
        return (files == null || index < 0 || index >= files.length) ? null : files[index];
    }

    private boolean failed() {
        lastError = client.getReplyString();
        return false;
    }

    private boolean failed(Exception e) {
        lastError = e.toString();
        return false;
    }
}
