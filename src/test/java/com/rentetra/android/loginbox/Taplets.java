package com.rentetra.android.loginbox;

import android.content.Context;

import com.rentetra.android.loginbox.data.LocalStore;
import com.rentetra.android.loginbox.db.RequestData;
import com.rentetra.android.loginbox.db.TapletData;

import java.util.ArrayList;
import java.util.List;

/** Saves taplets the way the app does, through LocalStore.saveTapletAsync, and waits for them. */
public final class Taplets {

    private Taplets() {
    }

    public static TapletData save(Context context, String title, String... urlAndFormData) {
        LocalStore store = LocalStore.getInstance(context);
        List<RequestData> requests = new ArrayList<RequestData>();
        for (int i = 0; i < urlAndFormData.length; i += 2) {
            RequestData request = new RequestData();
            request.setUrl(urlAndFormData[i]);
            if (i + 1 < urlAndFormData.length) {
                request.setFormData(urlAndFormData[i + 1]);
            }
            requests.add(request);
        }
        TapletData taplet = TapletData.createTapletDataForID(store.generateNewUniqueTapletID(), requests, title);
        int before = store.getTapletCount();
        store.saveTapletAsync(taplet);
        long end = System.currentTimeMillis() + 5000;
        while (store.getTapletCount() == before && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        return taplet;
    }
}
