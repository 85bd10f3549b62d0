// Stand-in for Chilkat's CkString (not served by any registry): a text holder that the FTP calls fill.
package com.chilkatsoft;

public class CkString {
    String str = "";

    public String getString() {
        return str;
    }
}
