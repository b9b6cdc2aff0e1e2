/*
 * Downloads an image from the URL passed to execute into a file under appCache, reusing an
 * existing file unless isRefresh is set, and decodes it into a Drawable on a background thread.
 * onPostExecute then shows it in imageView and updates the views of host. host must be an
 * ImageLoadCallback assigned before execute, because the constructor does not set it.
 */
package app.core;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * 异步下载并加载图标
 */
public class ImageLoadTask extends AsyncTask<String, Integer, Drawable> {

    /* 加载结果处理的宿主 */
    public ImageHost host;
    /* 图标视图 */
    public ImageView imageView;
    /* 存放图标的目录 */
    public String appCache;
    /* 是否需要刷新图片 */
    public boolean isRefresh = false;

    public interface ImageHost {
    }

    public ImageLoadTask(ImageView image, String path, boolean isRefresh) {
        this.imageView = image;
        this.appCache = path;
        this.isRefresh = isRefresh;
    }

    @Override
    protected Drawable doInBackground(String... params) {
        String fileName = null;
        Drawable drawable = null;
        try {
            URL nurl = new URL(params[0]);
            fileName = nurl.getFile();
            fileName = appCache + fileName;
            File file = new File(fileName);
            if (!file.exists() || isRefresh) {
                String fileDir = fileName.substring(0, fileName.lastIndexOf("/"));
                File dirFile = new File(fileDir);
                if (!dirFile.exists()) {
                    dirFile.mkdirs();
                }
                try (InputStream is = new URL(params[0]).openStream();
                     FileOutputStream os = new FileOutputStream(fileName, false)) {
                    int temp = 0;
                    byte[] buffer = new byte[8192];
                    while ((temp = is.read(buffer)) > 0) os.write(buffer, 0, temp);
                } catch (IOException e) {
                    // 下载中断：删除不完整的文件，下次重新下载
                    file.delete();
                    // Rethrowing sends control to the outer catch, so the task returns null.
                    throw e;
                }
            }
            // Yields null if the file cannot be decoded, which onPostExecute handles like a failed
            // download.
            drawable = Drawable.createFromPath(fileName);
        } catch (IOException e) {
        }
        return drawable;
    }

    @Override
    protected void onPostExecute(Drawable result) {
        if (result != null) {
            imageView.setImageDrawable(result);
            ImageLoadCallback holder = (ImageLoadCallback) host;
            // Tags the holder's image with "1" on success; both branches hide the progress bar.
            holder.image.setTag("1");
            holder.progressBar.setVisibility(View.GONE);
        } else {
            ((ImageLoadCallback) host).progressBar.setVisibility(View.GONE);
        }
    }

}
