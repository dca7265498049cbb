// Stand-in for android-pdfview's com.joanzapata.pdfview.PDFView (library not served by any registry):
// it counts the file's pages and reports loading and page changes (swipes), but draws no PDF.
package com.joanzapata.pdfview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.joanzapata.pdfview.listener.OnDrawListener;
import com.joanzapata.pdfview.listener.OnLoadCompleteListener;
import com.joanzapata.pdfview.listener.OnPageChangeListener;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends View {
    /**
     * Pages are counted by matching page objects in the file's raw bytes, read as ISO-8859-1,
     * while the library opens the document with its PDF decoder. The lookahead keeps "/Type
     * /Pages" tree nodes out of the count, and a file with no match gives 0 pages.
     */
    private static final Pattern PAGE_OBJECT = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private OnDrawListener onDrawListener;
    private OnPageChangeListener onPageChangeListener;
    private boolean swipeEnabled, swipeVertical;
    private int pageCount, currentPage;
    private float downX, downY;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    private void showPage(int page) {
        currentPage = page;
        invalidate();
        if (onPageChangeListener != null) onPageChangeListener.onPageChanged(page, pageCount);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Only the listener's layer is drawn, on a blank view, where the library paints the page
        // first.
        if (onDrawListener != null && pageCount > 0) {
            onDrawListener.onLayerDrawn(canvas, getWidth(), getHeight(), currentPage);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!swipeEnabled || pageCount == 0) return super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // A swipe over a quarter of the view turns to the next (up/left) or previous page.
            float delta = swipeVertical ? downY - event.getY() : downX - event.getX();
            int page = currentPage + (delta > 0 ? 1 : -1);
            if (Math.abs(delta) > (swipeVertical ? getHeight() : getWidth()) / 4f && page >= 1 && page <= pageCount) {
                showPage(page);
            }
        }
        return true;
    }

    public class Configurator {
        private final File file;
        private int defaultPage = 1;
        private OnDrawListener onDraw;
        private OnLoadCompleteListener onLoad;
        private OnPageChangeListener onPageChange;
        private boolean enableSwipe = true, vertical;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator defaultPage(int page) {
            defaultPage = page;
            return this;
        }

        public Configurator onDraw(OnDrawListener listener) {
            onDraw = listener;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            onLoad = listener;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener listener) {
            onPageChange = listener;
            return this;
        }

        /** No page is drawn here, so there is no minimap to show. */
        public Configurator showMinimap(boolean show) {
            return this;
        }

        public Configurator enableSwipe(boolean enable) {
            enableSwipe = enable;
            return this;
        }

        public Configurator swipeVertical(boolean swipeVertical) {
            vertical = swipeVertical;
            return this;
        }

        public void load() {
            int count = 0;
            try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                byte[] bytes = new byte[(int) in.length()];
                in.readFully(bytes);
                Matcher m = PAGE_OBJECT.matcher(new String(bytes, "ISO-8859-1"));
                while (m.find()) count++;
            } catch (IOException e) {
                Log.e("PDFView", "cannot read " + file, e);
                return;
            }
            onDrawListener = onDraw;
            onPageChangeListener = onPageChange;
            swipeEnabled = enableSwipe;
            swipeVertical = vertical;
            pageCount = count;
            if (onLoad != null) onLoad.loadComplete(count);
            if (count > 0) showPage(Math.max(1, Math.min(defaultPage, count)));
        }
    }
}
