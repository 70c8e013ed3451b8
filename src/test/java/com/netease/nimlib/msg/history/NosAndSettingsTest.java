/*
 * Tests NosService uploads and downloads against NosServer, and the multiport push setting through
 * ImServer, with the SDK logged in as alice. The recorder turns each transfer-info event into its
 * NosTransferStatus before queuing it, so tests assert status sequences directly with next(). Two
 * tests abort transfers from inside a progress observer, which runs on the transfer's own thread,
 * to reach an upload or download while it is still running or queued.
 */
package com.netease.nimlib.msg.history;

import static com.netease.nimlib.ImTestSupport.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.netease.nimlib.ImTestSupport;
import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.nos.NosService;
import com.netease.nimlib.sdk.nos.NosServiceObserver;
import com.netease.nimlib.sdk.nos.constant.NosTransferStatus;
import com.netease.nimlib.sdk.nos.model.NosThumbParam;
import com.netease.nimlib.sdk.nos.model.NosTransferInfo;
import com.netease.nimlib.sdk.nos.model.NosTransferProgress;
import com.netease.nimlib.sdk.settings.SettingsService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import stubs.ImServer;
import stubs.NosServer;

/**
 * File upload and download (with thumbnails) against the file stand-in, and the multiport push
 * setting against the IM stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class NosAndSettingsTest {
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    private final Observer<Object> recorder = new Observer<Object>() {
        @Override
        public void onEvent(Object event) {
            // Keeping only the status makes queued entries comparable to NosTransferStatus values;
            // any other event is queued as it is.
            events.add(event instanceof NosTransferInfo ? ((NosTransferInfo) event).getStatus() : event);
        }
    };

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        int port = ImServer.start(0, Collections.singletonMap("alice", "secret"));
        int nos = NosServer.start(0);
        ImTestSupport.init(port, nos);
        ImTestSupport.login("alice", "secret");
        // A raw cast, since recorder is typed Object while the observe method expects transfer
        // info.
        NIMClient.getService(NosServiceObserver.class).observeNosTransferStatus((Observer) recorder, true);
    }

    @After
    @SuppressWarnings("unchecked")
    public void tearDown() {
        NIMClient.getService(NosServiceObserver.class).observeNosTransferStatus((Observer) recorder, false);
        NIMClient.getService(AuthService.class).logout();
        ImServer.stop();
        NosServer.stop();
    }

    private Object next() throws InterruptedException {
        return ImTestSupport.next(events);
    }

    @Test
    public void anUploadedImageDownloadsWholeAndAsACroppedThumbnail() throws Exception {
        File image = File.createTempFile("image", ".png");
        // A 400x200 image has a 2:1 shape, so a 50x50 crop thumbnail must cut it rather than scale
        // it.
        ImageIO.write(new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "png", image);
        NosService nos = NIMClient.getService(NosService.class);
        String url = (String) result(nos.upload(image, null));
        // A single upload reports transferring and then transferred, in this order.
        assertEquals(NosTransferStatus.transferring, next());
        assertEquals(NosTransferStatus.transferred, next());
        // With a null extension the URL keeps the file's ".png" suffix.
        assertTrue(url, url.endsWith(".png"));

        File whole = new File(image.getPath() + ".copy");
        // Without thumbnail parameters the whole file comes back, matching the original's size.
        assertEquals("ok", result(nos.download(url, null, whole.getPath())));
        assertEquals(Files.size(image.toPath()), whole.length());

        NosThumbParam thumb = new NosThumbParam();
        thumb.thumb = NosThumbParam.ThumbType.Crop;
        thumb.width = 50;
        thumb.height = 50;
        File small = new File(image.getPath() + ".thumb");
        assertEquals("ok", result(nos.download(url, thumb, small.getPath())));
        Bitmap bitmap = BitmapFactory.decodeFile(small.getPath());
        assertEquals(50, bitmap.getWidth());
        assertEquals(50, bitmap.getHeight());
    }

    @Test
    public void anUploadTakesTheExtensionItIsGiven() throws Exception {
        File blob = File.createTempFile("blob", ".bin");
        Files.write(blob.toPath(), new byte[]{7});
        // The given "dat" replaces the file's own ".bin" suffix.
        String url = (String) result(NIMClient.getService(NosService.class).upload(blob, "dat"));
        assertTrue(url, url.endsWith(".dat"));
    }

    @Test
    public void anUploadAbortedWhileRunningOrQueuedFails() throws Exception {
        final File big = File.createTempFile("big", ".bin");
        // 8 << 20 is 8,388,608 zero bytes, large enough that progress events fire while the upload
        // is still running.
        Files.write(big.toPath(), new byte[8 << 20]);
        // Holders let the observer, running on another thread, see futures created on the test
        // thread; both start empty.
        final AtomicReference<AbortableFuture<String>> upload = new AtomicReference<>();
        final AtomicReference<AbortableFuture<String>> queued = new AtomicReference<>();
        Observer<NosTransferProgress> aborter = new Observer<NosTransferProgress>() {
            @Override
            public void onEvent(NosTransferProgress progress) {
                // On the uploading thread, so the upload is still running and the next one queued.
                if (upload.get() != null && queued.get() == null) {
                    queued.set(NIMClient.getService(NosService.class).upload(big, null));
                    queued.get().abort();
                    upload.get().abort();
                }
            }
        };
        NIMClient.getService(NosServiceObserver.class).observeNosTransferProgress(aborter, true);
        upload.set(NIMClient.getService(NosService.class).upload(big, null));
        // The running upload, once aborted, ends with code 400.
        assertEquals(400, result(upload.get()));
        NIMClient.getService(NosServiceObserver.class).observeNosTransferProgress(aborter, false);
        // The second upload, aborted while still queued, also ends with code 400.
        assertEquals(400, result(queued.get()));
        // Each upload reports transferring, and after that both report fail.
        assertEquals(NosTransferStatus.transferring, next());
        assertEquals(NosTransferStatus.transferring, next());
        assertEquals(NosTransferStatus.fail, next());
        assertEquals(NosTransferStatus.fail, next());
    }

    @Test
    public void aDownloadOfAMissingFileOrAnAbortedOneFailsItsCall() throws Exception {
        File target = new File(RuntimeEnvironment.getApplication().getFilesDir(), "missing");
        NosService nos = NIMClient.getService(NosService.class);
        // A URL the server does not hold gives code 400 and leaves no file at the target path.
        assertEquals(400, result(nos.download("nothing-here.bin", null, target.getPath())));
        assertFalse(target.exists());

        File blob = File.createTempFile("blob", ".bin");
        Files.write(blob.toPath(), new byte[]{7});
        String url = (String) result(nos.upload(blob, null));
        // Hands the download's future to the observer, which runs on the download thread and can
        // only abort once the test has put it here.
        final BlockingQueue<AbortableFuture<Void>> download = new LinkedBlockingQueue<>();
        Observer<NosTransferProgress> aborter = new Observer<NosTransferProgress>() {
            @Override
            public void onEvent(NosTransferProgress progress) {
                // On the downloading thread, which waits here for the call's future.
                try {
                    // Blocks the downloading thread for up to 10 s until the test thread adds the
                    // future.
                    download.poll(10, TimeUnit.SECONDS).abort();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        };
        NIMClient.getService(NosServiceObserver.class).observeNosTransferProgress(aborter, true);
        AbortableFuture<Void> future = nos.download(url, null, target.getPath());
        // Added only after download() returns, which the waiting observer depends on.
        download.add(future);
        try {
            assertEquals(400, result(future));
        } finally {
            NIMClient.getService(NosServiceObserver.class).observeNosTransferProgress(aborter, false);
        }
        // An aborted download leaves no partial file behind.
        assertFalse(target.exists());
    }

    @Test
    public void theMultiportPushSettingIsSetOnTheServerThenReadLocally() throws Exception {
        SettingsService settings = NIMClient.getService(SettingsService.class);
        // Each update goes to the server first; after success the local isMultiportPushOpen
        // reflects the new value, checked in both directions.
        assertEquals("ok", result(settings.updateMultiportPushConfig(true)));
        assertTrue(settings.isMultiportPushOpen());
        assertEquals("ok", result(settings.updateMultiportPushConfig(false)));
        assertFalse(settings.isMultiportPushOpen());
    }
}
