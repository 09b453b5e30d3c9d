/*
 * Supplies the Cast framework with its options: the receiver application, the launch options, and
 * media options that send both the media notification and the expanded controller to
 * CustomExpandedControlsActivity. Notification buttons and artwork selection are set up here, the
 * latter through the nested CastImagePicker.
 */
package com.ralronia.aegis.cast.internal;

import android.content.Context;

import com.google.android.gms.cast.LaunchOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.ImageHints;
import com.google.android.gms.cast.framework.media.ImagePicker;
import com.google.android.gms.cast.framework.media.MediaIntentReceiver;
import com.google.android.gms.cast.framework.media.NotificationOptions;
import com.google.android.gms.common.images.WebImage;

import java.util.Arrays;
import java.util.List;

public class VdoCastOptionsProvider implements OptionsProvider {

    @Override
    public CastOptions getCastOptions(Context context) {
        // Order matters here, because compatButtonActionsIndices below refer to positions in this
        // list.
        List<String> buttonActions = Arrays.asList(
                MediaIntentReceiver.ACTION_SKIP_NEXT,
                MediaIntentReceiver.ACTION_TOGGLE_PLAYBACK,
                MediaIntentReceiver.ACTION_STOP_CASTING);

        // showing "play / pause" and "stop casting"
        int[] compatButtonActionsIndices = new int[]{1, 2};

        NotificationOptions notificationOptions = new NotificationOptions.Builder()
                .setActions(buttonActions, compatButtonActionsIndices)
                .setTargetActivityClassName(CustomExpandedControlsActivity.class.getName())
                .build();

        CastMediaOptions mediaOptions = new CastMediaOptions.Builder()
                .setImagePicker(new CastImagePicker())
                .setNotificationOptions(notificationOptions)
                .setExpandedControllerActivityClassName(CustomExpandedControlsActivity.class.getName())
                .build();
        LaunchOptions launchOptions = new LaunchOptions.Builder()
                .setAndroidReceiverCompatible(true).build();
        return new CastOptions.Builder()
                .setLaunchOptions(launchOptions)
                .setReceiverApplicationId("YOUR_RECEIVER_APP_ID")
                .setCastMediaOptions(mediaOptions)
                .build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // Returns null, so no session providers are added beyond the framework's own.
        return null;
    }

    /**
     * Picks artwork by position. It returns null when there is no metadata or no images, and the
     * only image when there is one. Otherwise it returns the first image for hint type 0 and the
     * second for any other type. Example: three images with a type-2 hint yield the second image;
     * the third is never chosen.
     */
    private static class CastImagePicker extends ImagePicker {
        @Override
        public WebImage onPickImage(MediaMetadata mediaMetadata, ImageHints imageHints) {
            int imgType = imageHints.getType();

            if (mediaMetadata == null || !mediaMetadata.hasImages()) {
                return null;
            }

            List<WebImage> images = mediaMetadata.getImages();
            if (images.size() == 1) {
                return images.get(0);
            } else {
                if (imgType == 0) {
                    return images.get(0);
                } else {
                    return images.get(1);
                }
            }
        }
    }
}
