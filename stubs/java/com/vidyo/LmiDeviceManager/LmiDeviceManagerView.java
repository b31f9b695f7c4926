// Stand-in for the Vidyo SDK's LmiDeviceManagerView: a plain View that shows no video. It tells
// its callback its size, as the SDK's view tells the renderer, and keeps its paused state.
package com.vidyo.LmiDeviceManager;

import android.content.Context;
import android.view.View;

public class LmiDeviceManagerView extends View {

    /** What the SDK's view calls back on its owner. */
    public interface Callback {
        void LmiDeviceManagerViewRender();

        void LmiDeviceManagerViewResize(int width, int height);

        void LmiDeviceManagerViewRenderRelease();

        void LmiDeviceManagerViewTouchEvent(int touchtype, int action, int x, int y);
    }

    public final Callback callback;
    public boolean paused;

    public LmiDeviceManagerView(Context context, Callback callback) {
        super(context);
        this.callback = callback;
    }

    public void onPause() {
        paused = true;
    }

    public void onResume() {
        paused = false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        callback.LmiDeviceManagerViewResize(w, h);
    }
}
