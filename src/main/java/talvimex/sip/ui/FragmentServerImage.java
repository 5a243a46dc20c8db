/*
 * One banner page. newInstance packs the image URL, click link and scale type into the fragment
 * arguments. onCreateView builds an ImageView from them, starts an asynchronous download and opens
 * the link on tap. The bitmap is decoded on the OkHttp thread and set on the main thread.
 */
package talvimex.sip.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** A banner page: the picture fetched from its URL; a tap opens its link. */
public class FragmentServerImage extends Fragment {
    /**
     * One client is shared by every banner page, so they share its connection pool and threads.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    public static FragmentServerImage newInstance(String imgUrl, String link, String scaleType) {
        // Kept in arguments rather than fields, so the values survive the system recreating the
        // fragment.
        Bundle args = new Bundle();
        args.putString("imgUrl", imgUrl);
        args.putString("link", link);
        args.putString("scaleType", scaleType);
        FragmentServerImage fragment = new FragmentServerImage();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final ImageView image = new ImageView(getActivity());
        // scaleType must be an ImageView.ScaleType constant name such as "CENTER_CROP"; valueOf
        // throws for anything else, null included.
        image.setScaleType(ImageView.ScaleType.valueOf(args.getString("scaleType")));
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any failure to open the link, such as no app handling it, is ignored, and the
                // tap then does nothing.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(args.getString("link"))));
                } catch (Exception e) {
                }
            }
        });
        CLIENT.newCall(new Request.Builder().url(args.getString("imgUrl")).build()).enqueue(new Callback() {
            // A failed download leaves the view blank.
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                byte[] bytes = response.body().bytes();
                final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        image.setImageBitmap(bitmap);
                    }
                });
            }
        });
        return image;
    }
}
