// Stand-in for android-pdfview's com.joanzapata.pdfview.listener.OnLoadCompleteListener (library not served by any registry).
package com.joanzapata.pdfview.listener;

public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}
