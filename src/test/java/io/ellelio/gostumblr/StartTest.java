package io.ellelio.gostumblr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;

import androidx.work.WorkInfo;

import io.ellelio.gostumblr.notify.DeviceStore;
import io.ellelio.gostumblr.notify.InboxWorker;
import io.ellelio.gostumblr.update.UpdateCheckWorker;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startLoadsTheAppWithChannelsAndSchedules() throws Exception {
        Harness h = new Harness();
        h.start(new Intent(Intent.ACTION_MAIN));
        assertEquals("https://app.gostumblr.com", shadowOf(h.web()).getLastLoadedUrl());
        assertNotNull(h.controller.get().getBridge().getPlugin("GsNative"));
        NotificationManager nm = h.app.getSystemService(NotificationManager.class);
        for (String id : new String[] {"artist", "reminder", "tips", "updates"}) {
            assertNotNull(id, nm.getNotificationChannel(id));
        }
        assertEquals(WorkInfo.State.ENQUEUED, h.work(UpdateCheckWorker.WORK_NAME).get(0).getState());
        assertTrue(h.work(InboxWorker.WORK_NAME).isEmpty());
    }

    @Test
    public void startWithAStoredDeviceSchedulesThePoll() throws Exception {
        Harness h = new Harness();
        DeviceStore.setToken(h.app, "device-1");
        h.start(new Intent(Intent.ACTION_MAIN));
        assertEquals(WorkInfo.State.ENQUEUED, h.work(InboxWorker.WORK_NAME).get(0).getState());
    }
}
