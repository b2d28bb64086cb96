/*
 * Checks three helpers the sharing code relies on: when DispatchGroup runs its notify callback,
 * how large images are shrunk for upload, and which shared URIs FilePickUtils turns into a file
 * path.
 */
package com.zaldevo.telecoms.shik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import com.zaldevo.telecoms.shik.FileUtilities.BitmapUtils;
import com.zaldevo.telecoms.shik.FileUtilities.BitmapUtilsKt;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The rules the sharing jobs rest on. */
public class RulesTest extends AppTest {
    @Test
    public void dispatchGroupNotifiesOnceAfterEveryLeaveOrAtOnceWhenIdle() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        // With no enter outstanding, notify runs the callback at once, before returning, so the
        // count is already 1.
        new DispatchGroup().notify(() -> { runs.incrementAndGet(); return kotlin.Unit.INSTANCE; });
        assertEquals(1, runs.get());

        DispatchGroup group = new DispatchGroup();
        CountDownLatch done = new CountDownLatch(1);
        for (int i = 0; i < 20; i++) group.enter();
        group.notify(() -> { runs.incrementAndGet(); done.countDown(); return kotlin.Unit.INSTANCE; });
        // Twenty leaves race on separate threads, and the callback must run once, after the last
        // of them, not once per leave.
        for (int i = 0; i < 20; i++) new Thread(group::leave).start();
        done.await(5, TimeUnit.SECONDS);
        // The short sleep after the latch gives a second, unwanted run time to show up before the
        // count is checked.
        Thread.sleep(100);
        assertEquals(2, runs.get());
    }

    @Test
    public void largeImagesAreSizedDownForUploadKeepingTheirShape() throws Exception {
        File file = File.createTempFile("big", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(3000, 1500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Bitmap small = BitmapUtilsKt.getCompressedImage(BitmapUtils.Companion, file.getPath(), ImageView.ScaleType.FIT_CENTER);
        // A 3000×1500 source comes back 1280 wide, and keeping its 2:1 shape gives 1280 / 2 = 640
        // high.
        assertEquals(1280, small.getWidth());
        assertEquals(640, small.getHeight());
    }

    @Test
    public void sharedItemPathIsTheFilesOrNone() {
        assertEquals("/sdcard/a.pdf", FilePickUtils.INSTANCE.getDocumentsImagepath(app, Uri.parse("file:///sdcard/a.pdf")));
        // Only file URIs give a path; a content URI that no provider answers and a web URL both
        // give null.
        assertNull(FilePickUtils.INSTANCE.getDocumentsImagepath(app, Uri.parse("content://nobody/1")));
        assertNull(FilePickUtils.INSTANCE.getDocumentsImagepath(app, Uri.parse("https://example.org/a.pdf")));
    }
}
