package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's own server (the string resource app_url): a small working replacement, on the JDK's
 * HttpServer, for the scripts the app calls. Every reply is computed per request from the data folder
 * (stubs/server/data) and the request. Replies of the .php scripts use app.core.UploadTask's format: UTF-8 text,
 * rows by \n, fields by \t, row 0 the status ("Y"\t"ok" or a message; an error puts its text in both fields).
 * <ul>
 * <li>POST adhtml_oldmanphone.php, field 0-action: getnewssort (rows: id, name, from news.txt);
 *     getnewslist with 0-sid (sort, 0 all), 0-gettype new|old and 0-vid (old: items with id below vid):
 *     at most PAGE items, oldest first, rows: id, title, sort, date, image, summary, link; status "ok" while
 *     older items remain; checkversion: the row of version.txt (see AdManager).</li>
 * <li>POST inquiry_save.php (0-Content, ...): appends the feedback as one line to the inbox file.</li>
 * <li>GET APP/apphtml.php?action=showhtml&amp;vid=N&amp;fontsize=F: an HTML page, pages/N.html (first line its
 *     title) or news item N.</li>
 * <li>GET uploadfile/s/NAME: images/NAME; GET of the APK path that version.txt announces: that file.</li>
 * </ul>
 * Run it on app_url's port with {@code java appserver.AppServer 8080}; tests start it on a free port.
 */
public class AppServer {

    public static final int PAGE = 5;

    public final File data;
    public final File inbox;
    public final HttpServer http;

    public AppServer(int port, File data, File inbox) throws IOException {
        this.data = data;
        this.inbox = inbox;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new AppServer(Integer.parseInt(args[0]), new File("stubs/server/data"), new File("target/inquiry.txt"));
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> form = parse(ex.getRequestURI().getRawQuery());
            form.putAll(parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
            if (path.equals("/adhtml_oldmanphone.php")) {
                reply(ex, 200, "text/plain; charset=utf-8", adhtml(form).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/inquiry_save.php")) {
                reply(ex, 200, "text/plain; charset=utf-8", inquiry(form).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/APP/apphtml.php") && "showhtml".equals(form.get("action"))) {
                String page = page(form.get("vid"), form.get("fontsize"));
                reply(ex, page == null ? 404 : 200, "text/html; charset=utf-8",
                        (page == null ? "<html><body>no page</body></html>" : page).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/uploadfile/s/")) {
                file(ex, new File(data, "images/" + path.substring(14)), "image/png");
            } else if (path.substring(1).equals(rows("version.txt", null).get(0)[1])) {
                file(ex, new File(data, path.substring(1)), "application/vnd.android.package-archive");
            } else {
                reply(ex, 404, "text/plain", new byte[0]);
            }
        } catch (RuntimeException e) {
            reply(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private String adhtml(Map<String, String> form) throws IOException {
        String action = String.valueOf(form.get("0-action"));
        StringBuilder out = new StringBuilder();
        if (action.equals("getnewssort")) {
            out.append("Y\tok\n");
            for (String[] row : rows("news.txt", "sort")) {
                out.append(row[1]).append('\t').append(row[2]).append('\n');
            }
        } else if (action.equals("getnewslist")) {
            String sort = form.getOrDefault("0-sid", "0");
            boolean old = "old".equals(form.get("0-gettype"));
            int vid = Integer.parseInt(form.getOrDefault("0-vid", "0"));
            List<String[]> hits = new ArrayList<>();
            for (String[] row : rows("news.txt", "news")) {
                int id = Integer.parseInt(row[1]);
                if ((sort.equals("0") || sort.equals(row[2])) && (!old || id < vid) && (old || id > vid)) {
                    hits.add(row);
                }
            }
            hits.sort((a, b) -> Integer.parseInt(a[1]) - Integer.parseInt(b[1]));
            // 最新的一页（旧：vid 之前最新的一页），由旧到新
            List<String[]> page = hits.subList(Math.max(0, hits.size() - PAGE), hits.size());
            out.append(hits.size() > PAGE ? "Y\tok\n" : "Y\t没有更多了\n");
            for (String[] r : page) {
                out.append(String.join("\t", r[1], r[4], r[2], r[3], r[5], r[6], r[7])).append('\n');
            }
        } else if (action.equals("checkversion")) {
            out.append("Y\tok\n").append(String.join("\t", rows("version.txt", null).get(0))).append('\n');
        } else {
            out.append("未知请求\t未知请求：").append(action).append('\n');
        }
        return out.toString();
    }

    private String inquiry(Map<String, String> form) throws IOException {
        String content = form.getOrDefault("0-Content", "").trim();
        if (content.isEmpty()) {
            return "留言内容为空\t留言内容为空\n";
        }
        String line = String.join("\t", String.valueOf(form.get("0-Name")), String.valueOf(form.get("0-DeviceSystem")),
                String.valueOf(form.get("0-Tag")), content.replaceAll("[\t\r\n]+", " ")) + "\n";
        inbox.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(inbox, true)) {
            os.write(line.getBytes(StandardCharsets.UTF_8));
        }
        return "Y\tok\n";
    }

    private String page(String vid, String fontsize) throws IOException {
        String title = null;
        String body = null;
        File file = new File(data, "pages/" + vid + ".html");
        if (vid != null && vid.matches("\\d+") && file.exists()) {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            title = text.substring(0, text.indexOf('\n'));
            body = text.substring(text.indexOf('\n') + 1);
        }
        for (String[] row : rows("news.txt", "news")) {
            if (row[1].equals(vid)) {
                title = row[4];
                body = "<p>" + row[3] + "</p><p>" + row[8] + "</p>";
            }
        }
        if (title == null) {
            return null;
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>"
                + "<body style=\"font-size:" + (fontsize == null ? "18" : fontsize) + "px\"><h3>" + title + "</h3>\n"
                + body + "</body></html>";
    }

    // 数据文件中以 kind 开头的行（kind 为 null 时所有行），# 开头为注释
    private List<String[]> rows(String name, String kind) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(new File(data, name).toPath(), StandardCharsets.UTF_8)) {
            String[] fields = line.split("\t", -1);
            if (!line.isEmpty() && !line.startsWith("#") && (kind == null || fields[0].equals(kind))) {
                rows.add(fields);
            }
        }
        return rows;
    }

    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static void file(HttpExchange ex, File file, String type) throws IOException {
        if (file.isFile() && !file.getPath().contains("..")) {
            reply(ex, 200, type, Files.readAllBytes(file.toPath()));
        } else {
            reply(ex, 404, "text/plain", new byte[0]);
        }
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            bos.write(buffer, 0, n);
        }
        return bos.toByteArray();
    }
}
