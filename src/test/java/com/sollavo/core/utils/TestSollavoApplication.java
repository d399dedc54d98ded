/*
 * Test application that, after the app's own startup, initializes Fresco again with a pool factory
 * whose byte buffers are plain Java arrays. HeapBuffers creates them. Out gathers writes into a
 * growing array and turns them into a Buf, and Buf serves reads from its array until closed.
 */
package com.sollavo.core.utils;

import com.facebook.common.memory.PooledByteBuffer;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.common.memory.PooledByteBufferFactory;
import com.facebook.common.memory.PooledByteBufferOutputStream;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.memory.PoolConfig;
import com.facebook.imagepipeline.memory.PoolFactory;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Host bridge: Robolectric uses Test + the application's name automatically. Fresco 1.3.0 keeps
 *  encoded bytes in NativeMemoryChunk (libimagepipeline.so, Android-only); this re-initialises it
 *  with a Java-heap buffer factory. */
public class TestSollavoApplication extends SollavoApplication {
    @Override public void onCreate() {
        super.onCreate();
        // Must follow super.onCreate so that this heap configuration is the last one Fresco is
        // initialized with.
        Fresco.initialize(this, heapConfig());
    }

    private ImagePipelineConfig heapConfig() {
        // Only the byte-buffer factory is swapped; every other pool comes from the default
        // PoolConfig.
        PoolFactory pools = new PoolFactory(PoolConfig.newBuilder().build()) {
            // One factory instance serves every call.
            final PooledByteBufferFactory heap = new HeapBuffers();
            @Override public PooledByteBufferFactory getPooledByteBufferFactory() { return heap; }
        };
        return ImagePipelineConfig.newBuilder(this).setPoolFactory(pools).build();
    }

    static final class Buf implements PooledByteBuffer {
        /**
         * Null once closed, so any read or size call after close throws NullPointerException.
         */
        private byte[] data;
        Buf(byte[] data) { this.data = data; }
        @Override public int size() { return data.length; }
        @Override public byte read(int offset) { return data[offset]; }
        @Override public void read(int offset, byte[] dst, int dstOffset, int len) { System.arraycopy(data, offset, dst, dstOffset, len); }
        /**
         * No native memory backs the buffer, so there is no pointer to give.
         */
        @Override public long getNativePtr() { throw new UnsupportedOperationException(); }
        @Override public synchronized void close() { data = null; }
        @Override public synchronized boolean isClosed() { return data == null; }
    }

    static final class Out extends PooledByteBufferOutputStream {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        @Override public void write(int b) { bytes.write(b); }
        @Override public void write(byte[] b, int off, int len) { bytes.write(b, off, len); }
        /**
         * toByteArray copies, so writes made after this call do not change the returned buffer.
         */
        @Override public PooledByteBuffer toByteBuffer() { return new Buf(bytes.toByteArray()); }
        @Override public int size() { return bytes.size(); }
    }

    static final class HeapBuffers implements PooledByteBufferFactory {
        @Override public PooledByteBuffer newByteBuffer(int size) { return new Buf(new byte[size]); }
        /**
         * Cloned so that later changes to the caller's array do not reach the buffer.
         */
        @Override public PooledByteBuffer newByteBuffer(byte[] b) { return new Buf(b.clone()); }
        /**
         * 16384 is only an initial-capacity hint, and the two-argument form ignores it.
         */
        @Override public PooledByteBuffer newByteBuffer(InputStream in) throws IOException { return newByteBuffer(in, 16384); }
        @Override public PooledByteBuffer newByteBuffer(InputStream in, int initialCapacity) throws IOException {
            Out out = new Out();
            byte[] buf = new byte[8192];
            // Copies in 8192-byte chunks until read returns -1 at end of stream; an empty stream
            // gives a zero-length buffer.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteBuffer();
        }
        @Override public PooledByteBufferOutputStream newOutputStream() { return new Out(); }
        @Override public PooledByteBufferOutputStream newOutputStream(int initialCapacity) { return new Out(); }
    }
}
