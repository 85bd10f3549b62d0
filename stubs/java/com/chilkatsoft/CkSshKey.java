// Stand-in for Chilkat's CkSshKey (not served by any registry): an OpenSSH private key, read with JSch.
// Failures set the last error text that CkSFtp.lastErrorText() gives.
package com.chilkatsoft;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class CkSshKey {
    String privateKey;
    String password;

    public String loadText(String path) {
        try {
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            CkSFtp.lastError.set(e.toString());
            return null;
        }
    }

    public void put_Password(String pw) {
        password = pw;
    }

    public boolean FromOpenSshPrivateKey(String text) {
        try {
            KeyPair kp = KeyPair.load(new JSch(), text.getBytes(StandardCharsets.UTF_8), null);
            boolean ok = !kp.isEncrypted() || (password != null && kp.decrypt(password));
            kp.dispose();
            if (ok) privateKey = text;
            else CkSFtp.lastError.set(password == null ? "The private key needs a passphrase" : "Wrong passphrase for the private key");
            return ok;
        } catch (Exception e) {
            CkSFtp.lastError.set(e.toString());
            return false;
        }
    }
}
