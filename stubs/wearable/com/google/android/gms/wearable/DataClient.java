/*
 * Stand-in for Google Play services' Wearable data layer. The host that links a phone and a watch
 * is not here: a put item is handed, on the main thread, to every listener registered in this
 * process (activities through addListener, WearableListenerService while it is created).
 */
package com.google.android.gms.wearable;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DataClient {
    static final List<OnDataChangedListener> listeners = new ArrayList<>();

    DataClient() {
    }

    public interface OnDataChangedListener {
        void onDataChanged(DataEventBuffer dataEventBuffer);
    }

    public Task<DataItem> putDataItem(PutDataRequest request) {
        DataItem item = new DataItem(Uri.parse("wear://local" + request.path), request.dataMap);
        DataEventBuffer buffer = new DataEventBuffer(
                Collections.singletonList(new DataEvent(DataEvent.TYPE_CHANGED, item)));
        new Handler(Looper.getMainLooper()).post(() -> {
            for (OnDataChangedListener listener : new ArrayList<>(listeners)) {
                listener.onDataChanged(buffer);
            }
        });
        return Tasks.forResult(item);
    }

    /** The content of an asset the other device put. */
    public Task<GetFdForAssetResponse> getFdForAsset(Asset asset) {
        return Tasks.forResult(new GetFdForAssetResponse(asset.data()));
    }

    public static class GetFdForAssetResponse {
        private final byte[] data;

        GetFdForAssetResponse(byte[] data) {
            this.data = data;
        }

        public InputStream getInputStream() {
            return new ByteArrayInputStream(data);
        }
    }

    public Task<Void> addListener(OnDataChangedListener listener) {
        listeners.add(listener);
        return Tasks.forResult(null);
    }

    public Task<Boolean> removeListener(OnDataChangedListener listener) {
        return Tasks.forResult(listeners.remove(listener));
    }
}
