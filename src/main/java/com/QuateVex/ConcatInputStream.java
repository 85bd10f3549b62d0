package com.QuateVex;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.LinkedList;

// Reads the added streams one after another; ends once the last one was announced and read
public class ConcatInputStream extends InputStream {

    private final LinkedList<InputStream> streams = new LinkedList<InputStream>();
    private boolean lastAdded = false;

    public synchronized void addInputStream(InputStream is) {
        streams.add(is);
        notifyAll();
    }

    public synchronized void lastInputStreamAdded() {
        lastAdded = true;
        notifyAll();
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) return 0;
        while (true) {
            if (streams.isEmpty()) {
                if (lastAdded) return -1;
                try {
                    wait();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
                continue;
            }
            int n = streams.getFirst().read(b, off, len);
            if (n >= 0) return n;
            streams.removeFirst().close();
        }
    }

    @Override
    public synchronized void close() throws IOException {
        for (InputStream is : streams) is.close();
        streams.clear();
        lastAdded = true;
    }
}
