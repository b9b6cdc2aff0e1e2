package com.example.oldmanphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class WebTest extends ServerTestBase {

    // Robolectric 的 WebView 不取网页：照 WebView 的做法取当前 url，成功返回网页，失败报给 WebViewClient
    private static String load(Web web) {
        String url = shadowOf(web.webView).getLastLoadedUrl();
        WebViewClient client = shadowOf(web.webView).getWebViewClient();
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            if (c.getResponseCode() == 200) {
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                try (InputStream in = c.getInputStream()) {
                    for (int b; (b = in.read()) >= 0; ) page.write(b);
                }
                client.onPageFinished(web.webView, url);
                return page.toString("UTF-8");
            }
        } catch (IOException e) {
        }
        client.onReceivedError(web.webView, WebViewClient.ERROR_CONNECT, "", url);
        return null;
    }

    @Test
    public void helpAgreementAndAgreeLinksShowTheirPagesAndAFailedPageRetries() {
        Share share = Robolectric.buildActivity(Share.class).setup().get();
        share.findViewById(R.id.heltbtn).performClick();
        Web help = Robolectric.buildActivity(Web.class, shadowOf(share).getNextStartedActivity()).setup().get();
        assertEquals(share.getString(R.string.help), ((TextView) help.findViewById(R.id.navigationTitle)).getText().toString());
        assertTrue(load(help).contains("<title>使用帮助</title>"));
        assertEquals(View.GONE, help.progressBar.getVisibility());

        share.findViewById(R.id.agreementbtn).performClick();
        Web agreement = Robolectric.buildActivity(Web.class, shadowOf(share).getNextStartedActivity()).setup().get();
        assertTrue(load(agreement).contains("<title>用户协议</title>"));

        // 协议页里的链接
        Agree agree = Robolectric.buildActivity(Agree.class).setup().get();
        Spanned text = (Spanned) ((TextView) agree.findViewById(R.id.textView1)).getText();
        Agree.UrlSpan[] links = text.getSpans(0, text.length(), Agree.UrlSpan.class);
        links[1].onClick(null);
        Intent intent = shadowOf(agree).getNextStartedActivity();
        assertEquals(agree.getString(R.string.app_url) + "APP/apphtml.php?action=showhtml&vid=2269&fontsize=18",
                intent.getStringExtra("url"));

        // 打不开的网页显示 404.html，重试按钮重新加载
        server.stop();
        Web web = Robolectric.buildActivity(Web.class, intent).setup().get();
        assertNull(load(web));
        assertEquals("file:///android_asset/404.html", shadowOf(web.webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.noNetworkButton.getVisibility());
        web.noNetworkButton.performClick();
        assertEquals(intent.getStringExtra("url"), shadowOf(web.webView).getLastLoadedUrl());
        assertEquals(View.GONE, web.noNetworkButton.getVisibility());
    }
}
