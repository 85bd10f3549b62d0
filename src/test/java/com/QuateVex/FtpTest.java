package com.QuateVex;

import static com.QuateVex.TestApp.*;
import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// FTP and SFTP through IDFTP, against servers on loopback
@RunWith(RobolectricTestRunner.class)
public class FtpTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    final CountDownLatch uploadGate = new CountDownLatch(1);

    FtpServer ftpServer(int port) throws Exception {
        FtpServerFactory sf = new FtpServerFactory();
        ListenerFactory lf = new ListenerFactory();
        lf.setServerAddress("localhost");
        lf.setPort(port);
        sf.addListener("default", lf.createListener());
        UserManager um = new PropertiesUserManagerFactory().createUserManager();
        BaseUser u = new BaseUser();
        u.setName("user");
        u.setPassword("pw");
        u.setHomeDirectory(tmp.newFolder("ftproot").getPath());
        u.setAuthorities(Collections.singletonList(new WritePermission()));
        um.save(u);
        sf.setUserManager(um);
        sf.setFtplets(new java.util.HashMap<>(Collections.singletonMap("gate", new DefaultFtplet() {
            @Override
            public FtpletResult onUploadStart(FtpSession session, FtpRequest request) {
                try {
                    uploadGate.await();
                } catch (InterruptedException e) {
                    return FtpletResult.DISCONNECT;
                }
                return FtpletResult.DEFAULT;
            }
        })));
        FtpServer s = sf.createServer();
        s.start();
        return s;
    }

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    File localFile(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    static String message(ThrowingRunnable r) {
        try {
            r.run();
            return null;
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    interface ThrowingRunnable {
        void run() throws Exception;
    }

    // Names, sizes, kinds and dates of the current remote folder
    static String listing(IDFTP ftp) throws Exception {
        StringBuilder sb = new StringBuilder();
        String[] entries = new String[ftp.GetNumFiles()];
        for (int i = 0; i < entries.length; i++) {
            long age = Math.abs(System.currentTimeMillis() - ftp.GetFileDateTime(i).getTime());
            entries[i] = ftp.GetFileName(i) + (ftp.GetIsDirectory(i) ? "/" : ":" + ftp.GetFileSize(i)) + (age < 120000 ? "" : " OLD");
        }
        Arrays.sort(entries);
        return String.join(" ", entries);
    }

    @Test
    public void ftpTransfersListsAndManagesRemoteFiles() throws Exception {
        uploadGate.countDown();
        int port = freePort();
        FtpServer server = ftpServer(port);
        assertNotNull(message(() -> new IDFTP().Connect("localhost", "user", "wrong", 10, port)));

        IDFTP ftp = new IDFTP();
        ftp.Connect("localhost", "user", "pw", 10, port);
        assertTrue(ftp.IsConnected());
        ftp.CreateRemoteDir("docs");
        ftp.ChangeRemoteDir("docs");
        ftp.SetTransferType(0);
        ftp.PutFile(localFile("a.txt", "hello\n").getPath(), "a.txt", false);
        ftp.SetTransferType(1);
        ftp.CreateRemoteDir("sub");
        assertEquals("a.txt:6 sub/", listing(ftp));

        ftp.set_PassiveMode(false);
        assertFalse(ftp.PassiveMode());
        ftp.RenameRemoteFile("a.txt", "b.txt");
        File copy = new File(tmp.getRoot(), "copy.txt");
        ftp.GetFile("b.txt", copy.getPath(), false);
        assertEquals("hello\n", read(copy));
        assertTrue(ftp.SendCommand("NOOP").startsWith("200"));

        ftp.DeleteRemoteFile("b.txt");
        ftp.RemoveRemoteDir("sub");
        assertEquals("", listing(ftp));
        ftp.Disconnect();
        server.stop();
    }

    @Test
    public void asyncTransfersRunAloneAndReportToThePage() throws Exception {
        AppActivity a = start();
        finishLoad(a);
        int port = freePort();
        FtpServer server = ftpServer(port);
        IDFTP ftp = new IDFTP();
        ftp.Connect("localhost", "user", "pw", 10, port);
        String data = a.viewController.mainSvc.Path + "Data/";
        Files.write(new File(data, "up.txt").toPath(), "12345".getBytes());

        ftp.PutFile(data + "up.txt", "up.txt", true);
        assertEquals("Another async operation is pending", message(() -> ftp.GetFile("up.txt", data + "x.txt", true)));
        uploadGate.countDown();
        assertEquals("new IDEvent(\"IWFiles\", \"\", null, RD3_Glb.EVENT_ACTIVE, \"\", \"PUT\", \"up.txt\", \"\", \"up.txt\", null, null, 5);", awaitEvent(a));

        ftp.GetFile("up.txt", data + "do\"wn.txt", true);
        assertEquals("new IDEvent(\"IWFiles\", \"\", null, RD3_Glb.EVENT_ACTIVE, \"\", \"GET\", \"do\\\"wn.txt\", \"\", \"do\\\"wn.txt\", null, null, 5);", awaitEvent(a));
        assertEquals("12345", read(new File(data, "do\"wn.txt")));
        server.stop();
    }

    static String awaitEvent(AppActivity a) throws Exception {
        for (int i = 0; i < 1000; i++) {
            String js = lastJS(a);
            if (js != null && js.startsWith("new IDEvent")) {
                a.viewController.mainSvc.ExecuteJS("other()");
                return js;
            }
            Thread.sleep(10);
        }
        return null;
    }

    @Test
    public void sftpWorksWithPasswordOrKeyAndRefusesFtpOnlyCalls() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair clientKey = gen.generateKeyPair();
        File keyFile = localFile("id_rsa", "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(clientKey.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n");

        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("localhost");
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(tmp.getRoot().toPath().resolve("host.key")));
        sshd.setPasswordAuthenticator((user, pw, session) -> "pw".equals(pw));
        sshd.setPublickeyAuthenticator((user, key, session) -> Arrays.equals(key.getEncoded(), clientKey.getPublic().getEncoded()));
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(tmp.newFolder("sftproot").toPath()));
        sshd.start();

        IDFTP sftp = new IDFTP();
        sftp.set_UseSSH(true);
        assertNotNull(message(() -> sftp.Connect("localhost", "user", "wrong", 10, sshd.getPort())));
        sftp.Connect("localhost", "user", "pw", 10, sshd.getPort());
        sftp.CreateRemoteDir("docs");
        sftp.PutFile(localFile("a.txt", "hello\n").getPath(), "docs/a.txt", false);
        sftp.CreateRemoteDir("docs/sub");
        sftp.ChangeRemoteDir("docs");
        assertEquals("a.txt:6 sub/", listing(sftp));
        sftp.RenameRemoteFile("docs/a.txt", "docs/b.txt");
        File copy = new File(tmp.getRoot(), "copy.txt");
        sftp.GetFile("docs/b.txt", copy.getPath(), false);
        assertEquals("hello\n", read(copy));
        sftp.DeleteRemoteFile("docs/b.txt");
        sftp.RemoveRemoteDir("docs/sub");
        assertEquals("PassiveMode not supported for SFTP", message(() -> sftp.PassiveMode()));
        assertEquals("SendCommand not supported for SFTP.", message(() -> sftp.SendCommand("NOOP")));
        assertEquals("SetTransferType not supported for SFTP.", message(() -> sftp.SetTransferType(1)));
        sftp.Disconnect();

        IDFTP withKey = new IDFTP();
        withKey.set_UseSSH(true);
        withKey.sshKey = keyFile.getPath();
        withKey.Connect("localhost", "keyuser", "", 10, sshd.getPort());
        withKey.ChangeRemoteDir("docs");
        assertEquals("", listing(withKey));
        withKey.Disconnect();
        sshd.stop();
    }
}
