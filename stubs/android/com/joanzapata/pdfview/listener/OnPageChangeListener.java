// Stand-in for android-pdfview's com.joanzapata.pdfview.listener.OnPageChangeListener (library not served by any registry).
package com.joanzapata.pdfview.listener;

public interface OnPageChangeListener {
    void onPageChanged(int page, int pageCount);
}
