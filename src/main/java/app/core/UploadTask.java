package app.core;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 异步向服务器提交表单并读取应答
 * 请求：POST baseUrl+脚本名，params 以 application/x-www-form-urlencoded（UTF-8）表单字段发送，键名原样（如 "0-action"）。
 * 应答：UTF-8 纯文本，行以 "\n" 分隔，字段以 "\t" 分隔（字段内不含制表符和换行，空行忽略）；
 * 第 0 行为状态：字段 0 为 "Y" 表示成功，否则为错误文字；字段 1 为 "ok" 或提示信息；
 * 第 1 行起为数据行。onResult 收到全部行（含第 0 行）和应答原文；网络错误或非 200 应答交给 onFailure。
 */
public class UploadTask extends AsyncTask<String, Integer, String> {

    /* 应答处理 */
    public interface UploadCallback {
        void onResult(ArrayList<String[]> rows, String response);

        void onFailure(String error);
    }

    /* 服务器地址 */
    public String baseUrl;
    /* 提交的表单字段 */
    public HashMap<String, String> params = new HashMap<String, String>();
    /* 应答处理 */
    public UploadCallback listener;
    /* 失败原因 */
    public String error = null;

    public UploadTask(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    @Override
    protected String doInBackground(String... script) {
        HttpURLConnection connection = null;
        try {
            // 拼接表单
            StringBuilder form = new StringBuilder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            }
            byte[] body = form.toString().getBytes("UTF-8");
            connection = (HttpURLConnection) new URL(baseUrl + script[0]).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream os = connection.getOutputStream();
            os.write(body);
            os.close();
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                error = "HTTP " + code;
                return null;
            }
            // 读取应答
            InputStream is = connection.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int temp;
            while ((temp = is.read(buffer)) > 0) bos.write(buffer, 0, temp);
            is.close();
            return bos.toString("UTF-8");
        } catch (IOException e) {
            error = e.toString();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (listener == null) {
            return;
        }
        if (result == null) {
            listener.onFailure(error);
            return;
        }
        // 按行、按字段拆分
        ArrayList<String[]> rows = new ArrayList<String[]>();
        for (String line : result.split("\r?\n")) {
            if (line.length() > 0) {
                rows.add(line.split("\t", -1));
            }
        }
        listener.onResult(rows, result);
    }

}
