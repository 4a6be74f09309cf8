package net.talveren.asdk.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.talveren.asdk.core.util.Url;
import net.talveren.asdk.stub.CoreEndpoints;
import net.talveren.asdk.stub.PlatformServer;
import net.talveren.asdk.testsupport.Await;

@RunWith(RobolectricTestRunner.class)
public class FooterLoaderTest {
    private PlatformServer server;
    private final List<String> events = new CopyOnWriteArrayList<String>();

    @Before
    public void setUp() {
        server = PlatformServer.start();
        CoreEndpoints.install(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Listens as WebViewAppActivity's footer does: banner settings when shown, then the icons. */
    private FooterLoader loader() {
        final FooterLoader loader = new FooterLoader();
        loader.setFooterListener(new FooterLoader.FooterListener() {
            @Override
            public void OnFooterVisibleChanged(boolean visible) {
                events.add("visible " + visible);
                if (visible && loader.getFooterSetting().banner_visible) {
                    loader.loadBannerSettings();
                }
            }

            @Override
            public void OnTookBannerInfo() {
                events.add("banner info");
                loader.loadBannerIcon();
            }

            @Override
            public void OnBannerIconDownloaded() {
                events.add("icons");
            }
        });
        return loader;
    }

    @Test
    public void loadsSettingsBannerInfoAndIconsFromThePlatform() throws IOException {
        String img = Url.getPfUrl() + "img/";
        CoreEndpoints.images.put("/img/text0.png", png(4, 1));
        CoreEndpoints.images.put("/img/icon0.png", png(3, 2));
        CoreEndpoints.footers.put("10000", "{\"visible\":true,\"banner_visible\":true,\"update_interval\":60,"
                + "\"color\":{\"background\":\"#F1F2F3\"},"
                + "\"items\":[{\"image_url\":\"" + img + "text0.png\",\"text\":\"Top\",\"command\":\"top\"}]}");
        CoreEndpoints.banners.put("10000", "{\"items\":[{\"icon\":\"a\",\"image_url\":\"" + img + "icon0.png\","
                + "\"app_id\":\"20000\"},{\"icon\":\"b\",\"image_url\":\"" + img + "gone.png\",\"app_id\":\"20001\"}]}");

        FooterLoader loader = loader();
        loader.loadFooterSettings();
        Await.until(() -> events.contains("icons") && loader.getTextImage(0) != null);

        assertEquals("[visible true, banner info, icons]", events.toString());
        assertEquals(60, loader.getFooterSetting().update_interval);
        assertEquals("#F1F2F3", loader.getFooterSetting().color.background);
        assertEquals("Top", loader.getFooterSetting().items[0].text);
        assertEquals(3, loader.getBannerIcon(0).getWidth());
        // the missing icon (404) still counts towards OnBannerIconDownloaded
        assertNull(loader.getBannerIcon(1));
        assertEquals(4, loader.getTextImage(0).getWidth());
        assertEquals("10000", server.requests.get(0).query.get("app_id"));
    }

    @Test
    public void invisibleFooterOrFailedRequestReportsFalse() {
        CoreEndpoints.footers.put("10000", "{\"visible\":false,\"banner_visible\":true,\"items\":[]}");
        loader().loadFooterSettings();
        Await.until(() -> events.size() == 1);
        assertEquals("[visible false]", events.toString());

        events.clear();
        CoreEndpoints.footers.clear();
        FooterLoader loader = loader();
        loader.loadFooterSettings();
        Await.until(() -> events.size() == 1);
        assertEquals("[visible false]", events.toString());
        assertNull(loader.getFooterSetting());
    }

    static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
