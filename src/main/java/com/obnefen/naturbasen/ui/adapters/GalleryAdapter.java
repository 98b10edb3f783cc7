/*
 * Supplies ViewPager pages for an image gallery, one per ImageInfo. Each page shows the photo in a
 * zoomable PhotoView, the photographer's name and a position counter. The page's root view is also
 * its key: instantiateItem adds it to the container and returns it, isViewFromObject compares by
 * identity, and destroyItem removes it again.
 */
package com.obnefen.naturbasen.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.github.chrisbanes.photoview.PhotoView;
import com.obnefen.naturbasen.R;
import com.obnefen.naturbasen.helper.ImageHelper;
import com.obnefen.naturbasen.model.ImageInfo;

import java.util.ArrayList;

public class GalleryAdapter extends PagerAdapter {

    private Context context;
    private LayoutInflater layoutInflater;
    private ArrayList<ImageInfo> imageInfos;

    public GalleryAdapter(Context context, ArrayList<ImageInfo> imageInfos) {
        this.context = context;
        this.imageInfos = imageInfos;

        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {

        return imageInfos.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View root = layoutInflater.inflate(R.layout.fragment_species_details_gallery_item, container, false);

        ImageInfo imageInfo = imageInfos.get(position);

        TextView author = root.findViewById(R.id.fragment_species_details_gallery_author);
        author.setText(imageInfo.getPhotographerName());

        TextView progress = root.findViewById(R.id.fragment_species_details_gallery_progress);
        // The counter starts at one; for example, position 0 of 5 images shows "1 / 5".
        progress.setText((position + 1) + " / " + imageInfos.size());

        PhotoView photoView = root.findViewById(R.id.fragment_species_details_gallery_imageview);
        ImageHelper.loadImage(context, photoView, imageInfo.getImagePath());

        container.addView(root);

        return root;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the root view that instantiateItem returned, so removing it detaches that
        // page from the pager.
        container.removeView((RelativeLayout) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
