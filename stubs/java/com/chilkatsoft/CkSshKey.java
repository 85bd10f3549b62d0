// Stand-in for Chilkat's CkSshKey (not served by any registry): an OpenSSH private key, read with JSch.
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
            return ok;
        } catch (Exception e) {
            return false;
        }
    }
}
