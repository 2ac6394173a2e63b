package com.rentetra.android.loginbox;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.rentetra.android.loginbox.data.LocalStore;
import com.rentetra.android.loginbox.db.RequestData;
import com.rentetra.android.loginbox.db.TapletData;
import com.rentetra.android.loginbox.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Saves taplets the way the app does, through LocalStore.saveTapletAsync, and waits for them. */
public final class Taplets {

    private Taplets() {
    }

    public static TapletData save(Context context, String title, String... urlAndFormData) {
        LocalStore store = LocalStore.getInstance(context);
        List<RequestData> requests = new ArrayList<RequestData>();
        // Arguments come as url, form-data pairs; a trailing url with no pair gets no form data.
        for (int i = 0; i < urlAndFormData.length; i += 2) {
            RequestData request = new RequestData();
            request.setUrl(urlAndFormData[i]);
            if (i + 1 < urlAndFormData.length) {
                request.setFormData(urlAndFormData[i + 1]);
            }
            requests.add(request);
        }
        TapletData taplet = TapletData.createTapletDataForID(store.generateNewUniqueTapletID(), requests, title);
        // saveTapletAsync gives no callback, so this waits for the count to change. After five
        // seconds it returns anyway, and a failed save shows up only in later assertions.
        int before = store.getTapletCount();
        store.saveTapletAsync(taplet);
        long end = System.currentTimeMillis() + 5000;
        while (store.getTapletCount() == before && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        return taplet;
    }

    /** Waits for the work queued so far on the app's pool (one thread, in order), then runs what it posted. */
    public static void finishPoolWork() {
        waitForPoolWork();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the work queued so far on the app's pool, and runs nothing on the main thread. */
    public static void waitForPoolWork() {
        CountDownLatch done = new CountDownLatch(1);
        // The marker task runs after everything queued before it, so its countdown means that
        // earlier work is done.
        Util.executeRunnableOnPool(done::countDown);
        try {
            // After ten seconds this returns without error, since the result of await is ignored.
            done.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // An interrupt fails the test instead of being swallowed.
            throw new AssertionError(e);
        }
    }
}
