// Part of the stand-in REST server (see StubServer): the home dashboard and pictures.
package com.evvolin.stub;

import static com.evvolin.stub.StubServer.obj;
import static com.evvolin.stub.StubServer.ok;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;

import javax.imageio.ImageIO;

/**
 * Builds the home dashboard from the in-memory Store. The three banners always point at the first
 * project, the first notice and the first media item. Pictures are generated, not stored:
 * img/{name} returns a 64×32 PNG in one colour taken from the name's hash, so a name always gets
 * the same colour.
 */
public class HomeRoutes {
    public HomeRoutes(StubServer s) {
        Store st = s.store;
        s.route("GET", "rest/index", r -> {
            String base = s.baseUrl();
            JSONArray banners = new JSONArray()
                    .put(obj("pic_url", base + "img/banner1.png", "pic_id", st.projects.get(0).getInt("id"), "pic_type", 0))
                    .put(obj("pic_url", base + "img/banner2.png", "pic_id", st.notices.get(0).getInt("media_id"), "pic_type", 1))
                    .put(obj("pic_url", base + "img/banner3.png", "pic_id", st.media.get(0).getInt("media_id"), "pic_type", 2));
            JSONArray projects = new JSONArray();
            BigDecimal invested = BigDecimal.ZERO, transferred = BigDecimal.ZERO;
            synchronized (st) {
                for (JSONObject d : st.debts) {
                    transferred = transferred.add(new BigDecimal(d.get("sold").toString()));
                }
                for (JSONObject p : st.projects) {
                    invested = invested.add(new BigDecimal(p.get("invested").toString()));
                    if (projects.length() < 3 && p.getInt("project_status") == 2) {
                        projects.put(Store.projectRow(p, base));
                    }
                }
            }
            JSONArray ofcs = new JSONArray();
            for (JSONObject o : st.ofcs) {
                ofcs.put(new JSONObject(o.toString()).put("ofc_pic_url", base + o.getString("ofc_pic_url")));
            }
            Store.User u = st.byToken(r.p("token"));
            return ok("", obj("index_pic_list", banners, "project_list", projects, "ofc_list", ofcs,
                    "lq_data", obj("totalInvestment", Store.money(invested) + "元", "totalInvestAmt", Store.money(transferred) + "元"),
                    "push_message_count", u == null ? 0 : st.unread(u)));
        });
        // placeholder pictures: one solid colour per name
        s.route("GET", "img/{name}", r -> {
            BufferedImage img = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
            int color = 0x404040 | (r.groups[0].hashCode() & 0x7F7F7F);
            for (int x = 0; x < 64; x++) {
                for (int y = 0; y < 32; y++) {
                    img.setRGB(x, y, color);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        });
    }
}
