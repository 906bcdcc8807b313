/*
 * Stand-in for the device's reading of an APK's signed bytes (android.util.apk.MemoryMappedFileDataSource,
 * host only): the platform maps the file into a direct buffer, which the JDK does not let Robolectric's
 * classes reach. This shadow reads the same bytes with a FileChannel and hands them to the platform's own
 * digester, so the platform's signature check of a downloaded update runs.
 */
package org.zendetro.host;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class ShadowApkDigest {
    @RealObject private Object real;

    @Implementation
    protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester,
                                        long offset, int size) throws Exception {
        FileDescriptor fd = ReflectionHelpers.getField(real, "mFd");
        long start = ReflectionHelpers.<Long>getField(real, "mFilePosition") + offset;
        ByteBuffer buf = ByteBuffer.allocate(size);
        // the descriptor stays the platform's: the channel is not closed
        FileChannel ch = new FileInputStream(fd).getChannel();
        while (buf.hasRemaining()) if (ch.read(buf, start + buf.position()) < 0) throw new IOException("APK ends early");
        buf.flip();
        Method consume = Class.forName("android.util.apk.DataDigester").getMethod("consume", ByteBuffer.class);
        consume.setAccessible(true);
        consume.invoke(digester, buf);
    }
}
