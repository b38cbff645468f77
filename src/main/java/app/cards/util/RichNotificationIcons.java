/*
 * Builds icon views for server notifications. createNotificationIcon turns a notification's
 * encoded logo into a rounded drawable, and createNotificationImageView wraps an icon in a 40dp
 * ImageView. When a scheme image URL is set, that view loads the image with Picasso and uses the
 * drawable as the fallback. The static methods forward to the single Companion instance, and
 * density is read once from the system display metrics when the class loads.
 */
package app.cards.util;

import app.cards.imaging.ImageTransformation;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.rpl.skillswallet.models.RichNotificationOptions;
import android.rpl.skillswallet.models.ServerNotification;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import rpl.vircarda.R;

public final class RichNotificationIcons {
    public static final Companion Companion = new Companion();
    private static final float density;

    public static final ImageView createNotificationImageView(ServerNotification receiver, RoundedBitmapDrawable icon, Context context) {
        return Companion.createNotificationImageView(receiver, icon, context);
    }

    public static final RoundedBitmapDrawable createNotificationIcon(ServerNotification receiver) {
        return Companion.createNotificationIcon(receiver);
    }

    static {
        Resources system = Resources.getSystem();
        // System resources are used, so the value follows the device display, not any app-level
        // configuration.
        density = system.getDisplayMetrics().density;
    }

    public static final float getDensity() {
        return density;
    }

    public static final class Companion {

        private Companion() {}

        private final String getSchemeImageUrl(RichNotificationOptions richNotificationOptions) {
            // Null options, a null URL and an empty URL all give null, which the view builder
            // takes to mean no remote image.
            if (richNotificationOptions == null) {
                return null;
            }
            String schemeImageUrl = richNotificationOptions.schemeImageURL;
            if (schemeImageUrl != null) {
                if (schemeImageUrl.length() > 0) {
                    return schemeImageUrl;
                }
            }
            return null;
        }

        public final ImageView createNotificationImageView(ServerNotification serverNotification, RoundedBitmapDrawable icon, Context context) {
            ImageView imageView = new ImageView(context);
            // The size is 40 times density in pixels, truncated: at density 2.75 this gives 110 by
            // 110.
            imageView.setLayoutParams(new LinearLayout.LayoutParams((int) (40 * RichNotificationIcons.getDensity()), (int) (40 * RichNotificationIcons.getDensity())));
            // A generated id gives each view a distinct id, so several views can sit in one
            // layout.
            imageView.setId(View.generateViewId());
            String schemeImageUrl = getSchemeImageUrl(serverNotification.getRichNotificationOptions());
            if (schemeImageUrl != null) {
                // A missing icon falls back to the app icon as Picasso's error image, so a failed
                // download still shows something.
                if (icon != null) {
                    com.squareup.picasso.Picasso.get()
                            .load(schemeImageUrl)
                            .resize(256, 256)
                            .transform(new ImageTransformation(30, 30))
                            .error(icon)
                            .into(imageView);
                } else {
                    com.squareup.picasso.Picasso.get()
                            .load(schemeImageUrl)
                            .resize(256, 256)
                            .transform(new ImageTransformation(30, 30))
                            .error(R.drawable.app_icon)
                            .into(imageView);
                }
            } else {
                // Without a URL the drawable is set directly; a null icon leaves the view empty.
                imageView.setImageDrawable(icon);
            }
            return imageView;
        }

        public final RoundedBitmapDrawable createNotificationIcon(ServerNotification serverNotification) {
            String logoBase64 = serverNotification.getLogoBase64();
            if (logoBase64 != null && logoBase64.length() != 0) {
                Bitmap bitmap = HexUtils.toBitmap(HexUtils.decode(logoBase64));
                if (bitmap != null) {
                    RoundedBitmapDrawable icon = RoundedBitmapDrawableFactory.create(Resources.getSystem(), bitmap);
                    // The corner radius is 30% of the bitmap width, so a 100 px logo gets 30 px
                    // corners; a logo that does not decode to a bitmap yields null.
                    icon.setCornerRadius(bitmap.getWidth() * 0.3f);
                    return icon;
                }
            }
            return null;
        }
    }
}
