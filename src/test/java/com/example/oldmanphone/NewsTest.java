package com.example.oldmanphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Process;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import app.core.DesktopFragment;
import app.core.ImageLoadCallback;
import app.core.ImageLoadTask;

public class NewsTest extends ServerTestBase {

    private static String ids(News news) {
        StringBuilder s = new StringBuilder();
        for (News.NewsEntry e : news.itemList) {
            s.append(e.type == 3 ? "ad" : e.fields[0]).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void newsTileLoadsPagesImagesSortsAndPages() {
        // 桌面的新闻图标
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            DesktopFragment page = (DesktopFragment) f;
            for (int i = 0; i < page.items.size(); i++) {
                if (page.items.get(i) != null && page.items.get(i).packageName.equals("sanyanggjbtn")) {
                    page.gridView.performItemClick(null, i, i);
                }
            }
        }
        Intent intent = shadowOf(main).getNextStartedActivity();
        while (!"news".equals(intent.getAction())) intent = shadowOf(main).getNextStartedActivity();
        ActivityController<News> newsScreen = Robolectric.buildActivity(News.class, intent).setup();
        News news = newsScreen.get();
        idle();

        assertEquals("8 7 6 5 4", ids(news));
        assertEquals(1, news.itemList.get(0).type);
        assertEquals(2, news.itemList.get(1).type);
        ListView list = news.listView;
        ImageView image = list.getChildAt(0).findViewById(R.id.imageView1);
        assertNotNull(image.getDrawable());
        assertEquals("1", image.getTag());
        assertTrue(new File(news.cacheDir, "uploadfile/s/n1.png").isFile());

        // 底部按钮加载更早的新闻，直到没有更多
        assertEquals(news.getString(R.string.loadmore), news.moreBtn.getText().toString());
        news.moreBtn.performClick();
        idle();
        assertEquals("8 7 6 5 4 ad 3 2 1", ids(news));
        assertEquals(news.getString(R.string.nomore), news.moreBtn.getText().toString());

        // 选择栏目
        news.findViewById(R.id.menubtn).performClick();
        Intent sortIntent = shadowOf(news).getNextStartedActivityForResult().intent;
        Newssort sort = Robolectric.buildActivity(Newssort.class, sortIntent).setup().get();
        idle();
        assertEquals(4, sort.sortItems.size());
        assertEquals("健康养生", sort.sortItems.get(2).sortName);
        ListView sorts = sort.findViewById(R.id.listView1);
        sorts.performItemClick(null, 2, 2);
        shadowOf(news).receiveResult(sortIntent, shadowOf(sort).getResultCode(), shadowOf(sort).getResultIntent());
        idle();
        assertEquals("健康养生", news.titleView.getText().toString());
        assertEquals("7 5 2", ids(news));

        // 点新闻打开网页
        list.performItemClick(null, 1, 1);
        Intent web = shadowOf(news).getNextStartedActivity();
        assertEquals(Web.class.getName(), web.getComponent().getClassName());
        assertEquals(news.getString(R.string.app_url) + "APP/apphtml.php?action=showhtml&vid=5&fontsize=25",
                web.getStringExtra("url"));

        // 离开新闻: 应用的进程还在
        newsScreen.destroy();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        // 栏目读取失败: 显示可点击重试的提示
        server.stop();
        Newssort failed = Robolectric.buildActivity(Newssort.class, sortIntent).setup().get();
        idle();
        assertEquals(View.VISIBLE, failed.noWorkText.getVisibility());
        assertEquals(news.getString(R.string.loadfail), failed.noWorkText.getText().toString());

        // 无网络
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        News offline = Robolectric.buildActivity(News.class, intent).setup().get();
        idle();
        assertEquals(View.VISIBLE, offline.noNetButton.getVisibility());
        assertEquals(news.getString(R.string.loadfail), offline.noNetButton.getText().toString());
    }

    @Test
    public void imageCutOffMidwayIsFetchedAgainNextTime() throws Exception {
        // 新闻图片下载中途断开: 不留下不完整的文件, 下次重新下载
        byte[] png = Files.readAllBytes(new File("stubs/server/data/images/n1.png").toPath());
        AtomicInteger requests = new AtomicInteger();
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/", exchange -> {
            boolean cutOff = requests.incrementAndGet() == 1;
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(png, 0, cutOff ? png.length / 2 : png.length);
            exchange.getResponseBody().flush();
            if (cutOff) throw new IOException("connection lost");
            exchange.close();
        });
        images.start();
        try {
            News news = Robolectric.buildActivity(News.class).setup().get();
            idle();
            String url = "http://127.0.0.1:" + images.getAddress().getPort() + "/uploadfile/s/n9.png";
            ImageView image = new ImageView(news);
            for (int i = 0; i < 2; i++) {
                ImageLoadTask task = new ImageLoadTask(image, news.cacheDir, false);
                task.host = new ImageLoadCallback(news, image, new ProgressBar(news));
                task.execute(url);
                idle();
            }
            assertEquals(2, requests.get());
            assertArrayEquals(png, Files.readAllBytes(new File(news.cacheDir, "uploadfile/s/n9.png").toPath()));
            assertNotNull(image.getDrawable());
        } finally {
            images.stop(0);
        }
    }
}
