package app.core;

import android.widget.ImageView;
import android.widget.ProgressBar;

import com.example.oldmanphone.News;

public class ImageLoadCallback implements ImageLoadTask.ImageHost {
    public final News news;
    public final ImageView image;
    public final ProgressBar progressBar;

    public ImageLoadCallback(News news, ImageView imageView, ProgressBar progressBar) {
        this.news = news;
        this.image = imageView;
        this.progressBar = progressBar;
    }

}
