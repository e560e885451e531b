/*
 * Feeds a ViewPager one page per entry of imageUrls, each showing that image, loaded by Glide,
 * above the caption at the same index. instantiateItem adds the page to the container and returns
 * the view itself as the page key, so isViewFromObject compares by identity and destroyItem
 * removes that same view.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.irancell_charge.app.R;

import java.util.ArrayList;

/**
 * Pages of an image slider: page i shows the image at imageUrls[i], loaded with Glide, over
 * captions[i].
 */
public class ImageSliderAdapter extends PagerAdapter {

    private final Context context;
    private final ArrayList<String> imageUrls;
    private final ArrayList<String> captions;

    public ImageSliderAdapter(Context context, ArrayList<String> imageUrls, ArrayList<String> captions) {
        this.context = context;
        this.imageUrls = imageUrls;
        this.captions = captions;
    }

    @Override
    public int getCount() {
        // The page count comes from imageUrls alone, so captions needs at least as many entries or
        // get(position) throws for the missing index.
        return imageUrls.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // attachToRoot is false so the container's layout params still apply, while addView below
        // attaches the page exactly once.
        View page = LayoutInflater.from(context).inflate(R.layout.view_image_slider, container, false);
        Glide.with(context).load(imageUrls.get(position)).into((ImageView) page.findViewById(R.id.imgSlide));
        ((TextView) page.findViewById(R.id.txtCaption)).setText(captions.get(position));
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
