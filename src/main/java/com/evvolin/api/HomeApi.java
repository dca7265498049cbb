package com.evvolin.api;

import com.evvolin.base.HttpHelper;

import java.io.IOException;

/**
 * Home page data: banners, projects, OFCs, totals and the unread message count.
 */
public class HomeApi extends HttpHelper {

    public static String fetchIndex() throws IOException {
        return get("rest/index");
    }
}
