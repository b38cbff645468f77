/*
 * Holds a scheme's hex-encoded icon and website. The Context constructor turns them into an
 * ImageView. HexUtils decodes the icon into a bitmap, and when a URL is present, taps open it
 * through Navigator.
 */
package android.rpl.skillswallet.models;

import app.cards.util.HexUtils;
import app.cards.util.Navigator;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

/**
 * Simple data model for scheme branding
 */
public class SchemeBranding {

    public String icon;
    public ImageView imageView;
    public String websiteURL;
    public int iconWidth;
    public int iconHeight;

    /**
     * Leaves imageView null and both icon sizes zero.
     */
    public SchemeBranding(String icon, String websiteURL) {
        this.icon = icon;
        this.websiteURL = websiteURL;
        this.imageView = null;
    }

    public Bitmap getIconBitmap() {
        byte[] iconByteArr = HexUtils.decode(icon);
        return HexUtils.toBitmap(iconByteArr);
    }

    public SchemeBranding(Context context, String icon, String websiteURL) {

        this.icon = icon;
        this.websiteURL = websiteURL;

        // An empty icon returns early, leaving imageView null even if a URL is set.
        if (TextUtils.isEmpty(icon))
            return;

        ImageView iconImageView = new ImageView(context);

        Bitmap iconBitmap = getIconBitmap();
        // With a null bitmap the ImageView is still kept, with no image and zero sizes.
        if (iconBitmap != null) {
            iconImageView.setImageBitmap(iconBitmap);

            iconWidth = iconBitmap.getWidth();
            iconHeight = iconBitmap.getHeight();
        }

        if (!TextUtils.isEmpty(this.websiteURL)) {
            iconImageView.setOnClickListener(v -> Navigator.openUrl(context, this.websiteURL));
        }

        this.imageView = iconImageView;
    }
}
