package com.tornera.smartlink;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.smarteist.autoimageslider.SliderViewAdapter;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** The home screen's slides, each image fetched from its URL off the main thread. */
public class SliderAdapter extends SliderViewAdapter<SliderAdapter.SliderHolder> {
    private final Context context;
    private final List<SliderItem> slides = new ArrayList<>();

    public SliderAdapter(Context context) {
        this.context = context;
    }

    public void addSlide(SliderItem item) {
        slides.add(item);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return slides.size();
    }

    @Override
    public SliderHolder onCreateViewHolder(ViewGroup parent) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return new SliderHolder(imageView);
    }

    @Override
    public void onBindViewHolder(SliderHolder holder, int position) {
        SliderItem item = slides.get(position);
        holder.imageView.setContentDescription(item.getTitle());
        holder.imageView.setImageBitmap(null);
        new ImageLoadTask(holder.imageView, item.getImageUrl()).execute();
    }

    static class SliderHolder extends SliderViewAdapter.ViewHolder {
        final ImageView imageView;

        SliderHolder(ImageView imageView) {
            super(imageView);
            this.imageView = imageView;
        }
    }

    private static class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {
        private final ImageView target;
        private final String url;

        ImageLoadTask(ImageView target, String url) {
            this.target = target;
            this.url = url;
            target.setTag(url);
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    InputStream err = conn.getErrorStream();
                    if (err != null) err.close();
                    return null;
                }
                try (InputStream in = conn.getInputStream()) {
                    return BitmapFactory.decodeStream(in);
                }
            } catch (Exception e) {
                return null;
            } finally {
                if (conn != null) conn.disconnect();
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null && url.equals(target.getTag())) target.setImageBitmap(bitmap);
        }
    }
}
