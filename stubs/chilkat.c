/* Stand-in for the Chilkat native library: empty, so that System.loadLibrary("chilkat") loads (stubs/java/com/chilkatsoft does the work). */
