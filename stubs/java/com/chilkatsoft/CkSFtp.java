// Stand-in for Chilkat's CkSFtp (not served by any registry): SFTP on JSch, with the members that IDFTP calls.
// Handles name the path that openFile/openDir were given. Failures answer false/null and set lastErrorText(),
// the calling thread's last error text, which a failing CkSshKey or CkSFtpDir sets too.
// UnlockComponent makes and accepts no key: it returns false and unlocks nothing.
package com.chilkatsoft;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CkSFtp {
    private final JSch jsch = new JSch();
    private final HashMap<String, String> handles = new HashMap<String, String>();
    private Session session;
    private ChannelSftp channel;
    static final ThreadLocal<String> lastError = ThreadLocal.withInitial(() -> "");
    private String host;
    private int port, timeoutMs, nextHandle = 1;

    /**
     * Unlike Chilkat, where any string starts a trial and the call returns true, this always
     * fails.
     */
    public boolean UnlockComponent(String code) {
        lastError.set("No unlock code is accepted");
        return false;
    }

    public String lastErrorText() { return lastError.get(); }

    public boolean get_IsConnected() {
        return session != null && session.isConnected();
    }

    public void put_ConnectTimeoutMs(int ms) {
        timeoutMs = ms;
    }

    // The SSH session itself opens with the authentication: here the server is only reached
    public boolean Connect(String hostname, int p) {
        // Unlike Chilkat, whose Connect already runs the SSH handshake, this opens and closes a
        // plain TCP socket, so each authentication makes a new connection to the remembered host
        // and port.
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(hostname, p), timeoutMs);
            host = hostname;
            port = p;
            return true;
        } catch (Exception e) {
            return failed(e);
        }
    }

    public boolean AuthenticatePw(String user, String password) {
        try {
            jsch.removeAllIdentity();
            session = jsch.getSession(user, host, port);
            session.setPassword(password);
            return open();
        } catch (Exception e) {
            return failed(e);
        }
    }

    public boolean AuthenticatePk(String user, CkSshKey key) {
        try {
            jsch.removeAllIdentity();
            jsch.addIdentity(user, key.privateKey.getBytes(StandardCharsets.UTF_8), null,
                    key.password == null ? null : key.password.getBytes(StandardCharsets.UTF_8));
            session = jsch.getSession(user, host, port);
            return open();
        } catch (Exception e) {
            return failed(e);
        }
    }

    public boolean InitializeSftp() {
        try {
            channel = (ChannelSftp) session.openChannel("sftp");
            channel.connect(timeoutMs);
            return true;
        } catch (Exception e) {
            return failed(e);
        }
    }

    public void Disconnect() {
        if (channel != null) channel.disconnect();
        if (session != null) session.disconnect();
        channel = null;
        session = null;
        handles.clear();
    }

    public boolean RenameFileOrDir(String from, String to) {
        try {
            channel.rename(from, to);
            return true;
        } catch (Exception e) {
            return failed(e);
        }
    }

    /**
     * Unlike Chilkat, nothing is opened on the server: the access argument is ignored, the handle
     * only names the path, and only "openExisting" is checked, with a stat.
     */
    public String openFile(String path, String access, String createDisposition) {
        try {
            if (createDisposition.equals("openExisting")) channel.stat(path);
            return handle(path);
        } catch (Exception e) {
            failed(e);
            return null;
        }
    }

    public boolean UploadFile(String handle, String localPath) {
        try {
            channel.put(localPath, handles.get(handle));
            return true;
        } catch (Exception e) {
            return failed(e);
        }
    }

    public boolean DownloadFile(String handle, String localPath) {
        try {
            channel.get(handles.get(handle), localPath);
            return true;
        } catch (Exception e) {
            return failed(e);
        }
    }

    /**
     * Only the map entry goes; as no server handle was opened, nothing is closed remotely.
     */
    public boolean CloseHandle(String handle) {
        if (handles.remove(handle) != null) return true;
        lastError.set("Unknown handle " + handle);
        return false;
    }

    public String openDir(String path) {
        try {
            if (!channel.stat(path).isDir()) throw new Exception(path + " is not a directory");
            return handle(path);
        } catch (Exception e) {
            failed(e);
            return null;
        }
    }

    public CkSFtpDir ReadDir(String handle) {
        try {
            List<CkSFtpFile> files = new ArrayList<CkSFtpFile>();
            for (Object o : channel.ls(handles.get(handle))) {
                ChannelSftp.LsEntry e = (ChannelSftp.LsEntry) o;
                if (!e.getFilename().equals(".") && !e.getFilename().equals("..")) files.add(new CkSFtpFile(e));
            }
            return new CkSFtpDir(files);
        } catch (Exception e) {
            failed(e);
            return null;
        }
    }

    public boolean RemoveFile(String path) {
        try {
            channel.rm(path);
            return true;
        } catch (Exception e) {
            return failed(e);
        }
    }

    public boolean CreateDir(String path) {
        try {
            channel.mkdir(path);
            return true;
        } catch (Exception e) {
            return failed(e);
        }
    }

    public boolean RemoveDir(String path) {
        try {
            channel.rmdir(path);
            return true;
        } catch (Exception e) {
            return failed(e);
        }
    }

    private boolean open() throws Exception {
        session.setConfig("StrictHostKeyChecking", "no");
        session.connect(timeoutMs);
        return true;
    }

    private String handle(String path) {
        String h = "h" + nextHandle++;
        handles.put(h, path);
        return h;
    }

    private boolean failed(Exception e) {
        lastError.set(e.toString());
        return false;
    }
}
