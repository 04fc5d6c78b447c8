/*
 * Checks that an I420Reader turns the RGBA image its copy step leaves behind into I420 frames for
 * its listener, with no camera involved. Each test writes the reader's rgbaBuffer, imageRowStride
 * and lastImageTimestamp, and sets rgbaUpdated only after those fields hold the image. The
 * listener's output is read from blocking queues. The second test halts feeding first, so an image
 * is still waiting when the resolution changes.
 */
package camera.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class I420ReaderTest {

    @Test
    public void copiedImageIsHandedToTheBoundListenerAsI420() throws Exception {
        // A 4x2 output, so each I420 frame is 4*2*3/2 = 12 bytes.
        I420Reader reader = new I420Reader(4, 2);
        BlockingQueue<byte[]> data = new LinkedBlockingQueue<>();
        BlockingQueue<int[]> shapes = new LinkedBlockingQueue<>();
        // The listener records width, height, timestamp and format, and copies only the first
        // getLength bytes of getData.
        reader.add(frame -> {
            EncodedVideoFrame video = (EncodedVideoFrame) frame;
            shapes.add(new int[]{video.getWidth(), video.getHeight(), (int) video.getTimestamp(), video.getFormat()});
            data.add(Arrays.copyOf(video.getData(), video.getLength()));
        });
        reader.start();

        // What processOutput leaves after copying an image (Robolectric's Image has no planes):
        // 4x2 RGBA rows padded to 20 bytes.
        ByteBuffer rgba = ByteBuffer.allocateDirect(40);
        // 40 bytes are two rows at a stride of 20: each row holds 4 pixels times 4 bytes, 16
        // bytes, followed by 4 padding bytes.
        reader.rgbaBuffer = rgba;
        reader.imageRowStride = 20;
        reader.lastImageTimestamp = 42;
        reader.rgbaUpdated.set(true);

        // The timed poll makes a missing frame fail the test instead of hanging it.
        byte[] i420 = data.poll(5, TimeUnit.SECONDS);
        reader.stop();
        // The expected values are width 4, height 2, timestamp 42 and format value 1, in the order
        // the listener stored them.
        assertArrayEquals(new int[]{4, 2, 42, 1}, shapes.poll());
        assertEquals(4 * 2 * 3 / 2, i420.length);
        assertEquals(false, reader.isActive());
    }

    @Test
    public void anImageWaitingAtAResizeIsDroppedAndTheNextIsFedAtTheNewSize() throws Exception {
        I420Reader reader = new I420Reader(4, 2);
        BlockingQueue<int[]> shapes = new LinkedBlockingQueue<>();
        reader.add(frame -> shapes.add(new int[]{((EncodedVideoFrame) frame).getWidth(), (int) frame.getTimestamp()}));
        reader.start();
        // Stops the feed thread and waits for it to end, so the next image is copied but not
        // consumed.
        reader.feedRunnable.cancel();
        reader.feedThread.join();
        // A 4x2 image copied but not yet fed when the output grows to 8x4.
        reader.rgbaBuffer = ByteBuffer.allocateDirect(40);
        reader.imageRowStride = 20;
        reader.lastImageTimestamp = 42;
        reader.rgbaUpdated.set(true);
        reader.setResolution(8, 4);
        // Gives the reader time to act on the resize before the next image is published.
        Thread.sleep(100);

        // An 8x4 RGBA image with no padding: the stride is 8*4 = 32 and the buffer is 128 bytes.
        reader.rgbaBuffer = ByteBuffer.allocateDirect(8 * 4 * 4);
        reader.imageRowStride = 8 * 4;
        reader.lastImageTimestamp = 43;
        reader.rgbaUpdated.set(true);
        int[] shape = shapes.poll(5, TimeUnit.SECONDS);
        reader.stop();
        // Only the image published after the resize reaches the listener, at width 8 with
        // timestamp 43; the waiting 4x2 image with timestamp 42 never does.
        assertArrayEquals(new int[]{8, 43}, shape);
        assertEquals(0, shapes.size());
    }
}
