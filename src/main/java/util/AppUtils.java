package util;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

public class AppUtils {
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static float convertDpToPixel(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().densityDpi / 160f;
    }

    /**
     * The 16:9 height in dp for a width in px; the callers turn it into px.
     */
    public static int getVideoHeight(int width) {
        return Math.round(width * 9 / 16 / Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * The YouTube Data API search for videos related to videoId. The API root and key are the
     * system properties youtube.api.root and youtube.api.key.
     */
    public static String buildRelatedVideosUrl(String videoId, String pageToken, int maxResults) {
        String url = System.getProperty("youtube.api.root", "https://www.googleapis.com/youtube/v3/")
                + "search?part=snippet&type=video&relatedToVideoId=" + videoId
                + "&maxResults=" + maxResults + "&key=" + System.getProperty("youtube.api.key", "");
        return pageToken == null ? url : url + "&pageToken=" + pageToken;
    }
}
